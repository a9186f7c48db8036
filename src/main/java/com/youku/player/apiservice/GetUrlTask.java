/*
 * Runs a GET against the request's URL off the main thread, parses the reply as JSON and returns
 * the id of one random entry of its videos array, then passes that id to the request's listener on
 * the main thread. The running flag and the open connection live on the shared request object. Any
 * failure yields an empty string.
 */
package com.youku.player.apiservice;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class GetUrlTask extends AsyncTask<Void, Void, String> {

	final QualityVidReq req;

	GetUrlTask(QualityVidReq req) {
		this.req = req;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		req.isrunning = true;
		InputStream inStream = null;
		String url = "";
		try {
			req.httpURLConnection = (HttpURLConnection) req.urll.openConnection();
			req.httpURLConnection.setRequestMethod("GET");
			req.httpURLConnection.connect();
			inStream = req.httpURLConnection.getInputStream();
			StringBuffer buffer = new StringBuffer();
			byte[] bs = new byte[1024 * 4];
			int len = -1;
			while ((len = inStream.read(bs)) != -1) {
				String result = new String(bs, 0, len);
				buffer.append(result);
			}
			// pick the id of a random entry from "videos"
			JSONObject json = new JSONObject(buffer.toString());
			JSONArray arry = json.optJSONArray("videos");
			// The index lies in [0, length): for 3 entries Math.random()*3 stays below 3, so floor
			// gives 0, 1 or 2. A missing array throws here and is caught, so the result stays "".
			int num = (int) Math.floor(Math.random() * arry.length());
			JSONObject vid = arry.optJSONObject(num);
			url = vid.getString("id");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					req.httpURLConnection.disconnect();
				} catch (Exception e) {
				}
			}
		}
		req.isrunning = false;
		return url;
	}

	@Override
	protected void onPostExecute(String url) {
		super.onPostExecute(url);
		if (req.getQualityListener != null) {
			req.getQualityListener.onResult(url);
		}
	}

}
