/*
 * Runs a small HTTP server that streams the files registered in MediaServerManager's video, audio
 * and image path maps. The constructor binds the socket and starts an accept loop on the cached
 * pool. Each accepted connection goes to serve on another pool thread. serve reads one request,
 * resolves its last path segment through findPath, answers with 404, 416, 200 or 206, then closes
 * the connection. stop closes the listening socket, which ends the accept loop, and then
 * interrupts the pool's threads.
 */
package com.talletia.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the scanned media files as http://host:port/&lt;item id&gt; (GET and HEAD, with byte
 * ranges), looking the id up in MediaServerManager's path maps.
 */
public class MediaHttpServer {
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public MediaHttpServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        try {
            // Address reuse is set before bind because it only takes effect then, so a restart can
            // bind the port again while old connections linger in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(bindAddress(), port));
        } catch (IOException e) {
            // On a failed bind the socket is closed before rethrowing, so no unbound socket stays
            // open and the accept loop is never started.
            serverSocket.close();
            throw e;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // accept throws once stop closes the socket; the catch swallows that, and this
                // check then ends the loop.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
    }

    /** The Wi-Fi address the URLs name, so two runs on one machine can each have a server. */
    private static InetAddress bindAddress() {
        try {
            String address = MediaServerManager.getInstance().getServerAddress();
            // The server address has the form "host:port", so the text before the last colon is
            // the host. Any failure gives null, and InetSocketAddress with a null address binds to
            // the wildcard address.
            return InetAddress.getByName(address.substring(0, address.lastIndexOf(':')));
        } catch (Exception e) {
            return null;
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pool.shutdownNow();
    }

    static String findPath(String id) {
        MediaServerManager m = MediaServerManager.getInstance();
        // The maps are searched in video, audio, image order, so an id present in several maps
        // resolves to the video path; the result is null when no map holds it.
        String path = m.getVideoPathMap().get(id);
        if (path == null) path = m.getAudioPathMap().get(id);
        if (path == null) path = m.getImagePathMap().get(id);
        return path;
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String line = in.readLine();
            String[] request = line == null ? new String[0] : line.split(" ");
            String range = null;
            // All header lines up to the blank line are read before any reply is sent; if several
            // Range headers arrive, only the last is kept.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            if (request.length < 2) {
                return;
            }
            // The id is the URL-decoded text after the last '/', so a request for "/items/a%20b"
            // looks up "a b".
            String id = URLDecoder.decode(request[1].substring(request[1].lastIndexOf('/') + 1), "UTF-8");
            String path = findPath(id);
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            long length = file.length();
            long start = 0;
            // For an empty file end is -1: a full reply has Content-Length 0, and any range gives
            // start 0 above end, which leads to 416.
            long end = length - 1;
            boolean partial = range != null && range.startsWith("bytes=");
            if (partial) {
                // With a length of 1000, "bytes=-300" gives 700-999, "bytes=200-" gives 200-999
                // and "bytes=200-5000" is clamped to 200-999. A number that does not parse throws,
                // and the connection closes with no reply.
                String[] se = range.substring(6).split("-", -1);
                if (se[0].isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(se[1]));
                } else {
                    start = Long.parseLong(se[0]);
                    if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
                }
                if (start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    return;
                }
            }
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\r\n")
                    .append("Accept-Ranges: bytes\r\nContent-Length: ").append(end - start + 1).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
            // A HEAD request gets the same headers, including the full Content-Length, but no
            // body.
            if ("GET".equals(request[0])) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(start);
                    byte[] buf = new byte[64 * 1024];
                    long left = end - start + 1;
                    int n;
                    // Each read is capped at the buffer size and at the bytes left in the range;
                    // the loop also stops if the file ends early.
                    while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        out.write(buf, 0, n);
                        left -= n;
                    }
                } finally {
                    raf.close();
                }
            }
            out.flush();
        } catch (Exception e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
