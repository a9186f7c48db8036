package com.talletia.ifun;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The start (README): runs a launcher through the real App under Robolectric, the host, and reads commands from
 * the file named by -Dstart.commands, following it as it grows, until "quit":
 * tap ID_OR_TEXT | type ID_OR_TEXT TEXT | back | wait SECONDS | screen | shot FILE.png | quit
 * longtap ID_OR_TEXT: a long press
 * scroll ID_OR_TEXT [ROW]: drags the list up by half its height until ROW shows, or to its end
 * pull ID_OR_TEXT: drags down over it (a list scrolls up; at its top a SwipeRefreshLayout refreshes)
 * seek ID_OR_TEXT PERCENT: drags the seek bar's thumb to PERCENT
 * key KEYCODE_NAME [ID_OR_TEXT]: a key pressed on the view (it takes the focus) or on the focused one; an arrow moves the focus as on a device
 * pick FILE: the gallery answers the app's pick (now or the next) with FILE
 * Commands act on the top window (a popup window, dialog or screen). ID_OR_TEXT is an id name as screen prints it
 * (android's own too), a text or a content description, a view on the screen first; NAME@N is the N-th shown view of that name.
 * -Dstart.activity names the launcher (default the phone's MainActivity); -Dstart.media lists media files
 * (comma-separated) for the media store; -Dstart.model the device's model name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostInstrumentation.class, Host.HostRetriever.class, Host.HostPopupWindow.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String launcher = System.getProperty("start.activity", "com.talletia.ifun.activity.MainActivity");
        // the display draws its frames as on a device: views' onDraw runs (the image viewer decodes from it), and
        // view animations run and end (a pull's refresh listener)
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // the native graphics' JNI constants are set up at the device's start, on the main thread: left to the first
        // caller, two threads decoding pictures at once race for them and the JVM aborts ("JniConstants: Class not found")
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        Host host = new Host().device(System.getProperty("start.media", "").split(",")).realClock();
        host.launch(Class.forName(launcher).asSubclass(Activity.class));
        System.out.println(host.screen());
        String file = System.getProperty("start.commands");
        if (file == null) return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    host.run(200);
                    continue;
                }
                String[] w = line.trim().split("\\s+", 3);
                System.out.println("> " + line.trim());
                switch (w[0]) {
                    case "quit": return;
                    case "tap": if (!host.tap(line.trim().substring(4).trim())) System.out.println("no such view"); break;
                    case "longtap": if (!host.tap(line.trim().substring(7).trim(), true)) System.out.println("no such view"); break;
                    case "scroll": if (!host.scroll(w[1], w.length > 2 ? w[2] : null)) System.out.println("no such view"); break;
                    case "pull": if (!host.pull(w[1])) System.out.println("no such view"); break;
                    case "seek": if (!host.seek(w[1], Float.parseFloat(w[2]))) System.out.println("no such seek bar"); break;
                    case "key": if (!host.key(w[1], w.length > 2 ? w[2] : null)) System.out.println("no such view"); break;
                    case "pick": host.pick(new File(line.trim().substring(4).trim())); host.pump(); break;
                    case "type": if (!host.type(w[1], w.length > 2 ? w[2] : "")) System.out.println("no such text field"); break;
                    case "back": host.back(); break;
                    case "wait": host.run((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "shot": System.out.println("saved " + host.screenshot(w[1])); break;
                    case "screen": case "": break;
                    default: if (!w[0].startsWith("#")) System.out.println("unknown command");
                }
                System.out.println(host.screen());
            }
        }
    }
}
