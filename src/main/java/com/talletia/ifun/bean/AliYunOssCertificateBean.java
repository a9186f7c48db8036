/*
 * Credential response fields, named to match the response keys exactly, capitals included.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class AliYunOssCertificateBean extends BaseHttpResultBean{

    public String AccessKeyId;
    public String Expiration;
    public String SecurityToken;
    public String AccessKeySecret;
}
