package com.talletia.ifun.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

/**
 * The signed-in user. The user info (with its token) is kept in the preferences, so a login
 * survives restarts; each change of the login type is posted as a LoginTypeEvent.
 */
public class UserManager {
    private static final String KEY_USER_INFO = "userInfo";
    private static UserManager instance;
    private UserInfoEntity userInfo;

    public enum LoginType {
        VISITOR, PHONE, THIRD
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private UserManager() {
        String json = (String) PreferenceStore.getInstance().getValue(KEY_USER_INFO, "");
        if (!TextUtils.isEmpty(json)) {
            userInfo = JSON.parseObject(json, UserInfoEntity.class);
        }
    }

    /** The signed-in user, or null when nobody is signed in. */
    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    /** The user as MineFragment shows it: while nobody is signed in, an empty visitor entry. */
    public UserInfoEntity getUser() {
        return userInfo != null ? userInfo : new UserInfoEntity();
    }

    public void setUserInfo(UserInfoEntity user) {
        LoginType before = getLoginType();
        userInfo = user;
        PreferenceStore.getInstance().putValue(KEY_USER_INFO, JSON.toJSONString(user));
        if (getLoginType() != before) {
            EventBus.getDefault().post(new EventMessage.LoginTypeEvent(getLoginType()));
        }
    }

    /** VISITOR while nobody is signed in. */
    public LoginType getLoginType() {
        return userInfo == null || userInfo.loginType == null ? LoginType.VISITOR : userInfo.loginType;
    }

    public boolean isLoggedIn() {
        return getLoginType() != LoginType.VISITOR;
    }

    public String getToken() {
        return userInfo == null ? null : userInfo.token;
    }

    public boolean isCurrentUser(String uid) {
        return isLoggedIn() && uid != null && uid.equals(userInfo.uid);
    }

    public void logout() {
        boolean wasLoggedIn = isLoggedIn();
        userInfo = null;
        PreferenceStore.getInstance().remove(KEY_USER_INFO);
        if (wasLoggedIn) {
            EventBus.getDefault().post(new EventMessage.LoginTypeEvent(LoginType.VISITOR));
        }
    }
}
