package com.talletia.ifun.manager;

import android.os.Handler;
import android.os.Looper;

import com.talletia.ifun.application.App;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unread push-message counts of the signed-in user (follows "0", praises "1", comments "2"),
 * read from the message table and handed to the listeners on the main thread.
 */
public class UnreadStatsManager {
    private static final UnreadStatsManager INSTANCE = new UnreadStatsManager();
    private final List<StatsListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface StatsListener {
        void onStatsLoaded(int fans, int praise, int comments, int total);
    }

    public static UnreadStatsManager getInstance() {
        return INSTANCE;
    }

    public void addListener(StatsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StatsListener listener) {
        listeners.remove(listener);
    }

    /** Counts the unread messages now and reports them; all zero while nobody is signed in. */
    public void loadStats() {
        int fans = 0, praise = 0, comments = 0;
        UserManager user = UserManager.getInstance();
        if (user.isLoggedIn()) {
            String uid = user.getUserInfo().uid;
            PushMessageDao dao = PushMessageDao.getInstance(App.getApplication());
            fans = dao.countUnread(uid, "0");
            praise = dao.countUnread(uid, "1");
            comments = dao.countUnread(uid, "2");
        }
        final int f = fans, p = praise, c = comments;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatsListener listener : listeners) {
                    listener.onStatsLoaded(f, p, c, f + p + c);
                }
            }
        });
    }
}
