/*
 * Update check reply; forceUpgrade is a String flag, and version, download url, description and
 * name are strings too.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

public class VersionUpdateBean extends BaseHttpResultBean {

    public String ver;
    public String url;
    public String forceUpgrade; //	是否强制升级
    public String desc;
    public String name;

}
