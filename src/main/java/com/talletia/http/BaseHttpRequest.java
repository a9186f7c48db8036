/*
 * Base for typed requests: a subclass supplies the address, the response class and the parameters,
 * and may turn off encryption. getRequest lazily creates one RequestParams2 object, has
 * setRequestParams fill it and returns that same instance each time, so a second call refills the
 * earlier object rather than a fresh one.
 */
package com.talletia.http;

import android.support.annotation.NonNull;

import com.talletia.ifun.manager.UserManager;

/**
 * 请求参数，子类要实现setRequestParams()方法填充参数。
 * 
 */
public abstract class BaseHttpRequest<T extends BaseHttpResultBean> {

    /**
     * 真实存放参数数据的对象。
     */
    protected RequestParams params;

    private void ensureParamsNotNull() {
        if (params == null) {
            params = new RequestParams2();
        }
    }

    protected void addToken(RequestParams jsonRequest) {
        if (jsonRequest != null) {
            String token = UserManager.getInstance().getToken();
            // A missing token is sent as an empty string, so the token key is always present once
            // this runs.
            jsonRequest.put("token", token == null ? "" : token);
        }
    }

    /**
     * 返回接口地址。
     *
     * @return 地址。
     */
    public abstract String getUrl();

    /**
     * 填充参数。
     *
     * @param params 储存参数的对象。
     */
    protected abstract void setRequestParams(@NonNull RequestParams params);

    /**
     * @return 返回响应类的class。
     */
    public abstract Class<T> getResponseClass();

    /**
     * 是否加密数据
     *
     * @return boolean
     */
    public boolean isEncrypt() {
        return true;
    }

    /**
     * 获得请求参数。
     */
    public final RequestParams getRequest() {
        ensureParamsNotNull();
        setRequestParams(params);
        return params;
    }
}
