/*
 * Registration check reply; isRegistered is 1 when registered, 0 otherwise.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class IsRegistedBean extends BaseHttpResultBean {

    /**
     * isRegistered : 0:未注册  1:已经注册
     */

    public int isRegistered;
}
