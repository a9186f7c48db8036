package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.x;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.AliYunOssCertificateBean;

public class HttpAliYunCertificate extends BaseHttpRequest<AliYunOssCertificateBean> {

    @Override
    protected void setRequestParams(@x RequestParams params) {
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
