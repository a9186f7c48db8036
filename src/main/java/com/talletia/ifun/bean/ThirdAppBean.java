package com.talletia.ifun.bean;

import java.util.List;

/**
 * The downloaded third-party app list (doc/androidThird.json).
 */
public class ThirdAppBean {
    public List<AppBean> appList;

    public List<AppBean> getAppList() {
        return appList;
    }
}
