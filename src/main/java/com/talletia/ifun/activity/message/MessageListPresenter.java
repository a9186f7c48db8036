/*
 * Drives a message list for one type key supplied by a subclass, talking to its view and to a data
 * source created in the constructor. Each operation first reads the current user from UserManager
 * and does nothing when there is no uid. Paging works like this: loadMessages fetches the first
 * page with minId 0, and loadMoreMessages compares the stored total with the view's row count,
 * then fetches after the view's last _id. clearCache marks the type's messages read and then
 * reloads unread statistics.
 */
package com.talletia.ifun.activity.message;

import android.text.TextUtils;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.manager.UnreadStatsManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.ValueCallback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public abstract class MessageListPresenter extends BasePresenter<MessageListView<PushMsgBean>> {
    /**
     * Row limit for each query, used for both the first page and later pages.
     */
    protected int pageSize = 20;
    protected MessageDataSource<List<PushMsgBean>> dataSource;

    public MessageListPresenter() {
        // Runs while the base class is being constructed, so subclass overrides execute before the
        // subclass's own field initializers and must not rely on them.
        dataSource = createDataSource();
    }

    public void loadMessages() {
        final UserInfoEntity entity = UserManager.getInstance().getUserInfo();
        if (entity == null || TextUtils.isEmpty(entity.uid)) {
            return;
        }
        // minId 0 asks for the first page, and the result is shown with firstPage true, which
        // replaces the list.
        dataSource.loadMessages(entity.uid, getMessageType(), 0, pageSize, new ValueCallback<List<PushMsgBean>>() {
            @Override
            public void onValue(final List<PushMsgBean> messages) {
                MessageListView<PushMsgBean> view = getView();
                // The view may have detached before the asynchronous query returned.
                if (view != null) {
                    view.showMessages(true, messages);
                }
            }
        });
    }

    public void onItemClick(PushMsgBean pushMessages, int position) {
        final MessageListView<PushMsgBean> view = getView();
        if (view != null) {
            view.onMessageClick(pushMessages);
        }
    }

    public void deleteMessage(PushMsgBean pushMessages) {
        final UserInfoEntity entity = UserManager.getInstance().getUserInfo();
        if (entity == null || TextUtils.isEmpty(entity.uid)) {
            return;
        }
        // The message's string _id is passed as is to identify the row to delete.
        dataSource.deleteMessage(entity.uid, pushMessages._id);
    }

    public void clearAllMessages() {
        final MessageListView<PushMsgBean> view = getView();
        if (view == null) {
            return;
        }
        final UserInfoEntity entity = UserManager.getInstance().getUserInfo();
        if (entity == null || TextUtils.isEmpty(entity.uid)) {
            return;
        }
        dataSource.deleteAllMessages(entity.uid, getMessageType());
        // The stored delete is only queued, while the on-screen list is cleared right away.
        view.clearMessages();
    }

    public void clearCache() {
        final UserInfoEntity entity = UserManager.getInstance().getUserInfo();
        if (entity != null && !TextUtils.isEmpty(entity.uid)) {
            // Marking read needs a user id, but the stats reload below is queued even without one.
            dataSource.clearMessagesByType(entity.uid, getMessageType());
        }
        // counted on the push-database executor, after the mark-read queued there
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                UnreadStatsManager.getInstance().loadStats();
            }
        });
    }

    public void loadMoreMessages() {
        final UserInfoEntity entity = UserManager.getInstance().getUserInfo();
        if (entity == null || TextUtils.isEmpty(entity.uid)) {
            return;
        }
        dataSource.countMessages(entity.uid, getMessageType(), new ValueCallback<Integer>() {
            @Override
            public void onValue(Integer total) {
                final MessageListView<PushMsgBean> view = getView();
                if (view == null) {
                    return;
                }
                final int count = view.getMessageCount();
                // With 45 stored and 40 shown, the next page is loaded after the last row's _id;
                // with 40 stored and 40 shown, showNoMoreData ends load-more.
                if (total > count) {
                    final PushMsgBean lastMessages = view.getLastMessage();
                    if (lastMessages != null) {
                        // An _id that cannot be parsed becomes 0, the same anchor a first page
                        // uses.
                        final int maxId = FormatUtils.parseIntOrDefault(lastMessages._id, 0);
                        dataSource.loadMessages(entity.uid, getMessageType(), maxId, pageSize, new ValueCallback<List<PushMsgBean>>() {
                            @Override
                            public void onValue(List<PushMsgBean> messages) {
                                // Resets the load-more footer through the adapter before the page
                                // is appended with firstPage false.
                                view.notifyDataReset();
                                view.showMessages(false, messages);
                            }
                        });
                    }
                } else {
                    view.showNoMoreData();
                }

            }
        });
    }

    abstract MessageDataSource<List<PushMsgBean>> createDataSource();

    @MessageTypeKey
    abstract String getMessageType();

    /**
     * Runtime-retained marker allowed on fields and methods; here it is applied to getMessageType.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.FIELD, ElementType.METHOD})
    public @interface MessageTypeKey {
    }
}
