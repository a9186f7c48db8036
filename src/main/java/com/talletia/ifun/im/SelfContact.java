/*
 * Represents the signed-in user as an IM contact through one instance built at class load. It
 * holds the IM ID and app key taken at that moment, plus an avatar path that starts empty.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.contact.IYWContact;
import com.talletia.util.AppConstants;
import com.talletia.util.CommonUtils;
import com.talletia.util.PreferenceStore;

public class SelfContact implements IYWContact {

    private String userId;
    private String avatarPath;
    private String appKey;

    private static SelfContact instance = new SelfContact();

    private SelfContact() {
        userId = CommonUtils.getImId();
        avatarPath = "";
        appKey = "YOUR_APP_KEY";
    }

    public static SelfContact getInstance() {
        return instance;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    @Override
    public String getShowName() {
        // Read from preferences on every call, with the device name passed as the default value.
        return (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
    }
}
