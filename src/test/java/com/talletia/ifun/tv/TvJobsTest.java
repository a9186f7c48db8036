/*
 * Exercises the TV app's own screens: switching tabs on the TV home, the QR pairing home, clearing
 * the cache and the new-version badge on the settings screen, and renaming the renderer. It also
 * holds await, the polling helper the other TV tests import. Between checks, await drives the
 * Robolectric main looper so that posted work and callbacks can run.
 */
package com.talletia.ifun.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.RealTabHost;
import com.talletia.ifun.activity.DmrSetActivity;
import com.talletia.ifun.im.SelfContact;
import com.talletia.util.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StandInServerRule;

/** J26, J27 and the TV home's tabs: the TV's settings screens and its QR pairing home. */
@RunWith(RobolectricTestRunner.class)
public class TvJobsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Polls up to 400 times, idling the main looper and sleeping 50 ms each round, which gives a
     * condition about 20 seconds plus idle time. The final assertTrue fails the test if the
     * condition never became true; a condition that is already true returns at once after one more
     * check.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
    public void tappingATabLabelSwitchesTheTvHomesTab() {
        TVMainActivity home = Robolectric.buildActivity(TVMainActivity.class).setup().get();
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        // Clicking the history label must switch to the tab at index 1, whose fragment is
        // registered under that label's text as its tag.
        home.findViewById(R.id.main_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("投屏历史") instanceof HistoryFragment);
    }

    @Test
    public void qrHomeShowsDeviceIdAndQrCode() {
        NewTVMainActivity home = Robolectric.buildActivity(NewTVMainActivity.class).setup().get();
        // The device id label must end with the IM id, and the QR code image must have a drawable
        // once setup finishes.
        String id = CommonUtils.getImId();
        assertFalse(id.isEmpty());
        assertTrue(((TextView) home.findViewById(R.id.device_id)).getText().toString().endsWith(id));
        assertNotNull(((ImageView) home.findViewById(R.id.QRcode)).getDrawable());
    }

    @Test
    public void settingsClearCache() throws Exception {
        TVSetActivity settings = Robolectric.buildActivity(TVSetActivity.class).setup().get();
        File cached = new File(settings.appCacheDir, "img.jpg");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        // A second activity is built after the file exists, so the size is read during its setup;
        // 4096 bytes shows as "4.00KB", that is divided by 1024.
        settings = Robolectric.buildActivity(TVSetActivity.class).setup().get();
        assertEquals("4.00KB", ((TextView) settings.findViewById(R.id.cache)).getText().toString());
        // Clearing is triggered the way a TV remote would: the button must take focus, an ENTER
        // key-up is dispatched, and then the confirm dialog is accepted.
        assertTrue(settings.findViewById(R.id.clear_cache).requestFocus());
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(cached.exists());
    }

    /** J26: 新版本 shows only once an update check finds a newer version. */
    @Test
    public void settingsShowNoNewVersionBeforeACheck() {
        TVSetActivity settings = Robolectric.buildActivity(TVSetActivity.class).setup().get();
        // With no update check having run, the new_ver badge stays GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.new_ver).getVisibility());
    }

    @Test
    public void rendererNameIsSavedWhereItIsRead() {
        // never destroyed: its onDestroy ends the process
        DmrSetActivity dmr = Robolectric.buildActivity(DmrSetActivity.class).setup().get();
        // Clicking the shown name opens a rename dialog; confirming must update both SelfContact's
        // show name and the label on this screen.
        dmr.findViewById(R.id.show_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.new_name)).setText("Living room");
        rename.findViewById(R.id.confirm).performClick();
        assertEquals("Living room", SelfContact.getInstance().getShowName());
        assertEquals("Living room", ((TextView) dmr.findViewById(R.id.show_name)).getText().toString());
    }
}
