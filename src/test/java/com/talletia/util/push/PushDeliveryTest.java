/*
 * Initialises PushServiceProxy, binds the alias "7" of type "userid", and queues through
 * PushQueue, for that same key "7", a push whose extra.message holds the AES-encrypted,
 * base64-encoded JSON of a like. The like comes from uid 8 to uid 7 on record 3. The test then
 * pumps the main looper until PushMessageDao counts a message for the arguments "7" and "1", and
 * checks that the stored nickname is the replier's.
 */
package com.talletia.util.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talletia.http.codec.AesCipher;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PushQueue;
import stubserver.StandInServerRule;

/** A like queued by the stand-in push service reaches the app's handler and is stored. */
@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void queuedLikeIsStoredByPushMessageHandler() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PushServiceProxy.getInstance().init(app);
        // The alias "7" matches the key used in PushQueue.enqueue below and the byReplierUid of
        // the like.
        PushServiceProxy.getInstance().addAlias("7", "userid", null);
        JSONObject like = new JSONObject();
        like.put("msgType", PushMessageHandler.MSG_TYPE_PRAISE);
        like.put("replierNickName", "Amy");
        like.put("replierUid", "8");
        like.put("byReplierUid", "7");
        like.put("recordId", "3");
        JSONObject extra = new JSONObject();
        // Only the like itself is encrypted; the text beside it stays plain.
        extra.put("message", AesCipher.encryptToBase64(like.toJSONString()));
        JSONObject msg = new JSONObject();
        msg.put("text", "Amy 赞了你的动态");
        msg.put("extra", extra);
        PushQueue.enqueue("7", msg.toJSONString());

        PushMessageDao dao = PushMessageDao.getInstance(app);
        // Up to 300 rounds of idling the main looper and sleeping 30 ms, ending as soon as a
        // message is stored.
        for (int i = 0; i < 300 && dao.countMessages("7", "1") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        // Reads the first page (offset 0, up to 10) and checks the nickname carried inside the
        // encrypted like.
        assertEquals("Amy", dao.queryMessages("7", "1", 0, 10).get(0).replierNickName);
    }
}
