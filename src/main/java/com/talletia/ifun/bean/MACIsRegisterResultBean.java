/*
 * Same registration flag as IsRegistedBean but typed as a String, so callers compare text such as
 * "1".
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class MACIsRegisterResultBean extends BaseHttpResultBean {

    /**
     * isRegistered : 是否注册	0:未注册 1:已经注册
     */

    public String isRegistered;

}
