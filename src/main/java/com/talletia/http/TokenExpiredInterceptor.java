/*
 * Checks responses to non-GET calls for the expired-token result code and, when it appears, renews
 * the session and replays the request with a valid token. intercept peeks at the body without
 * consuming it and parses it with parseResponse. Then, under a fair lock, it either calls
 * refreshToken and stores the new tokens in UserManager, or reuses the current token when another
 * thread has already refreshed. retryRequest rebuilds the encrypted POST from the cached
 * parameters, and a failure at any step returns the original response.
 */
package com.talletia.http;

import com.alibaba.fastjson.JSON;
import com.talletia.http.codec.AesCipher;
import com.talletia.ifun.bean.RefreshTokenBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.manager.UserManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public class TokenExpiredInterceptor implements Interceptor{

    private static final String LOG_TAG = "TokenExpiredInterceptor";

    /**
     * The lock serializes refreshes, so a thread that gets it after a successful refresh finds the
     * new token and skips a second refresh call.
     */
    private ReentrantLock tokenLock = new ReentrantLock(true);

    private void acquireLock() throws InterruptedException {
        if (tokenLock == null) {
            tokenLock = new ReentrantLock(true);
        }
        // Waits up to 10 seconds; on timeout the RuntimeException is caught in intercept, which
        // then returns the original response.
        boolean tryLock = tokenLock.tryLock(10000, TimeUnit.MILLISECONDS);
        if (!tryLock) {
            throw new RuntimeException("fail to get lock in " + 10000 + "ms");
        }
    }

    private void releaseLock() {
        // the lock may not be held when acquiring it timed out or was interrupted
        if (tokenLock != null && tokenLock.isHeldByCurrentThread())
            tokenLock.unlock();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger2.debug(LOG_TAG, "进入intercept");
        Request origin = chain.request();
        Response response = chain.proceed(origin);
        String originRequestUrl = origin.url().url().toString();
        String urlTag = originRequestUrl + "\n";
        // GET requests and the refresh endpoint pass through unchanged; only successful responses
        // to other requests are examined.
        if ("GET".equals(origin.method())) {
            Logger2.debug(LOG_TAG, urlTag + "GET 请求");
        } else if (originRequestUrl.endsWith("/ifun/user/refreshToken")) {
            Logger2.debug(LOG_TAG, "刷新token接口");
        } else if (response != null && response.isSuccessful()) {
            // readResponseBody returns null if buffering fails, and the response is then returned
            // as is.
            String bodyString = readResponseBody(response);
            if (bodyString != null) {
                BaseHttpResultBean bean = parseResponse(urlTag, bodyString, BaseHttpResultBean.class);
                if (bean == null) {
                    Logger2.debug(LOG_TAG, urlTag + "origin request result bean is null");
                } else {
                    if (bean.RESULT == ResultCodes.ERROR_CODE_13007) {
                        Logger2.debug(LOG_TAG, urlTag + "token 过期，13007");
                        try {
                            acquireLock();
                            UserInfoEntity userInfo = UserManager.getInstance().getUserInfo();
                            // Without a logged-in token there is nothing to refresh or retry with.
                            if (userInfo == null || userInfo.token == null) {
                                return response;
                            }
                            // The replay is built from parameters looked up by request in
                            // OkHttp3Manager; if none are found the request cannot be rebuilt.
                            RequestParams cacheParams = OkHttp3Manager.getCachedParams(origin);
                            if (cacheParams == null) {
                                return response;
                            }
                            // Equal tokens mean the request went out with the token still in use,
                            // so it must be refreshed. Different tokens mean another thread
                            // refreshed while this request was in flight, so the current token is
                            // simply applied.
                            if (userInfo.token.equals(cacheParams.get("token"))) {
                                Logger2.debug(LOG_TAG, urlTag + "token 过期，参数token值和UserInfoEntity中的token一样，调用刷新token接口");
                                RefreshTokenBean refreshTokenBean = refreshToken(chain);
                                if (refreshTokenBean == null) {
                                    return response;
                                }
                                if (refreshTokenBean.isSuccess()) {
                                    // The new token pair is stored before the retry, so later
                                    // requests and waiting threads see it.
                                    userInfo.token = refreshTokenBean.getToken();
                                    userInfo.refreshToken = refreshTokenBean.getRefreshToken();
                                    UserManager.getInstance().setUserInfo(userInfo);
                                    Response response1 = retryRequest(originRequestUrl, cacheParams, refreshTokenBean.getToken(), chain);
                                    // If the replay itself fails, the original 13007 response is
                                    // returned still open.
                                    if (response1 == null) {
                                        return response;
                                    }
                                    // The superseded response is closed so its connection is
                                    // released.
                                    response.close();
                                    return response1;
                                } else {
                                    // A refresh that returns a non-success result ends the
                                    // session; the original response is still returned.
                                    UserManager.getInstance().logout();
                                }
                            } else {
                                Logger2.debug(LOG_TAG, urlTag + "token 过期，参数token值和UserInfoEntity中的token不一样,直接更新请求参数token为UserInfoEntity中的token");
                                Response response2 = retryRequest(originRequestUrl, cacheParams, userInfo.token, chain);
                                if (response2 != null) {
                                    response.close();
                                    response = response2;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            releaseLock();
                        }
                    }
                }
            }

        }

        return response;
    }

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String readResponseBody(Response response) {
        String bodyString = null;
        try {
            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            // Cloning leaves the buffered bytes in the source, so the caller can still read the
            // body after this peek.
            Buffer buffer = source.buffer().clone();
            bodyString = buffer.readString(UTF_8);
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyString;
    }

    private Response retryRequest(String originRequestUrl, RequestParams cacheParams, String token, Chain chain) {
        Response response2 = null;
        try {
            // This changes the cached parameters themselves, so they keep the new token
            // afterwards.
            cacheParams.put("token", token);
            // The body is the parameter map as JSON, AES-encrypted and Base64-encoded, and the
            // headers are created from the same parameters.
            String unencryptStr = JSON.toJSONString(cacheParams.toMap());
            String encryptStr = AesCipher.encryptToBase64(unencryptStr);
            RequestBody body2 = RequestBody.create(MEDIA_TYPE_JSON, encryptStr);
            Request request = new Request.Builder()
                    .url(originRequestUrl)
                    .headers(new CommonHeadersCreator().createHeaders(cacheParams))
                    .post(body2)
                    .build();
            Logger2.debug(LOG_TAG, "再次请求接口\n" + originRequestUrl);
            // Sent through the remaining chain, so this interceptor does not see the retried
            // response.
            response2 = chain.proceed(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response2;
    }

    private RefreshTokenBean refreshToken(Chain chain) {
        RefreshTokenBean result = null;
        try {
            RequestParams refreshTokenParam = new TokenRequestParams();
            // Uses the current user's refresh token; TokenRequestParams also adds that user's
            // access token.
            refreshTokenParam.put("refreshToken", UserManager.getInstance().getUserInfo().refreshToken);
            String unencryptStr = JSON.toJSONString(refreshTokenParam.toMap());
            String encryptStr = AesCipher.encryptToBase64(unencryptStr);
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, encryptStr);
            Request refreshRequest = new Request.Builder()
                    .url("http://www.service.example/ifun/user/refreshToken")
                    .headers(new CommonHeadersCreator().createHeaders(refreshTokenParam))
                    .post(body)
                    .build();
            // A failed call or an unparsable body leaves the result null, which intercept treats
            // as no refresh.
            result = parseResponse("http://www.service.example/ifun/user/refreshToken\n", chain.proceed(refreshRequest).body().string(), RefreshTokenBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private <T extends BaseHttpResultBean> T parseResponse(String urlTag, String bodyString, Class<T> clazz) {
        T bean = null;
        if (bodyString != null) {
            try {
                Logger2.debug(LOG_TAG, urlTag + "bodyString = " + bodyString);
                // Plain JSON is tried first. If parsing throws, the body is taken as Base64 AES
                // ciphertext, decrypted as UTF-8 and parsed again, and null is returned if that
                // also fails.
                bean = JSON.parseObject(bodyString, clazz);
            } catch (Exception e) {
                try {
                    String decryptBodyString = new String(AesCipher.decryptFromBase64(bodyString), "UTF-8");
                    Logger2.debug(LOG_TAG, urlTag + "decryptBodyString = " + decryptBodyString);
                    bean = JSON.parseObject(decryptBodyString, clazz);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return bean;
    }
}
