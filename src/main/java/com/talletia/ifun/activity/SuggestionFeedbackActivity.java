/*
 * Feedback screen that collects a star rating and comment text, fills a FeedbackSender, and posts
 * JSON over HTTP, reporting a numeric result through a Handler. initViews wires the back, rating
 * and submit listeners, each given this activity. postFeedback sends its outcome to resultHandler
 * as message what 0, with the result code in arg1. onDestroy clears pending messages and nulls the
 * handler and the sender.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.talletia.ifun.R;
import com.talletia.util.FeedbackSender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.SystemDefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.CoreConnectionPNames;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SuggestionFeedbackActivity extends Activity{

	private RelativeLayout backLayout;
	private RelativeLayout topLayout;
	private Button submitButton;
	private RatingBar ratingBar;
	int ratingScore;
	ProgressBar progressBar;
	EditText suggestionEdit;
	EditText infoEdit;
	String userId;
	String commentText;
	FeedbackSender feedbackSender;
	String feedbackUrl="http://203.0.113.10/ifun/feedback";
	
	/**
	 * Reads versionName of this app's own package. The "1.000" default survives only when the
	 * lookup throws NameNotFoundException, which is logged.
	 */
	private String getAppVersion(Context context) {
		String version = "1.000";

		try {
			version = context.getPackageManager().getPackageInfo(
					this.getPackageName(),
					0).versionName;
		}
		catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		return version;
	}

	@SuppressLint("NewApi")
	private void clearViews(){
		feedbackSender=null;
		backLayout.setBackground(null);
		topLayout.setBackground(null);
		submitButton.setBackground(null);
		backLayout=null;
		topLayout=null;
		submitButton=null;
		// Queued result messages are removed before the handler is nulled, so none of them is
		// delivered after the screen is destroyed.
		resultHandler.removeCallbacksAndMessages(null);
		resultHandler=null;
	}

	//提交反馈
	final void postFeedback(String url,String json)
	{
		// Blocking HTTP call: it builds a form body with the single field "json", posts it, and
		// shuts the client's connection manager down in finally on every exit. The result starts
		// at -1 and stays -1 on a non-200 status, a JSON error or an I/O failure; a body of
		// {"RESULT":"0"} gives 0.
		List<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("json",json));
		HttpPost httpRequest=new HttpPost(url);
		HttpClient httpClient = new SystemDefaultHttpClient();
		// Values are in milliseconds: 5 s to connect and 5 s of read silence.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		String feedBackResult;
		int feedBackResultInt=-1;
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			// 判断是否请求成功
			if(httpResponse.getStatusLine().getStatusCode()==200){
				// 获得反馈信息
				feedBackResult=EntityUtils.toString(httpResponse.getEntity());
				try {
					JSONObject jsonResult=new JSONObject(feedBackResult);
					feedBackResultInt=Integer.parseInt(jsonResult.getString("RESULT"));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Posts what 0, arg1 the result and arg2 0 to resultHandler's thread. resultHandler is
		// null after clearViews, so this method must not run after onDestroy.
		Message message=resultHandler.obtainMessage(0, feedBackResultInt, 0);
		message.sendToTarget();
	}

	Handler resultHandler=new FeedbackResultHandler(this);

	private void initViews(){
		ratingScore=0;
		backLayout= (RelativeLayout) findViewById(R.id.tv_back);
		topLayout= (RelativeLayout) findViewById(R.id.top);
		submitButton=(Button) findViewById(R.id.button);
		suggestionEdit=(EditText) findViewById(R.id.suggestion);
		infoEdit=(EditText) findViewById(R.id.info);
		ratingBar=(RatingBar) findViewById(R.id.ratingBar);
		progressBar=(ProgressBar) findViewById(R.id.progressBar);
		// userId starts null and is passed to the sender unchanged.
		userId=null;
		feedbackSender=new FeedbackSender();
		
		backLayout.setOnClickListener(new SuggestionBackListener(this));
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
		submitButton.setOnClickListener(new SubmitClickListener(this));
	}
	
	//填充反馈信息
	final void submitFeedback(){
		// Only copies the fields into the sender, with the fixed code 10001 and a fixed title;
		// nothing is sent here. commentText must be set before this runs, or the content is null.
		feedbackSender.setUserId(userId);
		feedbackSender.setCode(10001);
		feedbackSender.setTitle("用户评价");
		feedbackSender.setVersion(getAppVersion(this));
		feedbackSender.setRating(ratingScore);
		feedbackSender.setContent(commentText);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.new_suggestion);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearViews();
	}

}
