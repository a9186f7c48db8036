/*
 * Drives the phone side of casting to a TV over IM and of managing IM contacts and groups, with a
 * second IM core acting as the TV. bindPhoneToTv is the shared setup. It signs a user in if needed
 * and registers and logs in the TV core. It makes the TV answer add requests and record every
 * pushed message's content in tvReceived, then logs in the phone's core and adds the TV as a
 * contact. The tests then cast a photo and read back the TV's state, log out and back in from the
 * device chooser, and rename, group and delete the TV contact through the app's screens.
 */
package com.talletia.ifun.tv;

import static com.talletia.ifun.tv.TvJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.device.PlayerManager;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.ContactsManagerActivity;
import com.talletia.ifun.activity.CreateTribleActivity;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HTTPReportRemoteSending;
import com.talletia.ifun.fragment.RemoteFragment;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StandInServerRule;

/** J12, J13: the phone casts to its bound TV over IM, and manages its IM contacts and groups. */
@RunWith(RobolectricTestRunner.class)
public class TvImJobsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Filled by the TV core's P2P push listener with each received message body's content, in
     * arrival order; the cast test reads it to see what reached the TV.
     */
    private final List<String> tvReceived = new ArrayList<>();

    /**
     * Builds a custom message authored by tv1, with the transparent flag set to 1, for the TV core
     * to send back to the phone.
     */
    private static YWMessage custom(String content) {
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent(content);
        body.setTransparentFlag(1);
        YWMessage message = YWMessageChannel.createCustomMessage(body);
        message.setMessageAuthor(YWContactFactory.createAPPContact("tv1", "YOUR_APP_KEY"));
        return message;
    }

    /**
     * Scans the contacts ContactTribeUtils currently holds, matching user ids exactly; it is used
     * as an await condition, so it is re-evaluated on every poll.
     */
    private static boolean hasContact(String id) {
        for (IYWDBContact contact : ContactTribeUtils.getContacts()) {
            if (contact.getUserId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** A TV core "tv1" accepting the app's "tuitui" requests; the app's current IM core is the phone's, bound to it. */
    private YWIMCore bindPhoneToTv() throws Exception {
        // Tests that signed in through Host.sendRegistration first keep that user; otherwise a
        // phone-type user with uid "1" is set directly.
        if (!UserManager.getInstance().isLoggedIn()) {
            UserInfoEntity me = new UserInfoEntity(UserManager.LoginType.PHONE, "t", "phone1");
            me.uid = "1";
            UserManager.getInstance().setUserInfo(me);
        }
        ImUserRegister.callUserApi("tv1", "pwd", "TV", "taobao.openim.users.add");
        final YWIMCore tv = YWAPI.createIMCore("tv1", "YOUR_APP_KEY");
        tv.getLoginService().login(YWLoginParam.createLoginParam("tv1", "pwd"), null);
        tv.getContactService().addContactOperateNotifyListener(new IYWContactOperateNotifyListener() {
            // Each add request to the TV is answered here, passing true only when the request's
            // reason is exactly "tuitui"; a null reason compares false.
            public void onVerifyAddRequest(IYWContact contact, String reason) {
                tv.getContactService().ackAddContact(contact.getUserId(), "YOUR_APP_KEY", "tuitui".equals(reason), null, null);
            }
            public void onAcceptVerifyRequest(IYWContact contact) { }
            public void onSyncAddOKNotify(IYWContact contact) { }
            public void onDeleteOKNotify(IYWContact contact) { }
            public void onNotifyAddOK(IYWContact contact) { }
            public void onDenyVerifyRequest(IYWContact contact) { }
        });
        // Every message pushed to the TV in a one-to-one conversation has its body content
        // appended to tvReceived.
        tv.getConversationService().addP2PPushListener((contact, messages) -> {
            for (YWMessage m : messages) {
                tvReceived.add(m.getMessageBody().getContent());
            }
        });
        // The phone's core goes through ImCoreHolder and ImLoginManager, so it becomes the app's
        // current IM core, the one ContactTribeUtils and the screens under test work with.
        ImCoreHolder.createCore("phone1");
        ImLoginManager.login("phone1");
        // The contact is only requested once both the phone and the TV report a successful login.
        await(() -> ImLoginManager.isLoggedIn() && tv.getLoginState() == YWLoginState.success);
        ContactTribeUtils.addContact("tv1", null);
        // Returns only after tv1 appears in the phone's contacts, so callers can rely on the
        // binding being in place.
        await(() -> hasContact("tv1"));
        return tv;
    }

    @Test
    public void remoteFragmentCastsPhotoThroughObjectStoreAndShowsTvState() throws Exception {
        // the object store's upload key comes from the server for a signed-in user
        Host.sendRegistration("13800000001");
        // Registration completes asynchronously; waiting for it keeps bindPhoneToTv from setting
        // its own user.
        await(() -> UserManager.getInstance().isLoggedIn());
        YWIMCore tv = bindPhoneToTv();
        ChooseDMRActivity choose = Robolectric.buildActivity(ChooseDMRActivity.class).setup().get();
        RemoteFragment remote = null;
        // The last RemoteFragment among the chooser's fragments is used; its list must hold
        // exactly one entry, the bound TV.
        for (Fragment f : choose.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemoteFragment) {
                remote = (RemoteFragment) f;
            }
        }
        final ListView list = remote.getView().findViewById(R.id.listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking the first entry selects that TV, after which PlayerManager's player must report
        // tv1 as its device address.
        list.performItemClick(null, 0, 0);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        assertEquals("tv1", player.getDeviceAddress());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        // Writes a 3000-byte file into the cache and maps its URL to that path in the media
        // server's image map, so playMedia can resolve the URL to the local file.
        java.nio.file.Files.write(photo.toPath(), new byte[3000]);
        MediaServerManager.getInstance().getImagePathMap().put("http://127.0.0.1:1/p.jpg", photo.getPath());
        player.playMedia("http://127.0.0.1:1/p.jpg", "", new AvInfo("image-item-"), null, null);
        // The cast must reach the TV as a custom message whose content is "image:" followed by an
        // http URL.
        await(() -> !tvReceived.isEmpty());
        String cast = tvReceived.get(0);
        assertTrue(cast, cast.startsWith("image:http"));
        // Dropping the 6-character "image:" prefix leaves the URL; downloading it and counting
        // 3000 bytes shows the whole photo was uploaded and can be fetched there.
        try (InputStream in = new URL(cast.substring("image:".length())).openStream()) {
            assertEquals(3000, in.readAllBytes().length);
        }
        // a photo the phone's media server has not mapped is reported as failed
        final boolean[] failed = new boolean[1];
        // A URL with no entry in the image map must end in the transfer callback's onError; the
        // callback's other methods are left as no-ops.
        player.playMedia("http://127.0.0.1:1/gone.jpg", "", new AvInfo("image-item-"), null, new NoOpTransferCallback() {
            @Override
            public void onError(PushParams task, ActionInvocation invocation, UpnpResponse operation, Exception ex, String message) {
                failed[0] = true;
            }
        });
        await(() -> failed[0]);

        // The TV sends a custom message back carrying a transportInfo of PLAYING; the test passes
        // once RemoteMediaPlayer's static transportInfo on the phone holds state PLAYING.
        tv.getConversationService().getConversationCreater().createConversationIfNotExist(
                YWContactFactory.createAPPContact("phone1", "YOUR_APP_KEY")).getMessageSender()
                .sendMessage(custom("{\"customType\":33336,\"transportInfo\":\"PLAYING\"}"), 120, null);
        await(() -> RemoteMediaPlayer.transportInfo != null
                && RemoteMediaPlayer.transportInfo.getCurrentTransportState() == TransportState.PLAYING);
    }

    /** J12: on a device the server knows, with nobody logged in, the TV is listed right after logging in from the chooser. */
    @Test
    public void loginFromChooserListsTheBoundTv() throws Exception {
        // Signing in and binding come first; logging out afterwards leaves the chooser with nobody
        // signed in.
        Host.sendRegistration("13800000003");
        await(() -> UserManager.getInstance().isLoggedIn());
        bindPhoneToTv();
        UserManager.getInstance().logout();
        // Index 0 records that the remote-sending report succeeded and index 1 that the MAC check
        // found this device registered; each is awaited before the next step.
        final boolean[] reported = new boolean[2];
        HttpFacade.postAsync(new HTTPReportRemoteSending(), new HttpCallback<BaseHttpResultBean>() {
            public void onSuccess(BaseHttpResultBean result) { reported[0] = true; }
            public void onFailure(int code, java.io.IOException e, String message) { }
        });
        await(() -> reported[0]);
        MacIsRegisterModelImpl.getInstance().checkMacRegister(new MacIsRegisterModelImpl.MacRegisterCallback() {
            public void onResult(String mac, boolean registered) { reported[1] = registered; }
            public void onError() { }
        });
        await(() -> reported[1]);
        ChooseDMRActivity choose = Robolectric.buildActivity(ChooseDMRActivity.class).setup().get();
        View page = null;
        for (Fragment f : choose.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemoteFragment) {
                page = f.getView();
            }
        }
        final ListView list = page.findViewById(R.id.listview);
        // The page must first show remote_login_tv; after another registration signs a user in,
        // the list must become visible with at least one TV.
        await(page.findViewById(R.id.remote_login_tv)::isShown);
        Host.sendRegistration("13800000004");
        await(() -> list.isShown() && list.getAdapter().getCount() > 0);
    }

    /**
     * Returns the first attached child whose tag under the contacts_item key is present and not
     * -1, or null when there is none; children without that tag, or tagged -1, are skipped.
     */
    private static View contactRow(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object child = list.getChildAt(i).getTag(R.layout.contacts_item);
            if (child != null && (Integer) child != -1) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void contactsAreRemarkedGroupedAndDeleted() throws Exception {
        bindPhoneToTv();
        ContactsManagerActivity manager = Robolectric.buildActivity(ContactsManagerActivity.class).setup().get();
        final ExpandableListView list = manager.findViewById(R.id.list);
        // The contacts list fills asynchronously, so the test waits for a contact row before
        // clicking its nickname.
        await(() -> contactRow(list) != null);
        contactRow(list).findViewById(R.id.nick_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Bedroom");
        // Confirming the rename dialog must make ContactTribeUtils report "Bedroom" as tv1's
        // display name.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("Bedroom", ContactTribeUtils.getDisplayName("tv1"));

        CreateTribleActivity create = Robolectric.buildActivity(CreateTribleActivity.class).setup().get();
        // Idling the main looper lets the group screen finish posting its list before the first
        // row is chosen.
        shadowOf(create.getMainLooper()).idle();
        ((ListView) create.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.iv_choose).performClick();
        // Confirming with one contact chosen must create a group, seen once getTribes() is
        // non-empty.
        create.findViewById(R.id.confirm).performClick();
        await(() -> !ContactTribeUtils.getTribes().isEmpty());

        // The row is looked up again from the list's current children rather than reusing the
        // earlier view.
        View row = contactRow(list);
        // The long click goes straight to the list's listener with the row's own position; the
        // popup it opens is checked for its label text, and clicking its content view deletes the
        // contact.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("删除联系人", ((TextView) popup.findViewById(R.id.text)).getText().toString());
        popup.performClick();
        // Deletion is asynchronous; the test ends once tv1 is gone from the contacts.
        await(() -> !hasContact("tv1"));
    }
}
