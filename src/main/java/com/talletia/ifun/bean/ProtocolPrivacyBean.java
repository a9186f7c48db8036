/*
 * Reply carrying the user agreement and privacy policy page urls as strings.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class ProtocolPrivacyBean extends BaseHttpResultBean {

    public String userProtocolUrl;
    public String privacyPolicyUrl;
}
