/*
 * Drives the phone app under Robolectric through Host to bind a TV by typing its device code,
 * while a second IM core in the same process plays the TV. The static helpers are reused by the
 * QR-image and remote-cast tests. tvAndPhoneOnline registers and logs in the TV and makes it
 * answer add-contact requests. It then launches MainActivity, waits for device registration and
 * both logins, and taps into CaptureActivity. waitFor polls by idling the main looper, and
 * hasContact scans the current core's contact list.
 */
package com.talletia.ifun.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.ifun.Host;
import com.talletia.ifun.activity.MainActivity;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.model.MacIsRegisterModelImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.StandInServerRule;

/** J11: from the phone app's start, the phone binds a remote TV by typing its device code in CaptureActivity; the TV becomes its IM contact. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostInstrumentation.class)
public class BindByCodeTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Polls up to 800 times, idling the main looper and sleeping 25 ms each round, for about 20 s.
     * It never fails by itself, so callers assert afterwards.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * An exact, case-sensitive match on the user id, over the contacts ContactTribeUtils returns.
     */
    static boolean hasContact(String id) {
        for (IYWDBContact contact : ContactTribeUtils.getContacts()) {
            if (contact.getUserId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The TV logs in to the IM and accepts a phone's bind request; the phone app starts and opens the scanner. */
    static Host tvAndPhoneOnline(final String code, String... media) throws Exception {
        ImUserRegister.callUserApi(code, "pwd", "TV", "taobao.openim.users.add");
        // A second IM core for the TV in the same process, logged in with the password just
        // registered.
        final YWIMCore tv = YWAPI.createIMCore(code, "YOUR_APP_KEY");
        tv.getLoginService().login(YWLoginParam.createLoginParam(code, "pwd"), null);
        tv.getContactService().addContactOperateNotifyListener(new IYWContactOperateNotifyListener() {
            public void onVerifyAddRequest(IYWContact contact, String reason) {
                // Accepts only requests whose reason equals "tuitui"; any other reason is
                // acknowledged with a refusal.
                tv.getContactService().ackAddContact(contact.getUserId(), "YOUR_APP_KEY", "tuitui".equals(reason), null, null);
            }
            public void onAcceptVerifyRequest(IYWContact contact) { }
            public void onSyncAddOKNotify(IYWContact contact) { }
            public void onDeleteOKNotify(IYWContact contact) { }
            public void onNotifyAddOK(IYWContact contact) { }
            public void onDenyVerifyRequest(IYWContact contact) { }
        });
        Host host = new Host().device(media);
        host.launch(MainActivity.class);
        // The scan button is tapped only after device registration is not ERROR and both IM logins
        // have succeeded.
        waitFor(() -> MacIsRegisterModelImpl.getInstance().getRegisterState() != MacIsRegisterModelImpl.MacRegisterState.ERROR
                && ImCoreHolder.getImCore().getLoginState() == YWLoginState.success
                && tv.getLoginState() == YWLoginState.success);
        host.tap("frag_projectionScreenNew_iv_scan");
        assertTrue(String.valueOf(host.top()), host.top() instanceof CaptureActivity);
        return host;
    }

    @Test
    public void typedCodeAddsTvAsContact() throws Exception {
        // The code is typed in upper case, but the contact is expected under the lower-case id the
        // TV logged in with.
        tvAndPhoneOnline("tvcode00aabb").type("code_input", "TVCODE00AABB");
        waitFor(() -> hasContact("tvcode00aabb"));
        assertTrue(hasContact("tvcode00aabb"));
    }
}
