/*
 * Queries the version endpoint by sending one caller-built string under the key json, with no
 * token step and encryption turned off. The reply is parsed into VersionUpdateBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.VersionUpdateBean;

public class HttpVersionUpdate extends BaseHttpRequest<VersionUpdateBean> {
    private String json;

    public void setData(String json) {
        this.json = json;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        request.put("json", json);
    }

    /**
     * Returns false explicitly, whereas the register and login requests return true.
     */
    @Override
    public boolean isEncrypt() {
        return false;
    }

    @Override
    public Class<VersionUpdateBean> getResponseClass() {
        return VersionUpdateBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/version";
    }
}
