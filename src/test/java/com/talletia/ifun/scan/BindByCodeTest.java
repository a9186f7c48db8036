package com.talletia.ifun.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.util.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StandInServerRule;

/** J11: the phone binds a remote TV by typing its device code in CaptureActivity; the TV becomes its IM contact. */
@RunWith(RobolectricTestRunner.class)
public class BindByCodeTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static boolean hasContact(String id) {
        for (IYWDBContact contact : ContactTribeUtils.getContacts()) {
            if (contact.getUserId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void typedCodeAddsTvAsContact() throws Exception {
        ImUserRegister.callUserApi("tvcode00aabb", "pwd", "TV", "taobao.openim.users.add");
        final YWIMCore tv = YWAPI.createIMCore("tvcode00aabb", "YOUR_APP_KEY");
        tv.getLoginService().login(YWLoginParam.createLoginParam("tvcode00aabb", "pwd"), null);
        tv.getContactService().addContactOperateNotifyListener(new IYWContactOperateNotifyListener() {
            public void onVerifyAddRequest(IYWContact contact, String reason) {
                tv.getContactService().ackAddContact(contact.getUserId(), "YOUR_APP_KEY", "tuitui".equals(reason), null, null);
            }
            public void onAcceptVerifyRequest(IYWContact contact) { }
            public void onSyncAddOKNotify(IYWContact contact) { }
            public void onDeleteOKNotify(IYWContact contact) { }
            public void onNotifyAddOK(IYWContact contact) { }
            public void onDenyVerifyRequest(IYWContact contact) { }
        });
        MacIsRegisterModelImpl.getInstance().checkMacRegister(new MacIsRegisterModelImpl.MacRegisterCallback() {
            public void onResult(String mac, boolean registered) { }
            public void onError() { }
        });
        ImUserRegister.register(CommonUtils.getImId());
        waitFor(() -> MacIsRegisterModelImpl.getInstance().getRegisterState() != MacIsRegisterModelImpl.MacRegisterState.ERROR
                && ImCoreHolder.getImCore().getLoginState() == YWLoginState.success
                && tv.getLoginState() == YWLoginState.success);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ((EditText) capture.findViewById(R.id.code_input)).setText("TVCODE00AABB");
        waitFor(() -> hasContact("tvcode00aabb"));
        assertTrue(hasContact("tvcode00aabb"));
    }
}
