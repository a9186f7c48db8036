/*
 * Binds a TV by code from the phone app, then pushes the one photo on the host device to it and
 * checks what the TV receives. A P2P push listener on the TV's core collects the messages. The
 * content must be "image:" plus a URL whose download matches the photo's bytes.
 */
package com.talletia.ifun.scan;

import static com.talletia.ifun.scan.BindByCodeTest.hasContact;
import static com.talletia.ifun.scan.BindByCodeTest.tvAndPhoneOnline;
import static com.talletia.ifun.scan.BindByCodeTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.conversation.YWMessage;
import com.talletia.ifun.Host;
import com.talletia.ifun.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StandInServerRule;

/** J12: with the TV bound from the phone app's start, a photo pushed from the image list goes up to the object store and reaches the TV as an IM message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostInstrumentation.class)
public class RemoteCastTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void photoPushedFromTheListReachesTheTv() throws Exception {
        File photo = new File(Files.createTempDirectory("dcim").toFile(), "beach.jpg");
        // Known bytes, compared with the download at the end.
        Files.write(photo.toPath(), "the photo's bytes".getBytes());
        // The photo's path is the only media given to the host device, so the list holds one
        // photo.
        Host host = tvAndPhoneOnline("tvcode00eeff", photo.getPath());
        List<YWMessage> received = new CopyOnWriteArrayList<>();
        YWAPI.createIMCore("tvcode00eeff", "YOUR_APP_KEY").getConversationService()
                .addP2PPushListener((contact, messages) -> received.addAll(messages));
        host.type("code_input", "TVCODE00EEFF");
        waitFor(() -> hasContact("tvcode00eeff"));
        host.run(3000); // the scanner closes on the bound TV
        assertTrue(String.valueOf(host.top()), host.top() instanceof MainActivity);

        host.tap("frag_projectionScreenNew_tv_image");
        host.tap("1张照片");
        host.tap("layout_mode_toogle_right");
        host.tap("item_image_list_root");
        // pump keeps the host's work moving while the test polls for the TV's first message.
        waitFor(() -> { host.pump(); return !received.isEmpty(); });
        assertEquals(1, received.size());
        String content = received.get(0).getContent();
        assertTrue(content, content.startsWith("image:http"));
        // Drops the six-character "image:" prefix and fetches the rest as a URL.
        try (InputStream in = new URL(content.substring("image:".length())).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }
}
