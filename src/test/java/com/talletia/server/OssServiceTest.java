/*
 * Registers a user at the StandInServer through the JVM proxy set by StandInServerRule and makes
 * that user current in UserManager. It then uploads a 600,000-byte random file with
 * OssService.asyncResumableUpload. The progress listener appends each reported byte count, and the
 * upload callback stores the resulting URL or "failed". The test pumps the main looper until one
 * of these arrives. It then checks for several progress reports, a final count equal to the file
 * size, and that fetching the returned URL gives back the same bytes.
 */
package com.talletia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.manager.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StandInServerRule;

/** OssService uploads through the OSS stand-in with STS credentials from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OssServiceTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Sends a JSON POST when body is non-null and a GET otherwise, and returns the raw response
     * body; getInputStream throws for error statuses, so a failed request fails the test.
     */
    private static byte[] fetch(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void resumableUploadReportsProgressAndTheObjectIsServedByItsLocation() throws Exception {
        JSONObject reg = JSON.parseObject(new String(fetch("http://api.example/ifun/user/register",
                "{\"userName\":\"oss1\",\"password\":\"p\",\"userType\":\"0\",\"IMid\":\"\"}"), StandardCharsets.UTF_8));
        // The token, uid and IMid from the register answer become the current user before the
        // upload starts.
        UserInfoEntity me = new UserInfoEntity(UserManager.LoginType.PHONE, reg.getString("token"), reg.getString("IMid"));
        me.uid = reg.getString("uid");
        UserManager.getInstance().setUserInfo(me);
        byte[] data = new byte[600_000];
        // A fixed seed gives the same content on every run, so a mismatch in the final comparison
        // is reproducible.
        new Random(5).nextBytes(data);
        File file = File.createTempFile("cast", ".jpg");
        Files.write(file.toPath(), data);

        List<Long> progress = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<String> location = new AtomicReference<>();
        OssService.getInstance().asyncResumableUpload("Android/Dlna/Image/t1", file.getPath(), null,
                (request, current, total) -> progress.add(current), new UploadCallback() {
                    public void onUploadSucceeded(String url) {
                        location.set(url);
                    }

                    public void onUploadFailed(ResumableUploadRequest r, ClientException c, ServiceException s) {
                        location.set("failed");
                    }
                });
        // Callbacks posted to the main looper run only when the Robolectric looper is idled, so
        // each round idles it and then sleeps; 300 rounds of 30 ms bound the wait at roughly nine
        // seconds plus idle time.
        for (int i = 0; i < 300 && location.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertTrue(progress.size() > 1);
        // The last report must be the full size, 600,000, meaning the upload counted every byte.
        assertEquals(600_000L, (long) progress.get(progress.size() - 1));
        // If the failure callback ran, the location is "failed", which has no protocol, so new URL
        // throws and the test fails there.
        assertArrayEquals(data, fetch(location.get(), null));
    }
}
