package com.youku.player.apiservice;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request of GetUrlTask: the URL of the video list, its connection while it runs, and who gets the id.
 */
class QualityVidReq {

	interface GetQualityListener {
		void onResult(String id);
	}

	URL urll;
	HttpURLConnection httpURLConnection;
	boolean isrunning;
	GetQualityListener getQualityListener;
}
