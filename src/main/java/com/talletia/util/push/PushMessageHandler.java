/*
 * Handles push payloads that have already been decrypted into a map. UmengPushService calls
 * storeMessage when a notification arrives; for the follow, praise and comment types it saves the
 * payload on the PUSH_DB_OPERATOR pool and then reloads unread stats. UmengPushService calls
 * dispatchMessage when a notification's custom action is clicked; it opens the screen matching
 * msgType, first logging the stored rows of that type when AppConfig.IS_ENABLED. Both methods
 * branch only on the "msgType" key.
 */
package com.talletia.util.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;
import com.talletia.ifun.AppConfig;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.activity.message.CommentMessageActivity;
import com.talletia.ifun.activity.message.FansMessageActivity;
import com.talletia.ifun.activity.message.PraiseMessageActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.manager.UnreadStatsManager;
import com.talletia.ifun.manager.UserManager;

import java.util.List;
import java.util.Map;

public class PushMessageHandler {

    // 关注 消息
    public static final String MSG_TYPE_FOLLOW = "0";
    // 点赞 消息
    public static final String MSG_TYPE_PRAISE = "1";
    // 评论 消息
    public static final String MSG_TYPE_COMMENT = "2";
    // 打开URL
    public static final String MSG_TYPE_URL = "10";

    /**
     * Volatile so the double-checked locking in getInstance never hands a partly built instance to
     * another thread.
     */
    private static volatile PushMessageHandler instance;

    private PushMessageHandler() {}

    public static PushMessageHandler getInstance() {
        if (instance == null) {
            synchronized (PushMessageHandler.class) {
                if (instance == null) {
                    instance = new PushMessageHandler();
                }
            }
        }
        return instance;
    }

    /**
     * A null map, a missing msgType or a type outside the four constants does nothing. For the
     * three list types the stored rows are logged before the screen opens, while the URL type
     * opens a web view instead.
     */
    public void dispatchMessage(Context context, UMessage msg, Map msgContent) {
        if (msgContent != null) {
            // The value must be a String; any other type throws ClassCastException here, and this
            // method does not catch it.
            String msgType = (String) msgContent.get("msgType");

            if (MSG_TYPE_FOLLOW.equals(msgType)) {
                logStoredMessages(MSG_TYPE_FOLLOW);
                // 打开 新粉 页面
                openActivity(context, FansMessageActivity.class, null);
            } else if (MSG_TYPE_PRAISE.equals(msgType)) {
                logStoredMessages(MSG_TYPE_PRAISE);
                // 打开 点赞 页面
                openActivity(context, PraiseMessageActivity.class, null);
            } else if (MSG_TYPE_COMMENT.equals(msgType)) {
                logStoredMessages(MSG_TYPE_COMMENT);
                // 打开 评论 页面
                openActivity(context, CommentMessageActivity.class, null);
            } else if (MSG_TYPE_URL.equals(msgType)) {
                // 打开url
                String url = (String) msgContent.get("url");
                // A missing or empty "url" opens nothing.
                if (!TextUtils.isEmpty(url)) {
                    BaseWebviewActivity.start(context, url);
                }
            }
        }
    }

    /**
     * Reads the stored messages of msgType for the current user and logs each row. Any exception,
     * such as one from missing user info, is caught and printed, so dispatchMessage still opens
     * its screen afterwards.
     */
    private void logStoredMessages(String msgType) {
        if (AppConfig.IS_ENABLED) {
            try {
                PushMessageDao messageDao = PushMessageDao.getInstance(App.getApplication());
                List<PushMsgBean> pushMsgBeans = messageDao.queryMessages(UserManager.getInstance().getUserInfo().uid, msgType, 0, -1);
                String msgTag = "";
                // Callers in this class pass the constant fields themselves, so the reference
                // comparison picks the label; any other string leaves msgTag empty.
                if (msgType == MSG_TYPE_FOLLOW) {
                    msgTag = "关注";
                } else if (msgType == MSG_TYPE_PRAISE) {
                    msgTag = "点赞";
                } else if (msgType == MSG_TYPE_COMMENT) {
                    msgTag = "评论";
                }
                for (PushMsgBean pushMsgBean : pushMsgBeans) {
                    Logger2.debug("DK", "数据库 %s消息: %s", msgTag, pushMsgBean.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each params entry into the intent as a string extra, and null params adds none.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context coming from push callbacks need not be
     * an Activity, and Android rejects startActivity from a non-Activity context without that
     * flag.
     */
    public void openActivity(Context context, Class cls, Map<String, String> params) {
        Intent intent = new Intent(context, cls);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only the three list types are persisted. A null or empty map, an empty msgType or the URL
     * type returns without storing anything.
     */
    public void storeMessage(Context context, UMessage msg, Map msgContent) {
        if (msgContent == null || msgContent.size() <= 0) {
            return;
        }
        String msgType = (String) msgContent.get("msgType");
        if (TextUtils.isEmpty(msgType)) {
            return;
        }
        if (MSG_TYPE_FOLLOW.equals(msgType) || MSG_TYPE_PRAISE.equals(msgType) || MSG_TYPE_COMMENT.equals(msgType)) {
            saveMessageAsync(context, msgContent, msgType);
        } else if (MSG_TYPE_URL.equals(msgType)) {
            // 打开url（暂不使用）
        }
    }

    /**
     * Runs on the PUSH_DB_OPERATOR executor so the database insert stays off the caller's thread.
     * Each bean field is copied from the map key of the same name, and a missing key leaves that
     * field null.
     */
    private void saveMessageAsync(final Context context, final Map<String, String> msgContent, final String msgType) {
        ThreadManager.getInstance()
                .getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR)
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        PushMsgBean pushMsgBean = new PushMsgBean();
                        pushMsgBean.msgType = msgType;
                        pushMsgBean.timeStamp = msgContent.get("timeStamp");
                        pushMsgBean.replierNickName = msgContent.get("replierNickName");
                        pushMsgBean.replierUid = msgContent.get("replierUid");
                        pushMsgBean.replierHeadUrl = msgContent.get("replierHeadUrl");

                        pushMsgBean.byReplierUid = msgContent.get("byReplierUid");
                        pushMsgBean.recordId = msgContent.get("recordId");

                        pushMsgBean.picUrl = msgContent.get("picUrl");
                        pushMsgBean.commentContent = msgContent.get("commentContent");

                        PushMessageDao pushMessageDao = PushMessageDao.getInstance(context);
                        pushMessageDao.insertMessage(pushMsgBean);

                        // Called only after insertMessage returns, so the reload follows the write
                        // of the new row.
                        UnreadStatsManager.getInstance().loadStats();
                    }
                });
    }
}
