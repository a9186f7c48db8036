/*
 * Declares the client that sends requests and turns each response into the BaseHttpResultBean
 * subclass named by a Class argument. Blocking send and get return the parsed object directly.
 * sendAsync, sendAsyncDeferred and getAsync report the result through an HttpCallback instead.
 */
package com.talletia.http;

public interface HttpClient2 {

    /**
     * 异步请求接口。
     */
    <T extends BaseHttpResultBean> void sendAsync(boolean async, String url, RequestParams params,
                                                  final Class<T> type, final HttpCallback<T> callback);

    <T extends BaseHttpResultBean> void sendAsyncDeferred(boolean async, String url, RequestParams params,
                                                          final Class<T> type, final HttpCallback<T> callback);

    /**
     * 同步GET。
     */
    <T extends BaseHttpResultBean> T get(String url, Class<T> cla);

    /**
     * get请求
     */
    <T extends BaseHttpResultBean> void getAsync(String url, final Class<T> cla, final HttpCallback<T> callback);

    /**
     * 同步请求。
     */
    <T extends BaseHttpResultBean> T send(boolean async, String url, RequestParams params,
                                          final Class<T> type);

}
