/*
 * Writes the ten bytes "0123456789" to a temp file and maps the id "video-item-7.mp4" to its path
 * in MediaServerManager. It then starts MediaHttpServer on a free port and requests that file
 * three ways: a byte range, the whole file, and an unmapped id. With "bytes=2-5" the end is
 * inclusive, so the answer is 206 with "bytes 2-5/10" and the four bytes "2345". Without a Range
 * header the answer is 200 with the whole file, and the unmapped "video-item-8.mp4" gets 404.
 */
package com.talletia.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/** The phone's media HTTP server serves a scanned file by its item id, whole or by byte range. */
@RunWith(RobolectricTestRunner.class)
public class MediaHttpServerTest {

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void servesItemByIdWithRange() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), "0123456789".getBytes("UTF-8"));
        int port;
        // Port 0 makes the OS pick a free port; the probe is closed at once so MediaHttpServer can
        // bind that number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        MediaServerManager manager = MediaServerManager.getInstance();
        manager.serverAddress = "127.0.0.1:" + port;
        manager.getVideoPathMap().put("video-item-7.mp4", file.getPath());
        MediaHttpServer server = new MediaHttpServer(port);
        try {
            String base = "http://" + manager.serverAddress + "/";
            HttpURLConnection c = (HttpURLConnection) new URL(base + "video-item-7.mp4").openConnection();
            c.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
            assertEquals("2345", read(c));

            c = (HttpURLConnection) new URL(base + "video-item-7.mp4").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("0123456789", read(c));

            c = (HttpURLConnection) new URL(base + "video-item-8.mp4").openConnection();
            assertEquals(404, c.getResponseCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop();
        }
    }
}
