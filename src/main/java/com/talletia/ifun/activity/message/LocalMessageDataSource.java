/*
 * Implements the message data source on top of the PushMessageDao singleton. Writes are queued as
 * fire-and-forget tasks on the PUSH_DB_OPERATOR executor and return at once. Reads run on the
 * RxJava io scheduler and deliver their result on the Android main thread through a ValueCallback,
 * so callbacks can touch views. A failed read is swallowed, and its callback then never runs.
 */
package com.talletia.ifun.activity.message;

import com.talletia.ifun.application.App;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.model.ValueCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Local implementation of data source of messages.
 *
 */
public class LocalMessageDataSource implements MessageDataSource<List<PushMsgBean>> {
    /**
     * Obtained once, with the application context, when the source is created.
     */
    private PushMessageDao database;

    public LocalMessageDataSource() {
        database = PushMessageDao.getInstance(App.getApplication());
    }

    @Override
    public void deleteAllMessages(final String uid, final String messageType) {
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                // Deletes every stored message of the type for the user, on the executor thread.
                database.clearMessagesOfType(uid, messageType);
            }
        });
    }

    @Override
    public void deleteMessage(final String uid, final String messageId) {
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the same executor as the other writes, so writes run in the order they
                // were queued if that executor is single-threaded.
                database.deleteMessage(uid, messageId);
            }
        });
    }

    @Override
    public void clearMessagesByType(final String uid, final String messageType) {
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                // Marks the type's messages as read rather than deleting them; the presenter calls
                // this from clearCache.
                database.markAllRead(uid, messageType);
            }
        });
    }

    @Override
    public void loadMessages(final String uid, final String messageType, final int minId, final int limitSize, final ValueCallback<List<PushMsgBean>> callback) {
        // Without a callback the query is not run at all.
        if (callback == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<List<PushMsgBean>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<List<PushMsgBean>> e) {
                // minId and limitSize go straight to the DAO: the presenter passes 0 for a first
                // page, and the last shown _id for later pages.
                e.onNext(database.queryMessages(uid, messageType, minId, limitSize));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<PushMsgBean>>() {
            @Override
            public void accept(List<PushMsgBean> value) {
                callback.onValue(value);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // A failed query delivers no value.
            }
        });
    }

    @Override
    public void countMessages(final String uid, final String messageType, final ValueCallback<Integer> callback) {
        // Without a callback the count is not run at all.
        if (callback == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Integer> e) {
                // The total is compared by loadMoreMessages against the number of rows already
                // shown.
                e.onNext(database.countMessages(uid, messageType));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer value) {
                callback.onValue(value);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // A failed query delivers no value.
            }
        });
    }
}
