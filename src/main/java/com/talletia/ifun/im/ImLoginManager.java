/*
 * Logs the device's IM identity into the IM SDK held by ImCoreHolder, reports the outcome through
 * EventBus events, and logs out on a background thread. loginCurrentUser and autoLogin both lead
 * to login, which does nothing when the core or the user id is missing. A successful login starts
 * contact and tribe syncing, pushes the nick to the server through ImUserRegister and connects the
 * remote player. It also refreshes the profile's extra field once per app version, tracked in
 * PreferenceStore under "extra". The state checks read the SDK login state and treat any failure
 * as not logged in.
 */
package com.talletia.ifun.im;

import android.text.TextUtils;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Login manager.
 */

public class ImLoginManager {
    /**
     * Login with current user id at IM server.
     */
    public static void loginCurrentUser() {
        String imId = com.talletia.util.CommonUtils.getImId();
        login(imId);
    }

    /**
     * Login at IM server.
     */
    public static void login(final String userId) {
        // When the SDK core is absent, login is skipped and no event is posted, so listeners
        // waiting on SelectionEvent get nothing.
        YWIMCore imCore = ImCoreHolder.getImCore();
        if (imCore != null) {
            IYWLoginService loginService = imCore.getLoginService();
            if (userId != null && !userId.isEmpty()) {
                //
                // IM login.
                //
                YWLoginParam ywLoginParam = YWLoginParam.createLoginParam(userId, com.talletia.util.CommonUtils.getMd5UserId());
                // The password given to the SDK is the same MD5 user id that ImUserRegister sends
                // as the account password, so the two must stay in step.
                ywLoginParam.setAutoLogin(true);

                loginService.login(ywLoginParam, new IWxCallback() {
                    //
                    // After IM login success, fetch tribe and contacts list.
                    //
                    @Override
                    public void onSuccess(Object... objects) {
                        Logger2.debug("zyf", "%s IM login success", userId);

                        // Add listeners for contact and message.
                        ContactTribeUtils.registerListeners();

                        // Fetch all contacts.
                        ContactTribeUtils.refreshContacts();

                        // Fetch all tribes.
                        ContactTribeUtils.fetchAllTribes(null);

                        // Sticky posts keep the last event in EventBus, so a screen that
                        // subscribes after login finishes still sees the result.
                        EventBus.getDefault().postSticky(new EventMessage.ClickEvent());
                        EventBus.getDefault().postSticky(new EventMessage.SelectionEvent(true));
                        // The user exists and is logged in now (phone and TV): its nick (the renderer name) reaches its profile.
                        ImUserRegister.updateUserAsync(userId, com.talletia.util.CommonUtils.getMd5UserId(), SelfContact.getInstance().getShowName());
                        PlayerManager.getInstance().connectRemotePlayer();

                        String version = CommonUtils.getVersionName(App.getApplication());
                        // The stored version defaults to "1", so on a first login the profile
                        // update is sent unless the version name is itself "1".
                        Object oldVersion = PreferenceStore.getInstance().getValue("extra", "1");
                        // Example: stored "2.0" and current "2.1" differ, so the update is sent;
                        // once it succeeds "2.1" is stored and later logins skip it until the
                        // version changes again.
                        if (!oldVersion.equals(version)) {
                            final YWProfileInfo info = new YWProfileInfo(userId, "YOUR_APP_KEY");
                            info.extra = version;

                            // imCore is the local captured from the enclosing login call; if the
                            // contact service is null, nothing is stored and the check repeats on
                            // the next login.
                            IYWContactService contactService = imCore.getContactService();
                            if (contactService != null) {
                                contactService.updateProfileInfoToServer(info, new IWxCallback() {
                                    @Override
                                    public void onSuccess(Object... message) {
                                        Logger2.debug("zyf", "IM update profile success. %s", info.extra);
                                        // Only a confirmed server update records the version, so a
                                        // failed update leaves the old value and the next login
                                        // tries again.
                                        PreferenceStore.getInstance().putValue("extra", info.extra);
                                    }

                                    @Override
                                    public void onError(int code, String info) {
                                        Logger2.debug("zyf", "IM update profile error. ErrorCode: %s, ErrorDesc: %s", code, info);
                                    }

                                    @Override
                                    public void onProgress(int i) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onProgress(int i) {
                        Logger2.debug("zyf", "IM is logging in ... IMID: %s", userId);
                    }

                    @Override
                    public void onError(int errCode, String description) {
                        Logger2.debug("zyf", "%s IM login failed ErrorCode: %s, ErrorDesc: %s", userId, errCode, description);
                        // Failure reuses SelectionEvent with false and puts the SDK error code in
                        // position, so subscribers can tell it apart from the success event posted
                        // with true.
                        EventMessage.SelectionEvent event = new EventMessage.SelectionEvent(false);
                        event.position = errCode;
                        EventBus.getDefault().postSticky(event);
                    }
                });
            }
        }
    }

    /**
     * Login if registered and not yet logged in.
     */
    public static void autoLogin() {
        // The stored value is cast to Boolean and unboxed in the test; the default false keeps a
        // device that never registered from logging in.
        Boolean registerSuccess = (Boolean) PreferenceStore.getInstance().getValue("registerSuccessFlag", false);
        if (registerSuccess && !TextUtils.isEmpty(com.talletia.util.CommonUtils.getImId()) && !isLoggedInOrLogging()) {
            // When the MAC register state is REGISTER, an app-level user login is also required;
            // in any other state the first three conditions are enough.
            if (MacIsRegisterModelImpl.MacRegisterState.REGISTER != MacIsRegisterModelImpl.getInstance().getRegisterState()
                    || UserManager.getInstance().isLoggedIn())
                loginCurrentUser();
        }
    }

    public static boolean isLoggedInOrLogging() {
        boolean loggedOrLogging = false;
        try {
            // A null core or state throws here and is swallowed, so the method reports false
            // instead of failing.
            YWLoginState state = ImCoreHolder.getImCore().getLoginState();
            if (state.getValue() == YWLoginState.success.getValue() ||
                    state.getValue() == YWLoginState.logining.getValue()) {
                // A login in progress counts too, so autoLogin does not start a second login while
                // one is under way.
                loggedOrLogging = true;
            }

        } catch (Exception e) {
        }

        return loggedOrLogging;
    }

    public static boolean isLoggedIn() {
        boolean loggedIn = false;
        try {
            YWLoginState state = ImCoreHolder.getImCore().getLoginState();
            if (state.getValue() == YWLoginState.success.getValue()) {
                loggedIn = true;
            }

        } catch (Exception e) {
        }

        return loggedIn;
    }

    /**
     * Log out from IM server.
     */
    public static void logout() {
        // Runs off the caller's thread; the result arrives only through ScrollEvent, not as a
        // return value.
        new Thread() {
            @Override
            public void run() {
                YWIMCore imCore = ImCoreHolder.getImCore();
                if (imCore != null) {
                    IYWLoginService loginService = imCore.getLoginService();
                    if (loginService != null) {
                        loginService.logout(new IWxCallback() {
                            @Override
                            public void onSuccess(Object... arg0) {
                                // Success and error both post a non-sticky ScrollEvent(true); only
                                // the error path sets position to the error code.
                                EventBus.getDefault().post(new EventMessage.ScrollEvent(true));
                            }

                            @Override
                            public void onProgress(int arg0) {
                            }

                            @Override
                            public void onError(int errCode, String description) {
                                EventMessage.ScrollEvent event =
                                        new EventMessage.ScrollEvent(true);
                                event.position = errCode;
                                EventBus.getDefault().post(event);
                            }
                        });
                    }
                }
            }
        }.start();
    }
}
