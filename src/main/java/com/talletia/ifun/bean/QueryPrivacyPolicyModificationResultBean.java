/*
 * Privacy check reply: an int versionNo plus guide, user agreement and privacy policy urls.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class QueryPrivacyPolicyModificationResultBean extends BaseHttpResultBean {

    /**
     * versionNo : 最新版本流水号
     */

    public int versionNo;
    public String privacyPolicyGuideUrl;
    public String userProtocolUrl;
    public String privacyPolicyUrl;
}
