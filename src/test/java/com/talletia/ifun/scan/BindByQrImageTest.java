package com.talletia.ifun.scan;

import static com.talletia.ifun.scan.BindByCodeTest.hasContact;
import static com.talletia.ifun.scan.BindByCodeTest.tvAndPhoneOnline;
import static com.talletia.ifun.scan.BindByCodeTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.scan.qrcode.QrCodeEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StandInServerRule;

/** J11: the phone binds a remote TV by its QR code picked from the gallery in CaptureActivity (a JVM of its own: the app's singletons). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostInstrumentation.class)
public class BindByQrImageTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryQrImageAddsTvAsContact() throws Exception {
        // The TV's QR code as NewTVMainActivity draws it, saved as a PNG in the host's media store.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tv_qr.png");
        Bitmap qr = new QrCodeEncoder(RuntimeEnvironment.getApplication(), "TUITUI|tvcode00ccdd|TV", 360).encodeAsBitmap();
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CaptureActivity capture = (CaptureActivity) tvAndPhoneOnline("tvcode00ccdd", png.getPath()).top();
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
