/*
 * Connects the app to the Umeng PushAgent. init installs three things: a message handler that
 * shows notifications and passes each decrypted payload to PushMessageHandler.storeMessage, a
 * click handler whose custom action decrypts the payload for dispatchMessage, and two device tags.
 * register starts registration; when no callback is given, it records the outcome in the fields
 * read by isRegistered and getDeviceToken. Alias calls go straight to the agent through the
 * application context.
 */
package com.talletia.util.push;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;
import com.talletia.http.codec.AesCipher;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.EmojiMapper;

/**
 * Push backed by the Umeng PushAgent. registered and deviceToken change only through the default
 * callback built in register.
 */
public class UmengPushService implements PushService {

    /**
     * Stays false until the default register callback reports success, and goes back to false on a
     * failure.
     */
    private boolean registered;
    private String deviceToken;

    @Override
    public void onAppStart(Activity activity) {
        PushAgent.getInstance(activity).onAppStart();
    }

    @Override
    public void register(IUmengRegisterCallback callback) {
        // With a caller-supplied callback the two fields are never touched, so isRegistered stays
        // false and getDeviceToken relies on the agent's registration id.
        if (callback == null) {
            callback = new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    registered = true;
                    UmengPushService.this.deviceToken = deviceToken;
                    Logger2.debug("DK", "UmengPush register successed. deviceToken=%s ", UmengPushService.this.deviceToken);
                }

                @Override
                public void onFailure(String s, String s1) {
                    registered = false;
                    Logger2.error("DK", "UmengPush register failed. ErrorCode=%s , ErrorMsg=%s ", s, s1);
                    CrashUtils.reportError(getClass().getSimpleName() + "register method onFailure: " + s + " " + s1);
                }
            };
        }
        // Registration uses the application context from App, not a context passed in by the
        // caller.
        PushAgent pushAgent = PushAgent.getInstance(App.getApplication());
        pushAgent.register(callback);
    }

    @Override
    public void init(Context applicationContext) {
        PushAgent pushAgent = PushAgent.getInstance(applicationContext);
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // 显示通知时临时替换emoji标签，之后恢复原文本
                String tempText = msg.text;
                msg.text = EmojiMapper.replaceEmojiCodes(msg.text);

                super.dealWithNotificationMessage(context, msg);

                msg.text = tempText;

                JSONObject extras = null;
                try {
                    // The payload sits Base64-encoded and AES-encrypted under the "message" extra
                    // key and decodes to UTF-8 JSON. Any failure here, including a missing key or
                    // a null extra map, is only printed and leaves extras null; storeMessage then
                    // returns without saving.
                    String origText = new String(AesCipher.decryptFromBase64(msg.extra.get("message")), "UTF-8");
                    extras = JSON.parseObject(origText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 保存到数据库
                PushMessageHandler.getInstance().storeMessage(context, msg, extras);
                Logger2.debug("DK", "dealWithNotificationMessage(收到通知): \n%s", (msg.extra == null ? "extra is null." : msg.extra.toString()));
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                Logger2.debug("DK", "dealWithCustomMessage(收到自定义消息): \ncustom=%s", msg.custom);
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                int mipush_small_notification = msg.builder_id;
                return super.getNotification(context, msg);
            }
        });

        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                Logger2.debug("DK", "launchApp(启动APP): ");
                // Each click override here only logs and then defers to the default behaviour of
                // UmengNotificationClickHandler.
                super.launchApp(context, msg);
            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                Logger2.debug("DK", "openUrl(打开Url): ");
                super.openUrl(context, msg);
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                Logger2.debug("DK", "openActivity(打开Activity): ");
                super.openActivity(context, msg);
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // 从extra中读取消息内容
                Logger2.debug("DK", "dealWithCustomAction(自定义行为): ");

                JSONObject extras = null;
                String origText = null;
                try {
                    // Same decoding as for arriving notifications. On failure origText and extras
                    // stay null, the log shows null, and dispatchMessage then does nothing.
                    origText = new String(AesCipher.decryptFromBase64(msg.extra.get("message")), "UTF-8");
                    extras = JSON.parseObject(origText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger2.debug("DK", "UmengPush 处理自定义行为. custom=%s , message=%s", msg.custom, origText);

                PushMessageHandler.getInstance().dispatchMessage(context, msg, extras);
            }
        });

        // Adds the tags "android" and "phone" on every init call; the callback only logs the
        // result.
        pushAgent.getTagManager().addTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(final boolean isSuccess, final ITagManager.Result result) {
                Logger2.debug("DK", "友盟推送添加Tag: isSuccess=%s , result=%s", isSuccess, result);
            }
        }, "android", "phone");
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String getDeviceToken() {
        // Prefers the token stored by the default register callback. Otherwise it asks the agent
        // for its registration id, which covers registration done through a caller-supplied
        // callback.
        return !TextUtils.isEmpty(deviceToken) ? deviceToken : PushAgent.getInstance(App.getApplication()).getRegistrationId() ;
    }

    @Override
    public void setAlias(String userId, String type, UTrack.ICallBack callback) {
        PushAgent.getInstance(App.getApplication()).setAlias(userId, type, callback);
    }

    @Override
    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        PushAgent.getInstance(App.getApplication()).addAlias(alias, type, callback);
    }

    @Override
    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        PushAgent.getInstance(App.getApplication()).deleteAlias(alias, type, callback);
    }

    @Override
    public void setClickHandler(UHandler handler) {
        // A null handler is replaced by one whose custom action does nothing. The result goes to
        // the same setNotificationClickHandler setter that init uses for its own click handler.
        if (handler == null) {
            handler = new UmengNotificationClickHandler() {
                @Override
                public void dealWithCustomAction(Context context, UMessage msg) {  }
            };
        }
        PushAgent.getInstance(App.getApplication()).setNotificationClickHandler(handler);
    }
}
