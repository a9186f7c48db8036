package com.talletia.ifun.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.login.YWLoginState;
import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.ifun.scan.qrcode.QrCodeEncoder;
import com.talletia.util.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.StandInServerRule;

/** J11: the phone binds a remote TV by typing its device code in CaptureActivity, or by a QR image from the gallery; the TV becomes its IM contact. */
@RunWith(RobolectricTestRunner.class)
public class BindByCodeTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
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

    /** The TV logs in to the IM and accepts a phone's bind request; the phone registers and logs in. */
    private static void tvAndPhoneOnline(final String code) throws Exception {
        ImUserRegister.callUserApi(code, "pwd", "TV", "taobao.openim.users.add");
        final YWIMCore tv = YWAPI.createIMCore(code, "YOUR_APP_KEY");
        tv.getLoginService().login(YWLoginParam.createLoginParam(code, "pwd"), null);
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
    }

    @Test
    public void typedCodeAddsTvAsContact() throws Exception {
        tvAndPhoneOnline("tvcode00aabb");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ((EditText) capture.findViewById(R.id.code_input)).setText("TVCODE00AABB");
        waitFor(() -> hasContact("tvcode00aabb"));
        assertTrue(hasContact("tvcode00aabb"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryQrImageAddsTvAsContact() throws Exception {
        tvAndPhoneOnline("tvcode00ccdd");
        // The TV's QR code as NewTVMainActivity draws it, saved as a PNG in the host's media store.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tv_qr.png");
        Bitmap qr = new QrCodeEncoder(RuntimeEnvironment.getApplication(), "TUITUI|tvcode00ccdd|TV", 360).encodeAsBitmap();
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new Host().device(png.getPath());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The host's camera preview surface comes up, as the device gives it.
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        capture.findViewById(R.id.get_local_pic).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        waitFor(() -> hasContact("tvcode00ccdd"));
        assertTrue(hasContact("tvcode00ccdd"));
    }
}
