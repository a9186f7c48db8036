package com.talletia.ifun.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TvExploreTest {
    @Test
    public void explore() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.talletia.ifun").versionName = "4.2.2";
        PreferenceStore.getInstance().putValue("userid", "tvcodeabcdef");
        Robolectric.buildService(OpenIMService.class).create();
        ActivityController<TVMainActivity> c = Robolectric.buildActivity(TVMainActivity.class).setup();
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextView code = c.get().findViewById(R.id.device_id);
        System.out.println("DEVICE CODE TEXT: " + code.getText());
        System.out.println("IM flag: " + PreferenceStore.getInstance().getValue("registerSuccessFlag", false) + " reg " + PreferenceStore.getInstance().getValue("isTVRegistered", false));
        c.get().findViewById(R.id.main_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.main_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.main_remote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final com.alibaba.mobileim.YWIMCore phone = com.alibaba.mobileim.YWAPI.createIMCore("phone1", "YOUR_APP_KEY");
        phone.getLoginService().login(com.alibaba.mobileim.YWLoginParam.createLoginParam("phone1", "x"), null);
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("PHONE STATE " + phone.getLoginState());
        com.alibaba.mobileim.conversation.YWCustomMessageBody body = new com.alibaba.mobileim.conversation.YWCustomMessageBody();
        body.setContent("video:http://127.0.0.1/clip.mp4");
        body.setSummary("clip.mp4");
        com.alibaba.mobileim.conversation.YWMessage m = com.alibaba.mobileim.conversation.YWMessageChannel.createCustomMessage(body);
        m.setMessageAuthor(com.alibaba.mobileim.contact.YWContactFactory.createAPPContact("phone1", "YOUR_APP_KEY"));
        phone.getConversationService().getConversationCreater().createConversationIfNotExist(com.alibaba.mobileim.contact.YWContactFactory.createAPPContact("tvcodeabcdef", "YOUR_APP_KEY")).getMessageSender().sendMessage(m, 120, null);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().contains("AvMessage")) { System.out.println("OTHER " + next); next = null; } }
        System.out.println("OVERLAY " + next);
        server.stop();
    }
}
