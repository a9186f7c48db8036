/*
 * Banner list reply; each entry holds a picUrl and a jump2url string and is Serializable, so it
 * can be put into Intent extras.
 */
package com.talletia.ifun.bean;

import com.talletia.http.BaseHttpResultBean;

import java.io.Serializable;
import java.util.List;

public class BannerListBean extends BaseHttpResultBean {

    public List<BannerBean> urlList;

    public static class BannerBean implements Serializable{

        public String picUrl;
        public String jump2url;
    }
}
