/*
 * Stores push history through PushHistoryDao. Inserts and deletes run as fire-and-forget tasks on
 * the PUSH_DB_OPERATOR executor. Queries run through RxJava on the io scheduler and deliver on the
 * Android main thread. Writes give no completion signal and queries use a different thread, so
 * this class does not order a query after an earlier save or delete.
 */
package com.talletia.ifun.model;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.mvp.callback.ResultCallback;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.data.local.sqlite.dao.PushHistoryDao;
import com.talletia.ifun.im.ThreadManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PushHistoryModelImpl implements PushHistoryModel<PushHistoryBean> {

    /**
     * The DAO is fetched once per model instance, using the application context.
     */
    private PushHistoryDao historyDao = PushHistoryDao.getInstance(App.getApplication());

    public PushHistoryModelImpl() {}

    @Override
    public void saveHistory(final PushHistoryBean history) {
        // No result or exception reaches the caller; insert failures stay on the executor thread.
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                historyDao.insertHistory(history);
            }
        });
    }

    @Override
    public void deleteHistoryByType(final String ownerId, final PushHistoryBean.PushType pushType) {
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                historyDao.clearHistory(ownerId, pushType);
            }
        });
    }

    @Override
    public void deleteHistory(final String ownerId) {
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                historyDao.deleteHistory(ownerId);
            }
        });
    }

    @Override
    public void queryHistory(final String ownerId, final PushHistoryBean.PushType pushType, final long lastTime, final int fetchCount, final ResultCallback<List<PushHistoryBean>> callback) {
        // Query on a background scheduler, deliver the result on the main thread
        Observable.create(new ObservableOnSubscribe<List<PushHistoryBean>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<PushHistoryBean>> e) {
                // The whole page is emitted as one item; RxJava 2 rejects a null list by sending a
                // NullPointerException to the error consumer.
                e.onNext(historyDao.queryHistory(ownerId, pushType, lastTime, fetchCount));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object list) {
                deliverResult((List) list);
            }
            public void deliverResult(List<PushHistoryBean> result) {
                // Without a callback the query still runs but its result is dropped.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // A failed query is reported through onError.
                if (callback != null) {
                    // The throwable is wrapped in a new Exception, and its own message is passed
                    // alongside.
                    callback.onError(new Exception(throwable), throwable.getMessage());
                }
            }
        });
    }

}
