/*
 * Runs the push-history and push-message DAOs on the Robolectric application's database, filling
 * rows through each singleton and then checking paging, deletes, clears and unread counts. Both
 * DAOs page by cursor: zero starts at the newest row, and passing the last value seen (a push time
 * or a message id) returns only older rows. The counts assume no rows are left from other tests.
 */
package com.talletia.ifun.data.local.sqlite.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The two SQLite DAOs on their real helpers: write, page, delete, count unread. */
@RunWith(RobolectricTestRunner.class)
public class PushDaoTest {
    /**
     * Robolectric's application; both DAO singletons are obtained from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a local-source image row whose file path follows the time, so time 300 gives
     * "/sdcard/300.jpg".
     */
    private static PushHistoryBean history(String user, PushHistoryBean.PushType type, long time) {
        PushHistoryBean b = new PushHistoryBean();
        b.setUserId(user);
        b.setPushType(type);
        b.setFromType(PushHistoryBean.FromType.LOCAL_SOURCE);
        b.setMediaType(PushHistoryBean.MediaType.IMAGE);
        b.setPushTime(time);
        b.setFilePath("/sdcard/" + time + ".jpg");
        return b;
    }

    @Test
    public void historyPagesNewestFirstAndClearsByType() {
        PushHistoryDao dao = PushHistoryDao.getInstance(context);
        // Five user-less LOCAL_DLNA rows at times 100 to 500; a positive return is the new row id.
        for (long t = 1; t <= 5; t++) {
            assertTrue(dao.insertHistory(history(null, PushHistoryBean.PushType.LOCAL_DLNA, t * 100)) > 0);
        }
        // This row is older than every DLNA row and of another type, so it must show in no DLNA
        // page.
        dao.insertHistory(history("u1", PushHistoryBean.PushType.REMOTE_IM, 50));

        List<PushHistoryBean> first = dao.queryHistory(null, PushHistoryBean.PushType.LOCAL_DLNA, 0, 3);
        assertEquals(3, first.size());
        assertEquals(500, first.get(0).getPushTime());
        // Cursor 300 excludes itself, so only 200 and 100 remain and the short page marks the end.
        List<PushHistoryBean> next = dao.queryHistory(null, PushHistoryBean.PushType.LOCAL_DLNA, first.get(2).getPushTime(), 3);
        assertEquals(2, next.size());
        assertEquals(200, next.get(0).getPushTime());

        // Removes the 200 row, leaving 4 of the 5.
        dao.deleteHistory(next.get(0).getRowId());
        assertEquals(4, dao.queryHistory(null, PushHistoryBean.PushType.LOCAL_DLNA, 0, 10).size());
        // REMOTE_IM history needs a user; other users' rows stay when one user's are cleared
        assertEquals(0, dao.queryHistory(null, PushHistoryBean.PushType.REMOTE_IM, 0, 10).size());
        dao.clearHistory("u2", PushHistoryBean.PushType.REMOTE_IM);
        assertEquals(1, dao.queryHistory("u1", PushHistoryBean.PushType.REMOTE_IM, 0, 10).size());
        // A null user clears the user-less local rows, and u1's REMOTE_IM row is kept.
        dao.clearHistory(null, PushHistoryBean.PushType.LOCAL_DLNA);
        assertEquals(0, dao.queryHistory(null, PushHistoryBean.PushType.LOCAL_DLNA, 0, 10).size());
        assertEquals(1, dao.queryHistory("u1", PushHistoryBean.PushType.REMOTE_IM, 0, 10).size());
    }

    @Test
    public void messagesCountUnreadAndPageById() {
        PushMessageDao dao = PushMessageDao.getInstance(context);
        // Ends as the id of the fourth message, the one from fan3.
        long last = 0;
        for (int i = 0; i < 4; i++) {
            PushMsgBean m = new PushMsgBean();
            m.msgType = "1";
            m.byReplierUid = "me";
            m.replierUid = "fan" + i;
            last = dao.insertMessage(m);
        }
        PushMsgBean other = new PushMsgBean();
        other.msgType = "2";
        other.byReplierUid = "me";
        dao.insertMessage(other);

        assertEquals(4, dao.countUnread("me", "1"));
        dao.markRead(String.valueOf(last));
        assertEquals(3, dao.countUnread("me", "1"));
        // Newest id first gives fan3, fan2, fan1, so the first row is the one marked read.
        List<PushMsgBean> page = dao.queryMessages("me", "1", 0, 3);
        assertEquals(3, page.size());
        assertEquals("1", page.get(0).markRead);
        // Ids are strings; fan1's id as the cursor leaves only fan0.
        List<PushMsgBean> rest = dao.queryMessages("me", "1", Integer.parseInt(page.get(2)._id), 3);
        assertEquals(1, rest.size());
        assertEquals("fan0", rest.get(0).replierUid);

        // A delete under another owner matches nothing, so all 4 type-"1" rows remain.
        dao.deleteMessage("someone-else", rest.get(0)._id);
        assertEquals(4, dao.countMessages("me", "1"));
        dao.deleteMessage("me", rest.get(0)._id);
        dao.markAllRead("me", "1");
        assertEquals(0, dao.countUnread("me", "1"));
        assertEquals(1, dao.countUnread("me", "2"));
        dao.clearMessagesOfType("me", "1");
        assertEquals(0, dao.countMessages("me", "1"));
    }
}
