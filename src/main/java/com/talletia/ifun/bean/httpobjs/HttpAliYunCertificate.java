/*
 * Builds a request for the getTemporaryCertificate endpoint whose reply is parsed as
 * AliYunOssCertificateBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.AliYunOssCertificateBean;

public class HttpAliYunCertificate extends BaseHttpRequest<AliYunOssCertificateBean> {

    @Override
    protected void setRequestParams(@NonNull RequestParams params) {
        addToken(params);
    }

    @Override
    public Class<AliYunOssCertificateBean> getResponseClass() {
        return AliYunOssCertificateBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.server.example/ifun/user/getTemporaryCertificate";
    }
}
