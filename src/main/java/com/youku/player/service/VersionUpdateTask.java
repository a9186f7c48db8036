package com.youku.player.service;

import android.os.AsyncTask;

import com.baseproject.utils.Logger;
import com.baseproject.utils.Util;
import com.youku.player.util.URLContainer;

import cz.msebera.android.httpclient.client.h;
import cz.msebera.android.httpclient.conn.b.e;
import cz.msebera.android.httpclient.conn.b.f;
import cz.msebera.android.httpclient.conn.b.j;
import cz.msebera.android.httpclient.conn.ssl.n;
import cz.msebera.android.httpclient.impl.client.s;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.g;
import cz.msebera.android.httpclient.u;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;

/**
 * Fetches the version update response on a background thread; the result is only logged.
 */
public class VersionUpdateTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = VersionUpdateTask.class.getSimpleName();

	/**
	 * Milliseconds: 15 * 1000 = 15 seconds.
	 */
	private static final int TIME_OUT = 15 * 1000;

	private String client_id;
	private int version;

	public VersionUpdateTask(String client_id, int version) {
		this.client_id = client_id;
		this.version = version;
	}

	@Override
	protected String doInBackground(Void... params) {
		return doConnect();
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d(TAG, "version update url response result: " + result);
		super.onPostExecute(result);
	}

	private String doConnect() {
		String url = URLContainer.getVersionUpdateUrl(client_id, version);
		Logger.d(TAG, "version update url: " + url);
		
		String jsonString = "";
		
		BasicHttpParams hcParams = new BasicHttpParams();
		g.d(hcParams, TIME_OUT);
		g.a(hcParams, TIME_OUT);
		h client = getHttpsClient();
		cz.msebera.android.httpclient.client.c.h request = new cz.msebera.android.httpclient.client.c.h(url);
		
		InputStream is = null;
		try {
			u response = client.a(request);
			// MalformedURLException is a subclass of IOException, so it must be caught first;
			// either way "" is returned, while unchecked exceptions propagate.
			Logger.d(TAG, "responde code: " + response.a().getStatusCode());
			is = response.b().getContent();
			jsonString = Util.convertStreamToString(is);
			Logger.d(TAG, "get player custom jsonString: " + jsonString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return jsonString;
	}

	private h getHttpsClient() {
		h client = null;

		BasicHttpParams hcParams = new BasicHttpParams();
		g.d(hcParams, TIME_OUT);
		g.a(hcParams, TIME_OUT);

		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; null stream and password give an empty store.
			trustStore.load(null, null);
			n sf = new MySSLSocketFactory(
					trustStore);
			j schemeRegistry = new j();
			schemeRegistry.a(new f("http", e.a(), 80));
			// Only "http" on 80 and "https" on 443 are registered.
			schemeRegistry.a(new f("https", sf, 443));

			cz.msebera.android.httpclient.impl.conn.a.h ccm = new cz.msebera.android.httpclient.impl.conn.a.h(
					hcParams, schemeRegistry);
			client = new s(ccm, hcParams);
		} catch (Exception e) {
			Logger.e(TAG, "gethttpsclient error: " + e.toString());
			Logger.d(TAG, "USE THE DEFAULT HTTPCLIENT");
			client = new s(hcParams);
		}

		return client;
	}
}
