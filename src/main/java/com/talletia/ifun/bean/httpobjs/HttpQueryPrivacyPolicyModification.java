/*
 * Asks the server whether the privacy policy changed since a given version. The version string is
 * fixed in the constructor and sent as oldVersionNo. The reply is parsed into
 * QueryPrivacyPolicyModificationResultBean.
 */
package com.talletia.ifun.bean.httpobjs;

import android.support.annotation.NonNull;

import com.talletia.http.BaseHttpRequest;
import com.talletia.http.RequestParams;
import com.talletia.ifun.bean.QueryPrivacyPolicyModificationResultBean;

public class HttpQueryPrivacyPolicyModification extends BaseHttpRequest<QueryPrivacyPolicyModificationResultBean> {

    private String oldVersionNo;

    public HttpQueryPrivacyPolicyModification(String versionNo) {
        oldVersionNo = versionNo;
    }

    @Override
    protected void setRequestParams(@NonNull RequestParams request) {
        request.put("oldVersionNo", oldVersionNo);
    }

    @Override
    public Class<QueryPrivacyPolicyModificationResultBean> getResponseClass() {
        return QueryPrivacyPolicyModificationResultBean.class;
    }

    @Override
    public String getUrl() {
        return "http://www.api-server.example/ifun/queryPrivacyPolicyModification";
    }

}
