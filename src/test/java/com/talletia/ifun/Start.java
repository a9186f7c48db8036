package com.talletia.ifun;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The start (README): runs a launcher through the real App under Robolectric, the host, and reads commands from
 * the file named by -Dstart.commands, following it as it grows, until "quit":
 * tap ID_OR_TEXT | type ID_OR_TEXT TEXT | back | wait SECONDS | screen | shot FILE.png | quit
 * -Dstart.activity names the launcher (default the phone's MainActivity); -Dstart.media lists media files
 * (comma-separated) for the media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostInstrumentation.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String launcher = System.getProperty("start.activity", "com.talletia.ifun.activity.MainActivity");
        ShadowView.setUseRealDrawTraversals(true); // the device draws its windows each frame: views' onDraw runs
        Host host = new Host().device(System.getProperty("start.media", "").split(","));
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
