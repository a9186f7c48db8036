/*
 * Drives the account screens through Robolectric against a StandInServer that the app reaches as
 * its HTTP proxy, and checks each outcome both in UserManager's state and in what the server
 * answers back. Each test first registers its own phone number through Host.sendRegistration,
 * which signs the user in. It then opens a screen with Robolectric.buildActivity, clicks its
 * views, and polls with waitFor until the asynchronous HTTP reply has been posted to the main
 * looper. setUp and tearDown log the shared UserManager singleton out and set or clear the proxy
 * properties, so no test depends on a user or proxy left by another. login and userInfo let a test
 * confirm a change on the server side.
 */
package com.talletia.ifun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.fragment.MineFragment;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.SelectPictureDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.SmsCodes;
import stubserver.StandInServer;

/** J19 account actions against the stand-in server: logout, change password by SMS code, cancel account, profile edit and picture. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Started fresh for each test, and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        UserManager.getInstance().logout(); // a user another test class left signed in
        // Port 0 lets the system pick a free port, which is read back with getPort for the proxy
        // setting.
        server = StandInServer.start(0);
        // The JVM-wide http.proxyHost and http.proxyPort properties send plain HTTP requests
        // through the local server, which is why tearDown has to clear them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        // Logging out after each test as well as before keeps this test's user from leaking into
        // the singleton, which other test classes share.
        UserManager.getInstance().logout();
        server.stop();
        // Cleared so that later test classes don't send their requests to the port of a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * EventBus subscriber that keeps only the most recent login type posted; the AtomicReference
     * makes a value set on the posting thread visible to the test thread.
     */
    public static class LoginTypes {
        final AtomicReference<UserManager.LoginType> last = new AtomicReference<>();

        @Subscribe
        public void on(EventMessage.LoginTypeEvent event) {
            last.set(event.loginType);
        }
    }

    /**
     * Polls up to 200 times, each time running every task queued on the main looper and then
     * sleeping 25 ms, which allows about 5 seconds for a reply from a background thread to be
     * posted back. The final assertTrue checks the condition once more, so a success on the last
     * round still passes and a miss fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Reads the text of the latest toast from its custom toast_tv_content view; returns an empty
     * string when no toast was shown, so the equals checks inside waitFor never meet null.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_tv_content)).getText());
    }

    /**
     * Returns only once the registration has signed the user in; each test in this class passes a
     * different phone number.
     */
    private static void register(String phone) throws Exception {
        Host.sendRegistration(phone);
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    /** Logs in from the login screen; false once the server refused the password. */
    private static boolean login(String phone, String password) throws Exception {
        // Reset so that a toast left by an earlier screen can't satisfy the wait below straight
        // away.
        ShadowToast.reset();
        LoginNewActivity screen = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_new_phone_et)).setText(phone);
        ((EditText) screen.findViewById(R.id.login_new_password_et)).setText(password);
        screen.findViewById(R.id.login_new_login_tv).performClick();
        // Stops at whichever comes first, a signed-in user or the toast the login screen shows
        // when the password is refused.
        waitFor(() -> UserManager.getInstance().isLoggedIn() || toast().equals("用户名或密码错误"));
        return UserManager.getInstance().isLoggedIn();
    }

    /** The signed-in user's info as the server answers it. */
    public static PersonalInfoBean userInfo() throws Exception {
        // Asks the server directly through HttpFacade for the current uid's info, bypassing every
        // screen, so a test sees what the server stored rather than the app's cached UserInfo.
        HttpGetUserInfo request = new HttpGetUserInfo();
        request.setData(UserManager.getInstance().getUserInfo().uid);
        AtomicReference<PersonalInfoBean> info = new AtomicReference<>();
        HttpFacade.postAsync(request, new HttpCallback<PersonalInfoBean>() {
            @Override
            public void onSuccess(PersonalInfoBean result) {
                info.set(result);
            }

            // A failure leaves info null, so the waitFor below times out and fails the test
            // instead of this method returning null.
            @Override
            public void onFailure(int code, IOException e, String message) {
            }
        });
        waitFor(() -> info.get() != null);
        return info.get();
    }

    @Test
    public void logoutFromSettingsClearsTheUserAndTellsTheScreens() throws Exception {
        register("13900000101");
        LoginTypes events = new LoginTypes();
        // Registered only after sign-in, so the last event it holds comes from the logout;
        // unregistered in finally so that a failed assertion doesn't leave it on the default bus.
        EventBus.getDefault().register(events);
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.setting_logout_tv).performClick();
            waitFor(() -> !UserManager.getInstance().isLoggedIn());
            // Logout must post VISITOR as the last login type and must finish the settings screen.
            assertEquals(UserManager.LoginType.VISITOR, events.last.get());
            assertTrue(settings.isFinishing());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void logoutLeavesNoCountOfTheAccountOnTheMineTab() throws Exception {
        register("13900000107");
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        // Waits until the Mine tab shows the registered user's name, so its own user-info reply
        // has arrived before the fans count is set below.
        waitFor(() -> ((TextView) mine.getView().findViewById(R.id.frag_mine_tv_name)).getText().toString().startsWith("用户"));
        TextView fans = mine.getView().findViewById(R.id.frag_mine_tv_fans_count);
        fans.setText("3"); // as the account's info shows its fans
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_logout_tv).performClick();
        // The logout, made from a separate settings screen, must reset the count on the
        // still-attached Mine tab to 0.
        waitFor(() -> "0".equals(fans.getText().toString()));
    }

    /** The Mine tab is closed before the user info it asked for arrives: the late answer is shown, not a crash. */
    @Test
    public void mineTabClosedBeforeItsInfoArrivesStillTakesIt() throws Exception {
        register("13900000108");
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        TextView id = mine.getView().findViewById(R.id.frag_mine_id);
        // Cleared so that only a later write can satisfy the wait; the fragment is then removed
        // before its requested info can arrive.
        id.setText("");
        main.getSupportFragmentManager().beginTransaction().remove(mine).commitNow();
        // The view object outlives the removed fragment, and the wait passes only if the late
        // reply still writes the ID into it.
        waitFor(() -> id.getText().toString().startsWith("ID:"));
    }

    @Test
    public void passwordChangedWithTheTextedCodeIsTheOneThatLogsIn() throws Exception {
        String phone = "13900000102";
        register(phone);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView getCode = screen.findViewById(R.id.activity_find_password_get_code_tv);
        getCode.performClick();
        // A successful code request starts a countdown on the button, beginning at 60s, and the
        // button stays disabled while the countdown runs.
        waitFor(() -> "60s".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());
        ((EditText) screen.findViewById(R.id.activity_find_password_code_edit)).setText(SmsCodes.lastCode(phone));
        // Typing the texted code is enough to make the screen verify it and show the success
        // toast, with no button press.
        waitFor(() -> toast().equals("验证成功"));
        ((EditText) screen.findViewById(R.id.activity_find_password_password_edit)).setText("new456");
        screen.findViewById(R.id.activity_find_password_finish_tv).performClick();
        waitFor(screen::isFinishing);
        // Logged out so that each login below goes through the login screen and the server's
        // password check.
        UserManager.getInstance().logout();
        assertFalse(login(phone, "abc123"));
        assertTrue(login(phone, "new456"));
    }

    @Test
    public void wrongCodeKeepsThePasswordAndCodeCanBeAskedAgainAfterAMinute() throws Exception {
        String phone = "13900000103";
        register(phone);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView getCode = screen.findViewById(R.id.activity_find_password_get_code_tv);
        getCode.performClick();
        waitFor(() -> SmsCodes.lastCode(phone) != null);
        EditText code = screen.findViewById(R.id.activity_find_password_code_edit);
        // Picks a code that surely differs from the texted one: 0000, or 1111 when the texted code
        // was 0000.
        code.setText(SmsCodes.lastCode(phone).equals("0000") ? "1111" : "0000");
        waitFor(() -> toast().equals("验证码错误"));
        // A wrong code empties the code field.
        assertEquals("", code.getText().toString());
        ((EditText) screen.findViewById(R.id.activity_find_password_password_edit)).setText("new456");
        screen.findViewById(R.id.activity_find_password_finish_tv).performClick();
        // Finishing with no verified code is refused with its own toast, so the password is left
        // unchanged.
        waitFor(() -> toast().equals("验证码不正确"));
        // Moves the main looper's clock 61 seconds, past the 60-second countdown, after which the
        // button shows its initial label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取", getCode.getText().toString());
        UserManager.getInstance().logout();
        // The account must still log in with its old password, abc123.
        assertTrue(login(phone, "abc123"));
    }

    @Test
    public void cancelledAccountIsLoggedOutAndCanNoLongerLogIn() throws Exception {
        String phone = "13900000104";
        register(phone);
        CancelAccountActivity screen = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        screen.findViewById(R.id.confirm).performClick();
        // Confirming cancels the account and signs the user out; the server must then refuse the
        // old password.
        waitFor(() -> !UserManager.getInstance().isLoggedIn());
        assertFalse(login(phone, "abc123"));
    }

    @Test
    public void editedProfileIsSavedAndServedBack() throws Exception {
        register("13900000105");
        ModifyPersionInfoActivity screen = Robolectric.buildActivity(ModifyPersionInfoActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.modify_info_name_et);
        // Waits until the server's info has filled the form, so that the later fill can't
        // overwrite the edits made below.
        waitFor(() -> name.getText().toString().startsWith("用户"));
        name.setText("小红");
        ((EditText) screen.findViewById(R.id.modify_info_gender_et)).setText("1");
        ((EditText) screen.findViewById(R.id.modify_info_birthday_et)).setText("1990-01-02");
        screen.findViewById(R.id.modify_info_save_tv).performClick();
        waitFor(screen::isFinishing);
        // Checked first in the local UserManager copy and then by asking the server again through
        // userInfo.
        assertEquals("小红", UserManager.getInstance().getUserInfo().nickname);
        PersonalInfoBean info = userInfo();
        assertEquals("小红", info.nickName);
        assertEquals("1", info.gender);
        assertEquals("1990-01-02", info.birthday);
    }

    /** The album's pick and the crop are answered here as the system would: the crop writes the dialog's EXTRA_OUTPUT. */
    @Test
    public void pictureFromTheAlbumIsCroppedUploadedSavedAndShownOnTheMineTab() throws Exception {
        register("13900000106");
        ModifyPersionInfoActivity screen = Robolectric.buildActivity(ModifyPersionInfoActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.modify_info_name_et);
        waitFor(() -> name.getText().toString().startsWith("用户"));
        View head = screen.findViewById(R.id.modify_info_head_iv);
        // Tapping the head picture opens SelectPictureDialog, and its photo option asks for a
        // permission before anything else.
        head.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_picture_tv_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Robolectric records permission requests but never answers them, so the grant is
        // delivered by hand with the recorded request code.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectPictureDialog.REQUEST_CODE_START_SYSTEM_PICTURE, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Answering the gallery pick with a media URI makes the screen start a crop activity on
        // that same URI.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // Writes the crop result the way the crop app would: a 250×250 JPEG saved at the file path
        // of the Uri in EXTRA_OUTPUT.
        try (OutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the screen has to take the picture from its own
        // output file.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The uploaded picture's URL is kept as a tag on the head view; the wait holds until the
        // tag has the server's users path.
        waitFor(() -> String.valueOf(head.getTag(R.string.default_imageloader_url)).contains("Android/Users/"));
        String url = (String) head.getTag(R.string.default_imageloader_url);
        // The URL must sit under this user's uid folder.
        assertTrue(url, url.contains("Android/Users/" + UserManager.getInstance().getUserInfo().uid + "/"));
        screen.findViewById(R.id.modify_info_save_tv).performClick();
        waitFor(screen::isFinishing);
        // After saving, the same URL must appear both in the local user info and in the server's
        // headUrl.
        assertEquals(url, UserManager.getInstance().getUserInfo().avatarUrl);
        assertEquals(url, userInfo().headUrl);
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        // A newly built Mine tab must load that same URL into its head image.
        waitFor(() -> url.equals(mine.getView().findViewById(R.id.frag_mine_iv_headimg).getTag(R.string.default_imageloader_url)));
    }
}
