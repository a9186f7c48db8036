package com.talletia.ifun.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.TvWelcomeActivity;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.ifun.view.PrivateProtocolDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        for (int i = 0; i < 200 && !(dialog instanceof PrivateProtocolDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            dialog = ShadowDialog.getLatestDialog();
        }
        dialog.findViewById(R.id.agree).performClick();

        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TVMainActivity.class.getName(), home.getComponent().getClassName());
        Intent service = shadowOf(welcome).getNextStartedService();
        assertEquals(OpenIMService.class.getName(), service.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
