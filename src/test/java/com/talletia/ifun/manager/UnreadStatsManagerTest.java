/*
 * Checks the unread counts UnreadStatsManager reports for the user UserManager holds as signed in,
 * read from rows in the push-message table. A listener added in setUp keeps the four figures of
 * the last onStatsLoaded call. load() idles the main looper after loadStats so the delivery runs
 * before the array is read. tearDown unregisters, logs out and deletes both test owners' rows of
 * every type used.
 */
package com.talletia.ifun.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.ifun.activity.message.FansMessagePresenter;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.im.ThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** Unread badge counts of the signed-in user, read from the push-message table. */
@RunWith(RobolectricTestRunner.class)
public class UnreadStatsManagerTest {
    /**
     * Null until the first callback; each later callback replaces it.
     */
    private int[] stats;
    private final UnreadStatsManager.StatsListener listener = new NoOpUnreadStatsListener() {
        @Override
        public void onStatsLoaded(int fans, int praise, int comments, int total) {
            stats = new int[]{fans, praise, comments, total};
        }
    };

    @Before
    public void setUp() {
        UnreadStatsManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        UnreadStatsManager.getInstance().removeListener(listener);
        UserManager.getInstance().logout();
        // the DAO is a process-wide singleton: leave no rows for other tests
        for (String type : new String[]{"0", "1", "2", "10"}) {
            dao().clearMessagesOfType("stats-me", type);
            dao().clearMessagesOfType("stats-other", type);
        }
    }

    private static PushMessageDao dao() {
        return PushMessageDao.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * New rows start unread; the returned row id is what markRead takes, as a string.
     */
    private static long insert(PushMessageDao dao, String owner, String type) {
        PushMsgBean m = new PushMsgBean();
        m.byReplierUid = owner;
        m.msgType = type;
        return dao.insertMessage(m);
    }

    private int[] load() {
        UnreadStatsManager.getInstance().loadStats();
        shadowOf(Looper.getMainLooper()).idle();
        return stats;
    }

    @Test
    public void countsUnreadPerTypeForTheSignedInUserOnly() {
        PushMessageDao dao = dao();
        insert(dao, "stats-me", "0");
        insert(dao, "stats-me", "0");
        long read = insert(dao, "stats-me", "1");
        insert(dao, "stats-me", "1");
        insert(dao, "stats-me", "2");
        insert(dao, "stats-me", "10");
        insert(dao, "stats-other", "2");
        // Unread now are two of type "0", one each of "1" and "2" (the other "1" is read), one of
        // "10", and one of "2" for the other owner.
        dao.markRead(String.valueOf(read));

        // nobody signed in: no query, all zero
        assertArrayEquals(new int[]{0, 0, 0, 0}, load());

        UserInfoEntity me = new UserInfoEntity(UserManager.LoginType.PHONE, "token", "im");
        me.uid = "stats-me";
        UserManager.getInstance().setUserInfo(me);
        // Type "0" gives the 2, and the total 4 is the sum of the three figures, so neither the
        // type-"10" row nor the other owner's row is counted.
        assertArrayEquals(new int[]{2, 1, 1, 4}, load());
    }

    /** J18: opening a list counts again after its mark-read, which waits behind the push-database executor's work. */
    @Test
    public void listCountsAfterItsQueuedMarkRead() throws Exception {
        insert(dao(), "stats-me", "0");
        UserInfoEntity me = new UserInfoEntity(UserManager.LoginType.PHONE, "token", "im");
        me.uid = "stats-me";
        UserManager.getInstance().setUserInfo(me);
        ExecutorService db = ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR);
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the database executor until busy is released, so the mark-read that clearCache
        // queues cannot run yet.
        db.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        new FansMessagePresenter().clearCache();
        busy.countDown();
        // Blocks until an empty task submitted after the mark-read is done; the assertion relies
        // on the mark-read and its recount having finished by then.
        db.submit(() -> { }).get();
        // Lets any callback queued on the main looper run before stats is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{0, 0, 0, 0}, stats);
    }
}
