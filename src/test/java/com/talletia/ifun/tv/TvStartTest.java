/*
 * Covers the TV's first start. The welcome screen's consent dialog must lead to the TV home and
 * the IM service, and the IM user's nickname must be set to the renderer's show name. Storage read
 * and write permissions are granted before each test.
 */
package com.talletia.ifun.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.TvWelcomeActivity;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.SelfContact;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.util.CommonUtils;
import com.talletia.ifun.view.PrivateProtocolDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import stubserver.StandInServerRule;

/** J22: the TV launcher asks for consent, then opens the TV home and starts the IM service. */
@RunWith(RobolectricTestRunner.class)
public class TvStartTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void consentOpensTvHomeAndStartsIm() throws Exception {
        TvWelcomeActivity welcome = Robolectric.buildActivity(TvWelcomeActivity.class).setup().get();
        Dialog dialog = null;
        // Polls up to 200 times at 25 ms, about 5 seconds, until the latest dialog is the consent
        // dialog; its agree button is then clicked.
        for (int i = 0; i < 200 && !(dialog instanceof PrivateProtocolDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            dialog = ShadowDialog.getLatestDialog();
        }
        dialog.findViewById(R.id.agree).performClick();

        // Agreeing must start TVMainActivity, then OpenIMService, and finish the welcome screen;
        // getNextStartedActivity and getNextStartedService read the started intents in order.
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TVMainActivity.class.getName(), home.getComponent().getClassName());
        Intent service = shadowOf(welcome).getNextStartedService();
        assertEquals(OpenIMService.class.getName(), service.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** J22: on a first start (the TV's OpenIMService and the phone's MainActivity both call loginOrRegister) the IM user gets the renderer's name as nick. */
    @Test
    @SuppressWarnings("unchecked")
    public void firstStartGivesTheImUserTheRenderersName() throws Exception {
        // Starts login or registration for this device's IM user, then polls up to 400 times at 25
        // ms until the fetched nick equals SelfContact's show name.
        OpenIMService.loginOrRegister();
        final String[] nick = new String[1];
        for (int i = 0; i < 400 && !SelfContact.getInstance().getShowName().equals(nick[0]); i++) {
            // A profile fetch is issued only on every 20th round (i = 19, 39, ...) and only once
            // logged in, so there is roughly one request per 500 ms of sleeping while the nick is
            // awaited.
            if (i % 20 == 19 && ImLoginManager.isLoggedIn()) {
                ImCoreHolder.getImCore().getContactService().fetchUserProfiles(Collections.singletonList(CommonUtils.getImId()), new IWxCallback() {
                    // The first result is the profile list for the single requested id, and its
                    // first entry's nick feeds the loop condition.
                    public void onSuccess(Object... result) { nick[0] = ((List<YWProfileInfo>) result[0]).get(0).nick; }
                    public void onError(int code, String info) { }
                    public void onProgress(int progress) { }
                });
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(SelfContact.getInstance().getShowName(), nick[0]);
    }
}
