package com.talletia.ifun.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.manager.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StandInServerRule;

/** Two IM users through the app's IM helpers and the IM stand-in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImRoundTripTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void phoneAddsTvAndTheTvsStateMessageReachesThePhonesRemotePlayer() throws Exception {
        UserInfoEntity me = new UserInfoEntity(UserManager.LoginType.PHONE, "t", "phone1");
        me.uid = "1";
        UserManager.getInstance().setUserInfo(me);

        ImCoreHolder.createCore("tv1");
        ImLoginManager.login("tv1");
        await(ImLoginManager::isLoggedIn);
        ImCoreHolder.createCore("phone1");
        ImLoginManager.login("phone1");
        await(ImLoginManager::isLoggedIn);

        // the TV accepts a request whose reason is "tuitui"; one process here, so the acting side's core is made current
        ContactTribeUtils.addContact("tv1", null);
        ImCoreHolder.createCore("tv1");
        await(() -> ContactTribeUtils.findContactOrTribe("phone1") != null);
        ImCoreHolder.createCore("phone1");
        await(() -> ContactTribeUtils.findContactOrTribe("tv1") != null);
        ContactTribeUtils.openChat(ContactTribeUtils.findContactOrTribe("tv1"));

        // the TV reports its state; the phone's P2P push listener hands it to ImMessages
        ImCoreHolder.createCore("tv1");
        ImMessageHelper.sendCustomMessage(ContactTribeUtils.findContactOrTribe("phone1"),
                "{\"customType\":33336,\"transportInfo\":\"PLAYING\"}", null, null);
        await(() -> RemoteMediaPlayer.transportInfo != null
                && RemoteMediaPlayer.transportInfo.getCurrentTransportState() == TransportState.PLAYING);
    }
}
