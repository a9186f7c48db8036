/*
 * Fetches the version update response for a client id and version on a background thread; the body
 * goes only to onPostExecute, which logs it. doConnect builds the URL, gets a client from
 * getHttpsClient, reads the whole body as a string and shuts the client down. Any I/O failure
 * leaves the result as an empty string.
 */
package com.youku.player.service;

import android.os.AsyncTask;

import com.baseproject.utils.Logger;
import com.baseproject.utils.Util;
import com.youku.player.util.URLContainer;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;

public class VersionUpdateTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = VersionUpdateTask.class.getSimpleName();

	/**
	 * 15,000 ms, used for both the connect timeout and the socket read timeout.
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
		HttpConnectionParams.setConnectionTimeout(hcParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(hcParams, TIME_OUT);
		HttpClient client = getHttpsClient();
		cz.msebera.android.httpclient.client.methods.HttpGet request = new cz.msebera.android.httpclient.client.methods.HttpGet(url);
		
		InputStream is = null;
		try {
			// The status code is only logged; the body is read for any code.
			HttpResponse response = client.execute(request);
			Logger.d(TAG, "responde code: " + response.getStatusLine().getStatusCode());
			is = response.getEntity().getContent();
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
			// Each call builds its own client, so shutting its connection manager here releases
			// all its connections; the client is not reused.
			client.getConnectionManager().shutdown();
		}
		
		return jsonString;
	}

	/**
	 * Registers plain sockets on port 80 and the TLS factory on 443 under a thread-safe connection
	 * manager. If building the key store or the factory throws, it falls back to a default client
	 * with the same timeouts.
	 */
	private HttpClient getHttpsClient() {
		HttpClient client = null;

		BasicHttpParams hcParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(hcParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(hcParams, TIME_OUT);

		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty store; without it the store stays uninitialised
			// and using it throws KeyStoreException.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(
					trustStore);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager ccm = new cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager(
					hcParams, schemeRegistry);
			client = new DefaultHttpClient(ccm, hcParams);
		} catch (Exception e) {
			Logger.e(TAG, "gethttpsclient error: " + e.toString());
			Logger.d(TAG, "USE THE DEFAULT HTTPCLIENT");
			// The fallback keeps the timeouts but uses the client's default scheme registry
			// instead of the TLS factory.
			client = new DefaultHttpClient(hcParams);
		}

		return client;
	}
}
