/*
 * Numeric result codes compared against BaseHttpResultBean.RESULT. SUCCESS (10000) is the only
 * value isSuccess accepts.
 */
package com.talletia.http;

public class ResultCodes {
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_CODE_13007 = 13007;
	public static final int ERROR_CODE_10004 = 10004;
	/**
	 * 请求成功。
	 */
	public static final int SUCCESS = 10000;
}
