/*
 * Pop-over reply: an int isOperationActivityEnd flag plus a picUrl and a jump2url string.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class PopOverSwitchResultBean extends BaseHttpResultBean {

    public int isOperationActivityEnd;
    public String picUrl;
    public String jump2url;

}
