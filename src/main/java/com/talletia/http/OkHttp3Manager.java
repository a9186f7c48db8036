/*
 * Runs the app's HTTP calls over OkHttp. It builds JSON-POST, form-POST or GET requests with
 * common headers, optionally AES-encrypting the payload. It sends them either blocking or through
 * OkHttp's dispatcher, decodes each response into a result bean and reports the outcome to
 * callbacks. For POSTs to URLs the word filter matches, the parameters are rewritten first: in
 * place for send, through a filter callback for the async paths. Each built request's parameters
 * sit in a static map from build until the call completes, so package code can look them up with
 * getCachedParams. Responses are first tried as Base64 AES ciphertext, then as plain JSON.
 */
package com.talletia.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talletia.http.codec.AesCipher;
import com.talletia.http.filter.AnnotationWordFilter;
import com.talletia.http.filter.WordFilter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.AppContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttp3Manager implements HttpClient2 {
    private static final String TAG = "OkHttp3Manager";
    /**
     * The same JSON media type labels both plain and encrypted bodies, so an encrypted body is
     * sent as application/json even though it holds Base64 text.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private OkHttpClient okHttpClient;
    /**
     * Static, so it is shared by all instances. It is only touched through the static synchronized
     * helpers below, which lock on the class. It is created on first use.
     */
    private static HashMap<Request, RequestParams> requestParamsMap;
    /**
     * The filter is fetched once per manager; when it is null, every parameter-filtering step is
     * skipped.
     */
    private WordFilter interceptor = AnnotationWordFilter.getInstance();

    /**
     * A null argument means the app-wide client from AppContext. In both cases initClient then
     * wraps it with the token interceptor.
     */
    public OkHttp3Manager(OkHttpClient httpClient) {
        if (httpClient == null) {
            okHttpClient = AppContext.getInstance().okHttpClient;
        } else {
            okHttpClient = httpClient;
        }

        initClient();
    }

    /**
     * A null client is only logged; the current client and its interceptor stay in place.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            Logger2.debug(TAG, "setOkHttpClient method okHttpClient can not be null");
        } else {
            this.okHttpClient = okHttpClient;

            initClient();
        }
    }

    /**
     * newBuilder derives a client that shares the original's dispatcher and connection pool and
     * adds TokenExpiredInterceptor. The field is replaced by the derived client, so every call
     * made by this manager passes through the interceptor.
     */
    private void initClient() {
        okHttpClient = okHttpClient.newBuilder().addInterceptor(new TokenExpiredInterceptor())
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Returns null when the request is null, when nothing has been cached yet, or when the call
     * has already finished and its entry was removed.
     */
    static synchronized RequestParams getCachedParams(Request request) {
        if ((request != null) && (requestParamsMap != null)) {
            return requestParamsMap.get(request);
        }

        return null;
    }

    private static synchronized void cacheRequestParams(Request request,
                                                        RequestParams params) {
        if (request != null) {
            if (requestParamsMap == null) {
                requestParamsMap = new HashMap<>();
            }

            requestParamsMap.put(request, params);
        }
    }

    private static synchronized void removeCachedParams(Request request) {
        if ((request != null) && (requestParamsMap != null)) {
            requestParamsMap.remove(request);
        }
    }

    private RequestHeadersCreator createBodyBuilder() {
        return new CommonHeadersCreator();
    }

    /**
     * isPost chooses between a JSON POST and a GET. For a POST, null params become an empty
     * RequestParams2, so the body is the JSON text {} (or its encrypted form) rather than nothing.
     */
    private Request buildRequest(boolean isPost,
                                 boolean isEncrypt,
                                 String url,
                                 RequestParams params) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        Request request;

        if (isPost) {
            if (params == null) {
                params = new RequestParams2();
            }

            String requestBody = JSON.toJSONString(params.toMap());

            Logger2.debug(TAG, "url=" + url + "\nrequestBody:" + requestBody);

            RequestBody body;

            if (isEncrypt) {
                // The whole JSON string is encrypted as one unit and sent as Base64 text.
                String encodeString = AesCipher.encryptToBase64(requestBody);
                body = RequestBody.create(JSON_MEDIA_TYPE, encodeString);
            } else {
                body = RequestBody.create(JSON_MEDIA_TYPE, requestBody);
            }

            Request.Builder builder = new Request.Builder().url(url);

            RequestHeadersCreator requestHeadersCreator = createBodyBuilder();
            // Headers are generated from the same parameters that went into the body, before the
            // body is attached.
            builder.headers(requestHeadersCreator.createHeaders(params));
            builder.post(body);
            request = builder.build();
        } else {
            Request.Builder builder = new Request.Builder().url(url);

            RequestHeadersCreator requestHeadersCreator = createBodyBuilder();
            // GET headers are built with null params, because no parameter set exists for a GET.
            builder.headers(requestHeadersCreator.createHeaders(null));
            request = builder.get().build();
        }

        return request;
    }

    /**
     * Builds a form-encoded POST. Keys always stay plain. Null values are sent as empty strings
     * and are never encrypted. Other values are each encrypted on their own when isEncrypt is set.
     * Example: {a:"1", b:null} with encryption gives a=Base64(AES("1")) and b="".
     */
    private Request buildFormRequest(boolean isEncrypt,
                                     String url,
                                     RequestParams params) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        if (params == null) {
            params = new RequestParams2();
        }

        Map requestBody = params.toMap();

        Logger2.debug(TAG, "url=" + url + "\nrequestBody:" + requestBody);

        FormBody.Builder formBuilder = new FormBody.Builder();

        // Raw casts assume every key and value is a String. Anything else throws
        // ClassCastException, which the calling methods catch and report.
        for (Map.Entry entry : (Set<Map.Entry>) requestBody.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            if (value == null) {
                value = "";
            } else if (isEncrypt) {
                value = AesCipher.encryptToBase64(value);
            }

            formBuilder.add(key, value);
        }

        FormBody body = formBuilder.build();

        Request.Builder builder = new Request.Builder().url(url);
        RequestHeadersCreator requestHeadersCreator = createBodyBuilder();
        builder.headers(requestHeadersCreator.createHeaders(params));
        builder.post(body);

        return builder.build();
    }

    /**
     * Blocking JSON POST: filter, build, cache the params, then execute. Every exception is caught
     * and reported, so a null result can mean a build error, a transport error, a non-2xx status
     * or a parse failure.
     */
    @Override
    public <T extends BaseHttpResultBean> T send(boolean isEncrypt,
                                                 String url,
                                                 RequestParams params,
                                                 Class<T> clazz) {
        T result = null;

        try {
            // 拦截
            if ((interceptor != null) && interceptor.containsWord(url)) {
                params = interceptor.filter(url, params);
            }

            // The request is built from the filtered params, and those same params are cached, so
            // getCachedParams sees what was actually sent.
            Request request = buildRequest(true, isEncrypt, url, params);

            cacheRequestParams(request, params);

            result = executeSync(request, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError("OKHttp3Manager postSync has exception：" +
                    e.getMessage());
        }

        return result;
    }

    /**
     * Blocking GET with no parameters or encryption. Nothing is cached for it, and it returns null
     * on any failure.
     */
    @Override
    public <T extends BaseHttpResultBean> T get(String url,
                                                Class<T> clazz) {
        T result = null;

        try {
            Request request = buildRequest(false, false, url, null);

            result = executeSync(request, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            CrashUtils.reportError("OKHttp3Manager getSync has exception：" +
                    e.getMessage());
        }

        return result;
    }

    /**
     * Form-body counterpart of sendAsync. An empty URL fails at once with code -1. An exception
     * while building is only reported to CrashUtils; the callback is not told about it.
     */
    @Override
    public <T extends BaseHttpResultBean> void sendAsyncDeferred(final boolean isEncrypt,
                                                                 final String url,
                                                                 RequestParams params,
                                                                 final Class<T> clazz,
                                                                 final HttpCallback<T> callback) {
        if (TextUtils.isEmpty(url)) {
            Logger2.debug(TAG, "postFormAsync,url is empty");

            if (callback != null) {
                callback.notifyFailure(-1, null, "url is empty");
            }
        } else if ((interceptor != null) && interceptor.containsWord(url)) {
            // When the URL matches the filter, building and sending wait until the filter hands
            // back new parameters in onResult, on whatever thread it calls back.
            interceptor.filterAsync(url, params, new WordFilter.FilterCallback() {
                @Override
                public void onResult(RequestParams newParams) {
                    try {
                        Request request = buildFormRequest(isEncrypt, url, newParams);

                        cacheRequestParams(request, newParams);

                        sendAsync(request, clazz, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashUtils.reportError("OKHttp3Manager postFormAsync has exception：" +
                                e.getMessage());
                    }
                }
            });
        } else {
            try {
                Request request = buildFormRequest(isEncrypt, url, params);

                cacheRequestParams(request, params);

                sendAsync(request, clazz, callback);
            } catch (Exception e) {
                e.printStackTrace();
                CrashUtils.reportError("OKHttp3Manager postFormAsync has exception：" +
                        e.getMessage());
            }
        }
    }

    /**
     * Async JSON POST. It takes the same three paths as sendAsyncDeferred (empty URL, filtered,
     * direct) but builds a JSON body through buildRequest.
     */
    @Override
    public <T extends BaseHttpResultBean> void sendAsync(final boolean isEncrypt,
                                                         final String url,
                                                         RequestParams params,
                                                         final Class<T> clazz,
                                                         final HttpCallback<T> callback) {
        if (TextUtils.isEmpty(url)) {
            Logger2.debug(TAG, "postAsync,url is empty");

            if (callback != null) {
                callback.notifyFailure(-1, null, "url is empty");
            }
        } else if ((interceptor != null) && interceptor.containsWord(url)) {
            interceptor.filterAsync(url, params, new WordFilter.FilterCallback() {
                @Override
                public void onResult(RequestParams newParams) {
                    try {
                        Request request = buildRequest(true, isEncrypt, url, newParams);

                        cacheRequestParams(request, newParams);

                        sendAsync(request, clazz, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashUtils.reportError("OKHttp3Manager postAsync has exception：" +
                                e.getMessage());
                    }
                }
            });
        } else {
            try {
                Request request = buildRequest(true, isEncrypt, url, params);

                cacheRequestParams(request, params);

                sendAsync(request, clazz, callback);
            } catch (Exception e) {
                e.printStackTrace();
                CrashUtils.reportError("OKHttp3Manager postAsync has exception：" +
                        e.getMessage());
            }
        }
    }

    /**
     * Async GET. It skips the filter and the parameter cache, and an empty URL fails at once with
     * code -1.
     */
    @Override
    public <T extends BaseHttpResultBean> void getAsync(final String url,
                                                        final Class<T> clazz,
                                                        final HttpCallback<T> callback) {
        if (TextUtils.isEmpty(url)) {
            Logger2.debug(TAG, "getAsync,url is empty");

            if (callback != null) {
                callback.notifyFailure(-1, null, "url is empty");
            }
        } else {
            Logger2.debug(TAG, "url=" + url);

            try {
                Request request = buildRequest(false, false, url, null);
                sendAsync(request, clazz, callback);
            } catch (Exception e) {
                e.printStackTrace();
                CrashUtils.reportError("OKHttp3Manager getAsync has exception：" +
                        e.getMessage());
            }
        }
    }

    /**
     * Shared final step of the async paths: count the call, then enqueue it. The result reaches
     * the callback from OkHttp's background threads.
     */
    private <T extends BaseHttpResultBean> void sendAsync(final Request request,
                                                          final Class<T> clazz,
                                                          final HttpCallback<T> callback) {
        // An analytics failure is swallowed so that it never stops the request from being sent.
        try{
            AnalyticsUtils.apiCallCounter.countApiCall(request.url().url().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Logging and crash reporting sit in their own try, so an error there cannot keep
                // the callback from being notified.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("url=")
                      .append(call.request().url().url().toString())
                      .append("\n")
                      .append("onFailure:")
                      .append(e.getMessage());
                    Logger2.debug(TAG, sb.toString());
                    CrashUtils.reportError("okhttp3 onFailure: " + sb.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (callback != null) {
                    // The code is always -1. With no network the fixed no-network message is used;
                    // otherwise the exception's own message is used.
                    if (!NetUtil.isNetworkAvailable(App.getApplication())) {
                        callback.notifyFailure(-1, e, "当前网络不可用，请检查网络");
                    } else if (e == null) {
                        callback.notifyFailure(-1, null, "网络异常");
                    } else {
                        callback.notifyFailure(-1, e, e.getMessage());
                    }
                }

                // The cache entry is removed only after the callback has run, so getCachedParams
                // still works during the failure callback.
                removeCachedParams(request);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (callback != null) {
                    // Only a 2xx response is decoded. A non-2xx response fails with its HTTP
                    // reason phrase, and a null response fails with a fixed message.
                    if ((response != null) && response.isSuccessful()) {
                        T result = null;
                        String url = "";

                        try {
                            url = response.request().url().url().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            String bodyStr = response.body().string();
                            Logger2.debug(TAG, "url=" + url + "\nonResponse:" + bodyStr);

                            try {
                                // Decryption is tried first. Any error, such as text that is not
                                // Base64 or a bad pad, falls back to parsing the raw body, so
                                // unencrypted JSON replies are accepted too.
                                byte[] decryptBuf = AesCipher.decryptFromBase64(bodyStr);
                                String decryptString = new String(decryptBuf, "UTF-8");

                                Logger2.debug(TAG, "url=" + url + "\nonResponse,解密后:" + decryptString);
                                result = JSON.parseObject(decryptString, clazz);
                            } catch (Exception e) {
                                // body is not encrypted, parse it as plain JSON
                                result = JSON.parseObject(bodyStr, clazz);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null result covers a body that could not be read, JSON that could not
                        // be parsed, and a body whose JSON is null.
                        if (result == null) {
                            callback.notifyFailure(-1, null, "数据解析失败");
                            CrashUtils.reportError("服务器数据json解析失败,url=" + url);
                        } else {
                            // A parsed bean can still carry a server-side error. In that case its
                            // RESULT code goes to the failure callback, so handlers can react to
                            // codes such as 13007.
                            if (result.isSuccess()) {
                                callback.notifySuccess(result);
                            } else {
                                callback.notifyFailure(result.RESULT, null, result.getErrorMessage());
                            }
                        }
                    } else if (response != null) {
                        callback.notifyFailure(-1, null, response.message());
                    } else {
                        callback.notifyFailure(-1, null, "无法获取数据");
                    }
                }

                // The body is closed even when there is no callback, which releases the
                // connection. This runs before the cache entry is removed.
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                removeCachedParams(request);
            }
        });
    }

    /**
     * Blocking request. It returns the parsed bean for a 2xx response (null if parsing failed) and
     * null for a non-2xx status or an exception. The finally block runs on every path, including
     * the early return, so the body is always closed and the cache entry always removed.
     */
    private <T extends BaseHttpResultBean> T executeSync(Request request,
                                                         final Class<T> clazz) {
        Response response = null;
        T result = null;
        try{
            AnalyticsUtils.apiCallCounter.countApiCall(request.url().url().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            response = getOkHttpClient().newCall(request).execute();

            // A non-2xx status is not logged; it falls through to the null return after the
            // finally block runs.
            if ((response != null) && response.isSuccessful()) {
                String url = "";

                try {
                    url = response.request().url().url().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String bodyStr = response.body().string();

                    Logger2.debug(TAG, "url=" + url + "\nonResponse:" + bodyStr);

                    try {
                        byte[] decryptBuf = AesCipher.decryptFromBase64(bodyStr);
                        String decryptString = new String(decryptBuf, "UTF-8");

                        Logger2.debug(TAG, "url=" + url + "\nonResponse,decryptString:" + decryptString);
                        result = JSON.parseObject(decryptString, clazz);
                    } catch (Exception e) {
                        // body is not encrypted, parse it as plain JSON
                        result = JSON.parseObject(bodyStr, clazz);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }
        } catch (Exception e) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("url=")
                  .append(request.url().url().toString())
                  .append("\n")
                  .append("onFailure:")
                  .append(e.getMessage());
                Logger2.debug(TAG, sb.toString());
                CrashUtils.reportError("okhttp3 onFailure: " + sb.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            if (response != null) {
                try {
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            removeCachedParams(request);
        }

        return null;
    }
}
