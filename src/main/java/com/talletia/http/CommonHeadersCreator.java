/*
 * Builds the headers for each request: User-Agent, JSON content type, app version, a timestamp to
 * the second, and a signature. RequestSigner signs the request's parameters together with that
 * same timestamp string, which is also sent as its own header. User-Agent, screen size and version
 * are computed once and kept in static fields shared by every instance.
 */
package com.talletia.http;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.talletia.http.codec.RequestSigner;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.util.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

public class CommonHeadersCreator implements RequestHeadersCreator {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static String userAgent =null;
	private static String screenSize =null;
	private static String appVersion =null;

	@Override
	public Headers createHeaders(RequestParams params) {
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = buildUserAgent();
		}
		Headers.Builder builder = new Headers.Builder();
		builder.add("User-Agent", userAgent);
		builder.add("Content-Type", "application/json;charset=UTF-8");
		if(appVersion == null){
			appVersion =CommonUtils.getAppVersion(App.getApplication());
		}
		builder.add("version", appVersion);
		String timestamp;
		// SimpleDateFormat is not thread-safe, and DATE_FORMAT is shared by every thread building
		// headers, so formatting runs under this lock.
		synchronized (DATE_FORMAT) {
			timestamp =DATE_FORMAT.format(System.currentTimeMillis());
		}
		builder.add("timestamp", timestamp);
		Map<String,String> map;
		if(params != null) {
			map = params.toMap();
		}else {
			map = new HashMap<>();
		}
		// 时间戳只在计算签名时加入参数
		map.put("timestamp",timestamp);
		// If signing throws IOException, the error is reported and the signature header is left
		// out, but the other headers are still returned.
		try{
			builder.add("signature", RequestSigner.sign(map));
		}catch(IOException e){
			CrashUtils.reportError("CommonHeadersCreator signature签名失败:" + e.getMessage());
		}finally {
			map.remove("timestamp");
		}
		return builder.build();
	}
	
	private String buildUserAgent() {
		if(screenSize == null){
			Application application = App.getApplication();
			screenSize = CommonUtils.getScreenWidth(application) +"x"+ CommonUtils.getScreenHeight(application);
		}
		StringBuilder sb =new StringBuilder();
		if(DeviceInfo.isEnabled()){
			sb.append("0");
		}else {
			sb.append("2");
		}
		sb.append(";")
			.append(Build.MODEL)
			.append(";")
			.append(Build.VERSION.RELEASE)
			.append(";")
			.append(screenSize)
			.append(";")
			.append("00-00-00-00-00-00");
		String result ="";
		try {
			result =URLEncoder.encode(sb.toString(),"UTF-8");
			// URL encoding turns each semicolon into %3B, and this line puts the separators back.
			// A value such as 0;Model;Release;1080x1920;00-00-00-00-00-00 therefore keeps its
			// fields split, while spaces (sent as +) and other characters stay encoded.
			result = result.replaceAll("%3B", ";");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
