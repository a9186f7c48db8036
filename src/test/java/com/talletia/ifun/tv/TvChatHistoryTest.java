/*
 * Checks that a custom image message sent from one IM user to the TV's user appears in
 * TVChatContentActivity's history list, labelled with the message summary, and that deleting it in
 * edit mode empties the list. The phone side is a bare IM core created here, while the TV side
 * goes through ImCoreHolder and ImLoginManager. The two logins are awaited together before
 * anything is sent, and the activity is only built after the send has succeeded.
 */
package com.talletia.ifun.tv;

import static com.talletia.ifun.tv.TvJobsTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ImUserRegister;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServerRule;

/** J25: the TV's chat history lists what a phone cast to it (own class: one IM user per process). */
@RunWith(RobolectricTestRunner.class)
public class TvChatHistoryTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void tvChatHistoryListsThePhonesCasts() throws Exception {
        ImUserRegister.callUserApi("phone1", "pwd", "PHONE", "taobao.openim.users.add");
        YWIMCore phone = YWAPI.createIMCore("phone1", "YOUR_APP_KEY");
        phone.getLoginService().login(YWLoginParam.createLoginParam("phone1", "pwd"), null);
        ImCoreHolder.createCore("tv1");
        ImLoginManager.login("tv1");
        // Sending waits until both cores report a successful login; await fails the test if that
        // takes longer than its limit of about 20 seconds.
        await(() -> ImLoginManager.isLoggedIn() && phone.getLoginState() == YWLoginState.success);
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent("image:http://127.0.0.1:1/p.jpg");
        body.setSummary("p.jpg");
        YWMessage cast = YWMessageChannel.createCustomMessage(body);
        cast.setMessageAuthor(YWContactFactory.createAPPContact("phone1", "YOUR_APP_KEY"));
        // A one-element array lets the anonymous callback record success while the variable stays
        // effectively final; onError leaves it false, so a failed send shows up as a timed-out
        // await.
        final boolean[] sent = new boolean[1];
        phone.getConversationService().getConversationCreater().createConversationIfNotExist(
                YWContactFactory.createAPPContact("tv1", "YOUR_APP_KEY")).getMessageSender()
                .sendMessage(cast, 120, new com.alibaba.mobileim.channel.event.IWxCallback() {
                    public void onSuccess(Object... result) { sent[0] = true; }
                    public void onError(int code, String info) { }
                    public void onProgress(int progress) { }
                });
        await(() -> sent[0]);

        // The "userid" extra names the sender whose history the screen loads, here the phone's
        // user.
        TVChatContentActivity history = Robolectric.buildActivity(TVChatContentActivity.class,
                new Intent().putExtra("userid", "phone1")).setup().get();
        final RecyclerView list = history.findViewById(R.id.content_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.no_data_view).getVisibility());
        // the row is labelled with the file name the phone sent as the summary
        ChatAdapter.Holder row = (ChatAdapter.Holder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("p.jpg", row.text.getText().toString());
        // in edit mode OK deletes the row; the IM delete takes it out of the shared list, once
        ((ChatAdapter) list.getAdapter()).toggleEditMode();
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
