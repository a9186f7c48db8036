/*
 * Checks RequestSigner and AesCipher directly. The expected signature is built by hand from the
 * non-empty parameters: they are sorted by key, each key is written followed by its value, and the
 * result is wrapped between the same salt string, hashed with MD5 and hex-encoded. The cipher must
 * round-trip a long UTF-8 body and must refuse plain JSON.
 */
package com.talletia.http.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The request signature and the AES body every API call rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestCodecTest {

    @Test
    public void signsSortedNonEmptyParamsBetweenSalts() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("userName", "13800000000");
        params.put("password", "abc");
        params.put("token", "");
        params.put("timestamp", "2026-12-16 11:00:00");
        // String order puts password, then timestamp, then userName, since 'p' < 't' < 'u'. token
        // is left out because its value is empty.
        String expected = RequestSigner.toHex(RequestSigner.md5(
                "SALT_PLACEHOLDER" + "passwordabc" + "timestamp2026-12-16 11:00:00" + "userName13800000000" + "SALT_PLACEHOLDER"));
        assertEquals(expected, RequestSigner.sign(params));
        assertEquals(32, expected.length());
        // A 16-byte MD5 gives 32 hex characters, which must be upper case.
        assertEquals(expected.toUpperCase(), expected);
    }

    @Test
    public void aesBodyRoundTripsAndPlainJsonDoesNotDecrypt() throws Exception {
        StringBuilder json = new StringBuilder("{\"content\":\"");
        // Fifty repetitions make the body span many AES blocks and include multi-byte UTF-8
        // characters.
        for (int i = 0; i < 50; i++) json.append("多屏互动 text ");
        json.append("\"}");
        String body = AesCipher.encryptToBase64(json.toString());
        // The Base64 text must be a single line so that it can be sent as a body as is.
        assertFalse(body.contains("\n"));
        assertEquals(json.toString(), new String(AesCipher.decryptFromBase64(body), "UTF-8"));
        try {
            // OkHttp3Manager parses the reply as plain JSON only when decrypting it throws.
            AesCipher.decryptFromBase64("{\"RESULT\":10000}");
            fail("plain JSON must not decrypt");
        } catch (Exception expectedFailure) {
        }
    }
}
