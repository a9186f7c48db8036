/*
 * Opens the app's remaining screens under Robolectric while a StandInServerRule is active, and
 * checks that each one reaches its expected state. The feedback test submits text and polls until
 * the screen closes. The other test only builds each activity and inspects the views or the
 * finishing state that setup leaves.
 */
package com.talletia.ifun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.talletia.ifun.R;
import com.talletia.ifun.WBShareActivity;
import com.talletia.ifun.activity.module_miracast.LocalMediaChildImageActivity;
import com.talletia.ifun.activity.module_miracast.LocalMediaChildVideoActivity;
import com.talletia.ifun.scan.ScanActivity;
import com.talletia.ifun.wxapi.WXEntryActivity;
import com.talletia.imagepicker.activity.BucketsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StandInServerRule;

/** J28: the other screens kept in the code open by intent and do what they set out to do. */
@RunWith(RobolectricTestRunner.class)
public class KeptScreensTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void feedbackGoesToTheServerThroughTheSetting() throws Exception {
        SuggestionFeedbackActivity screen = Robolectric.buildActivity(SuggestionFeedbackActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.progressBar).isShown()); // no spinner before a submit
        ((EditText) screen.findViewById(R.id.suggestion)).setText("投屏很好用");
        screen.findViewById(R.id.button).performClick();
        // Polls up to 400 times, moving the main looper's clock 50 ms and sleeping 50 ms each
        // round, about 20 seconds at most, so that a network reply has time to be posted back.
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked after the loop rather than inside it, so a timeout shows up as a missing toast
        // or a screen that hasn't finished.
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherKeptScreensOpen() {
        android.view.ViewGroup page = Robolectric.buildActivity(AboutUsActivity.class).setup().get().findViewById(R.id.ll);
        // The WebView is the last child of the ll layout; Robolectric's shadow records the URL it
        // was asked to load instead of rendering the page.
        WebView about = (WebView) page.getChildAt(page.getChildCount() - 1);
        assertEquals("file:///android_asset/aboutus.htm", shadowOf(about).getLastLoadedUrl());

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The path field comes pre-filled with a sample picture path.
        assertTrue(((EditText) login.findViewById(R.id.act_login_edt_path)).getText().toString().endsWith("/压缩图片/3.jpg"));

        // These screens are only built, then checked to have a content view and not to have
        // finished at once.
        for (Class<? extends Activity> c : new Class[]{SetActivity.class, TestActivity.class, ScanActivity.class, BucketsActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertNotNull(c.getSimpleName(), a.getWindow().getDecorView().findViewById(android.R.id.content));
            assertTrue(c.getSimpleName(), !a.isFinishing());
        }
        // the older local-media screens, opened without a media folder, show their empty view
        for (Class<? extends Activity> c : new Class[]{LocalMediaChildImageActivity.class, LocalMediaChildVideoActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertEquals(c.getSimpleName(), View.VISIBLE, a.findViewById(R.id.base_local_media_child_empty_layout).getVisibility());
        }
        // the share and sign-in callback screens hand over to the share service's stand-in and close
        for (Class<? extends Activity> c : new Class[]{WXEntryActivity.class, WBShareActivity.class}) {
            // Each one, built with an empty Intent, must finish itself during setup.
            assertTrue(c.getSimpleName(), Robolectric.buildActivity(c, new Intent()).setup().get().isFinishing());
        }
    }
}
