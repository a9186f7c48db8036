/*
 * Static entry point for server requests. Every method forwards to one lazily created HttpClient2,
 * an OkHttp3Manager built with null, so it uses the app-wide OkHttpClient. A BaseHttpRequest
 * supplies the URL, parameters, encryption flag and response class. The methods differ in
 * transport (JSON POST, form POST or GET) and in whether they block. A null request is ignored by
 * the async methods, so the callback is never called, and it makes the sync methods return null.
 */
package com.talletia.http;

/**
 * 服务器接口请求
 */
public class HttpFacade {
    private static volatile HttpClient2 instance;

    /**
     * Double-checked locking on the volatile field, so concurrent first calls still share a single
     * client.
     */
    public static HttpClient2 getInstance() {
        if (instance == null) {
            synchronized (HttpFacade.class) {
                if (instance == null) {
                    instance = new OkHttp3Manager(null);
                }
            }
        }

        return instance;
    }

    /**
     * Loose-argument form of postAsync; it always asks for an encrypted body.
     */
    @Deprecated
    public static <T extends BaseHttpResultBean> void postAsync(String url,
                                                                RequestParams params,
                                                                Class<T> clazz,
                                                                HttpCallback<T> callback) {
        getInstance().sendAsync(true, url, params, clazz, callback);
    }

    public static <T extends BaseHttpResultBean> void postAsync(BaseHttpRequest<T> request,
                                                                HttpCallback<T> callback) {
        if (request != null) {
            getInstance().sendAsync(request.isEncrypt(),
                    request.getUrl(),
                    request.getRequest(),
                    request.getResponseClass(),
                    callback);
        }
    }

    /**
     * GET sends no body and no encryption, so the request's parameters are not used.
     */
    public static <T extends BaseHttpResultBean> void getAsync(BaseHttpRequest<T> request,
                                                               HttpCallback<T> callback) {
        if (request != null) {
            getInstance().getAsync(request.getUrl(),
                    request.getResponseClass(),
                    callback);
        }
    }

    /**
     * Blocks the calling thread until the response is parsed. It returns null on any build,
     * transport, HTTP-status or parse failure.
     */
    public static <T extends BaseHttpResultBean> T postSync(BaseHttpRequest<T> request) {
        return (request == null) ? null :
                getInstance().send(request.isEncrypt(),
                        request.getUrl(),
                        request.getRequest(),
                        request.getResponseClass());
    }

    public static <T extends BaseHttpResultBean> T getSync(BaseHttpRequest<T> request) {
        return (request == null) ? null :
                getInstance().get(request.getUrl(),
                        request.getResponseClass());
    }

    /**
     * Sends the parameters as a form body; when encryption is on, each value is encrypted on its
     * own rather than the whole body.
     */
    public static <T extends BaseHttpResultBean> void postFormAsync(BaseHttpRequest<T> request,
                                                                    HttpCallback<T> callback) {
        if (request != null) {
            getInstance().sendAsyncDeferred(request.isEncrypt(),
                    request.getUrl(),
                    request.getRequest(),
                    request.getResponseClass(),
                    callback);
        }
    }
}
