/*
 * Turns one request's parameters into the headers sent with it.
 */
package com.talletia.http;

import okhttp3.Headers;

public interface RequestHeadersCreator {

	Headers createHeaders(RequestParams params);
	
}
