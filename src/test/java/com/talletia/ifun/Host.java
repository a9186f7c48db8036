package com.talletia.ifun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.activity.newlogin.RegisterActivity;

import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * The host's part of a run under Robolectric: the device set up as Android would have it (Wi-Fi on 127.0.0.1,
 * permissions granted, a media store with the files the user names), activities and services started and bound
 * as the app asks, the main looper kept running, and the user's taps, typing and back presses.
 */
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    static final Map<String, Service> services = new HashMap<>();
    /** The SurfaceHolder callbacks already told that their surface exists. */
    final Set<SurfaceHolder.Callback> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
    /** The app's pick waiting for the user's file, and the file named before the app asked. */
    Intent pickRequest;
    File picked;
    /** How many of the shown toasts the screen has printed. */
    int toastsShown;
    /** The clock runs on by itself (realClock), else the host moves Robolectric's clock on, 20 ms a pump. */
    boolean realClock;

    /** Binds the app's own services for real: the host creates the service and hands out its onBind binder. */
    @Implements(Instrumentation.class)
    public static class HostInstrumentation extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            Service s = intent.getComponent() == null ? null : service(intent, false);
            return s == null ? super.getServiceConnectionDataWrapper(intent)
                    : new ServiceConnectionDataWrapper(intent.getComponent(), s.onBind(intent));
        }
    }

    /** The device's retriever reads no media either: any source is as long as the media player plays it, 3 minutes. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostRetriever extends ShadowMediaMetadataRetriever {
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            return value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? "180000" : value;
        }
    }

    /** A popup window shows in a window of its own, as on a device (Robolectric's shadow only records it). */
    @Implements(PopupWindow.class)
    public static class HostPopupWindow extends ShadowPopupWindow {
        @RealObject PopupWindow popup;

        @Implementation
        @Override
        protected void invokePopup(WindowManager.LayoutParams p) {
            super.invokePopup(p);
            reflector(PopupReflector.class, popup).invokePopup(p);
        }
    }

    @ForType(PopupWindow.class)
    interface PopupReflector {
        @Direct void invokePopup(WindowManager.LayoutParams p);
    }

    static Service service(Intent intent, boolean start) {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        try {
            if (s == null) {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, s);
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (start) s.onStartCommand(intent, 0, 1);
        return s;
    }

    /**
     * Wi-Fi address and MAC from -Dstart.ip and -Dstart.mac, the model name (Build.MODEL, the name the app shows to
     * others) from -Dstart.model, so that several runs on one machine differ. The app
     * derives its device id from the first network card's hardware address, which all runs here share, and keeps it
     * in its preferences: -Dstart.deviceid gives a run the id of another device.
     */
    public Host device(String... mediaFiles) throws Exception {
        ShadowBuild.setModel(System.getProperty("start.model", Build.MODEL));
        String deviceId = System.getProperty("start.deviceid");
        if (deviceId != null) {
            com.talletia.util.PreferenceStore.getInstance().putValue("userid", deviceId);
            // App.onCreate made the IM core under the id read before this one was set: the core that device's app makes
            com.talletia.ifun.im.ImCoreHolder.init();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The device's media player decodes nothing here: every source it is given plays as a 3-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("start.ip", "127.0.0.1")));
        shadowOf(info).setSSID("\"host-wifi\"");
        shadowOf(info).setMacAddress(System.getProperty("start.mac", "02:00:00:00:00:01"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(info);
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(mediaFiles));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 4 << 20, 2 << 20, 2 << 20); // 16 GB of storage, 8 GB of it free
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return this;
    }

    /** The media provider is the host's: it answers the app's MediaStore queries with rows for the named files. */
    static class MediaStoreProvider extends ContentProvider {
        final List<File> files = new ArrayList<>();

        MediaStoreProvider(String... paths) {
            for (String p : paths) if (!p.isEmpty()) files.add(new File(p).getAbsoluteFile());
        }

        static String kind(File f) {
            String n = f.getName().toLowerCase();
            if (n.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) return "image";
            if (n.matches(".*\\.(mp4|mkv|avi|3gp|mov|webm|ts)")) return "video";
            if (n.matches(".*\\.(mp3|wav|aac|m4a|ogg|flac|amr)")) return "audio";
            return "";
        }

        static String mime(File f) {
            String n = f.getName().toLowerCase(), ext = n.substring(n.lastIndexOf('.') + 1);
            if (ext.equals("jpg")) ext = "jpeg";
            if (ext.equals("mp3")) ext = "mpeg";
            return kind(f) + "/" + ext;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            String[] cols = projection != null ? projection : new String[]{"_id", "_data", "_display_name", "title",
                    "mime_type", "_size", "date_added", "date_modified", "duration", "width", "height",
                    "bucket_id", "bucket_display_name", "artist", "album", "album_id", "orientation"};
            MatrixCursor c = new MatrixCursor(cols);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                if (!path.contains("/" + kind(f))) continue; // images/, video/, audio/
                if (path.matches(".*/\\d+$") && !path.endsWith("/" + (i + 1))) continue;
                Object[] row = new Object[cols.length];
                for (int k = 0; k < cols.length; k++) row[k] = column(cols[k], f, i + 1);
                c.addRow(row);
            }
            return c;
        }

        static Object column(String col, File f, int id) {
            String name = f.getName(), c = col.toLowerCase();
            if (c.contains("count(")) return 1;
            switch (c) {
                case "_id": case "album_id": return id;
                case "_data": return f.getPath();
                case "_display_name": return name;
                case "title": return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                case "mime_type": return mime(f);
                case "_size": return f.length();
                case "date_added": case "date_modified": case "datetaken": return f.lastModified() / 1000;
                case "duration": return kind(f).equals("image") ? null : 60000;
                case "width": return 640;
                case "height": return 480;
                case "orientation": return 0;
                case "bucket_id": return f.getParent().hashCode();
                case "bucket_display_name": return f.getParentFile().getName();
                case "artist": case "album": return "<unknown>";
                default: return null;
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The clock runs on by itself as a device's does, also while one message runs (EventBus's main-thread poster
     * yields after 10 ms of it), and the display's frames come as it reaches each vsync instead of moving it on.
     */
    public Host realClock() {
        ShadowChoreographer.setPaused(true);
        realClock = true;
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime(), now; ; last = now) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            }
        }, "host-clock");
        clock.setDaemon(true);
        clock.start();
        return this;
    }

    public Activity launch(Class<? extends Activity> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, launcher);
        stack.push(Robolectric.buildActivity(launcher, intent).setup());
        pump();
        return top();
    }

    /** Sends the register screen with this phone and the tests' password "abc123"; the caller waits for the login. */
    public static void sendRegistration(String phone) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.register_phone_et)).setText(phone);
        ((EditText) screen.findViewById(R.id.register_password_et)).setText("abc123");
        screen.findViewById(R.id.register_submit_tv).performClick();
    }

    /** Runs the main looper until done answers true; fails with what once timeoutMs have passed. */
    public static void await(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for the given real time, handling what the app asked of the host meanwhile. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    public void pump() {
        for (int guard = 0; guard < 50; guard++) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!realClock) main.idleFor(Duration.ofMillis(20));
            // the messages that come due in the next 20 ms: the display shows what a long run of them does meanwhile
            for (long end = System.currentTimeMillis() + 20; realClock && System.currentTimeMillis() < end; ) {
                if (!main.isIdle()) main.runOneTask();
                else java.util.concurrent.locks.LockSupport.parkNanos(1_000_000);
            }
            if (top() != null) surfaces(top().getWindow().getDecorView());
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null) {
                if (s.getComponent() == null) {
                    ResolveInfo ri = app.getPackageManager().resolveService(s, 0);
                    if (ri == null) continue;
                    s.setComponent(new ComponentName(app, ri.serviceInfo.name));
                }
                service(s, true);
            }
            Activity top = top();
            ShadowActivity.IntentForResult next = top != null ? shadowOf(top).getNextStartedActivityForResult() : null;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (next == null && started == null) {
                if (top == null || !top.isFinishing()) return;
                finishTop(null);
                continue;
            }
            open(next != null ? next.intent : started);
        }
    }

    void open(Intent intent) {
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && top() != null) {
            takePhoto(intent);
            return;
        }
        if ("com.android.camera.action.CROP".equals(intent.getAction()) && top() != null) {
            crop(intent);
            return;
        }
        if (Intent.ACTION_PICK.equals(intent.getAction()) && top() != null) {
            pickRequest = intent;
            if (picked != null) pick(picked);
            else System.out.println("host: the gallery waits for the user's pick FILE");
            return;
        }
        ActivityInfo ai = null;
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            try {
                ai = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException notDeclared) {
                ai = new ActivityInfo();
                ai.name = intent.getComponent().getClassName();
            }
        } else {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo.packageName.equals(app.getPackageName())) ai = ri.activityInfo;
        }
        if (ai == null) {
            System.out.println("host: the system would handle " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(ai.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> prev = stack.peek(), running = null;
            for (ActivityController<? extends Activity> c : stack) if (running == null && c.get().getClass() == cls) running = c;
            int mode = Math.max(ai.launchMode, (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? ActivityInfo.LAUNCH_SINGLE_TOP : 0);
            if (running != null && (mode >= ActivityInfo.LAUNCH_SINGLE_TASK || running == prev && mode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                // the running screen gets the intent (onNewIntent), the screens above it close
                if (running == prev) {
                    running.pause().newIntent(intent).resume();
                    return;
                }
                Iterator<ActivityController<? extends Activity>> below = stack.iterator();
                below.next();
                for (ActivityController<? extends Activity> c = below.next(); c != running; c = below.next()) {
                    c.get().finish();
                    c.destroy();
                    below.remove();
                }
                prev.get().finish();
                finishTop(intent);
                return;
            }
            if (prev != null) prev.pause();
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            if (prev != null) prev.stop();
            if (prev != null && prev.get().isFinishing() && stack.remove(prev)) prev.destroy();
        } catch (Throwable e) {
            System.out.println("host: " + ai.name + " failed to open: " + e);
            e.printStackTrace(System.out);
            if (top() != null) stack.peek().resume();
        }
    }

    /** The camera is the host's device: it takes a picture into the app's EXTRA_OUTPUT and answers RESULT_OK. */
    void takePhoto(Intent intent) {
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
        } catch (Exception e) {
            System.out.println("host: the camera failed: " + e);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The system's crop screen: the picture cut to aspectX:aspectY about its centre, scaled to outputX x outputY, handed back in "data" (return-data) or written as JPEG to EXTRA_OUTPUT. */
    void crop(Intent intent) {
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            Bitmap src = BitmapFactory.decodeStream(in);
            int ax = intent.getIntExtra("aspectX", src.getWidth()), ay = intent.getIntExtra("aspectY", src.getHeight());
            int w = Math.min(src.getWidth(), src.getHeight() * ax / ay), h = w * ay / ax;
            Bitmap cut = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h),
                    intent.getIntExtra("outputX", w), intent.getIntExtra("outputY", h), true);
            Intent data = new Intent();
            if (intent.getBooleanExtra("return-data", false)) data.putExtra("data", cut);
            else try (OutputStream out = app.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, data);
        } catch (Exception e) {
            System.out.println("host: the crop failed: " + e);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The gallery is the host's: the app's pick (ACTION_PICK) is answered with this file, now or when the app asks. */
    public void pick(File file) {
        picked = file;
        if (pickRequest == null || top() == null) return;
        shadowOf(top()).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        pickRequest = null;
        picked = null;
    }

    /** The display's part: a SurfaceView shown gets its surface as on a device, each of its holder's callbacks told once. */
    void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                if (!surfaced.add(c)) continue;
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
    }

    /** Android's order: the finishing screen pauses, the one below restarts, gets the result (and a new intent) and resumes, then the finishing one stops and is destroyed. */
    void finishTop(Intent newIntent) {
        ActivityController<? extends Activity> done = stack.pop();
        Activity a = done.get();
        done.pause();
        if (!stack.isEmpty()) {
            stack.peek().restart();
            try {
                shadowOf(top()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without a request code
            }
            if (newIntent != null) stack.peek().newIntent(newIntent);
            stack.peek().resume();
        }
        done.stop().destroy();
    }

    /** The top window's root that takes touches: the last shown one the window manager added (popup window, dialog, activity). */
    public View window() {
        return window(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The last shown window added without the flag skip (FLAG_NOT_FOCUSABLE: the one that takes keys). An activity's own
     * window lies under the dialogs on its token, also those it showed before it came up (from onCreate).
     */
    View window(int skip) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (!shown(roots.get(i), skip)) continue;
            for (int j = i - 1; params(roots.get(i)).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && j >= 0; j--) {
                if (shown(roots.get(j), skip) && params(roots.get(j)).token == params(roots.get(i)).token) return roots.get(j);
            }
            return roots.get(i);
        }
        return null;
    }

    static boolean shown(View root, int skip) {
        return root.isShown() && (params(root).flags & skip) == 0;
    }

    static WindowManager.LayoutParams params(View root) {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    /**
     * A view by its id name, its visible text or its content description; NAME@N: the N-th shown view of that name.
     * Views on the screen come first: a ViewPager's other pages, with views of the same names, lie beside it.
     */
    public View find(String idOrText) {
        View root = window();
        String[] at = idOrText.split("@(?=\\d+$)");
        int id = app.getResources().getIdentifier(at[0], "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(at[0], "id", "android"); // android's own ids, as screen prints them
        int n = at.length > 1 ? Integer.parseInt(at[1]) : 1;
        View v = id != 0 && root != null && at.length == 1 ? root.findViewById(id) : null;
        if (v != null && v.isShown() && v.getGlobalVisibleRect(new Rect())) return v;
        View f = findText(root, at[0], id, new int[]{n}, true);
        return f != null ? f : findText(root, at[0], id, new int[]{n}, false); // a view that is not shown is not one to touch
    }

    static View findText(View v, String text, int id, int[] n, boolean onScreen) {
        if (v == null || !v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
        if ((id != 0 && v.getId() == id || TextUtils.equals(text, v.getContentDescription())
                || v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) && --n[0] == 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text, id, n, onScreen);
                if (f != null) return f;
            }
        }
        return null;
    }

    public boolean tap(String idOrText) {
        return tap(idOrText, false);
    }

    /** A tap, or a long press (longPress) on the view or the row it is in. */
    public boolean tap(String idOrText, boolean longPress) {
        View v = find(idOrText);
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                if (!longPress) list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, p, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (longPress ? p.isLongClickable() && p.performLongClick() : p.hasOnClickListeners() && p.performClick()) break;
        }
        pump();
        return v != null;
    }

    /** A finger's drag over v from (x0, y0) to (x1, y1), fractions of its size, held still before it lifts (no fling). */
    void drag(View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            float f = Math.min(i, 10) / 10f;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, at[0] + v.getWidth() * (x0 + (x1 - x0) * f), at[1] + v.getHeight() * (y0 + (y1 - y0) * f), 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 10 ? 16 : 150));
        }
        pump();
    }

    /** Drags the list (or any scrolling view) up by half its height, again until a view named row shows or its end. */
    public boolean scroll(String idOrText, String row) {
        View v = find(idOrText);
        for (int i = 0; v != null && i < 30 && (row == null || find(row) == null) && v.canScrollVertically(1); i++) drag(v, .5f, .75f, .5f, .25f);
        return v != null;
    }

    /** A pull down over the view: a list scrolls back up, at its top the SwipeRefreshLayout around it refreshes. */
    public boolean pull(String idOrText) {
        View v = find(idOrText);
        if (v != null) drag(v, .5f, .1f, .5f, .9f);
        return v != null;
    }

    /** Drags a seek bar's thumb to percent of its track. */
    public boolean seek(String idOrText, float percent) {
        View v = find(idOrText);
        if (!(v instanceof AbsSeekBar)) return false;
        AbsSeekBar bar = (AbsSeekBar) v;
        float left = bar.getPaddingLeft(), track = bar.getWidth() - left - bar.getPaddingRight();
        drag(bar, (left + track * bar.getProgress() / bar.getMax()) / bar.getWidth(), .5f, (left + track * percent / 100) / bar.getWidth(), .5f);
        return true;
    }

    /** A key (KEYCODE_...) pressed and released: on the named view, which takes the focus as a remote's D-pad gives it, else on the focused one. */
    public boolean key(String keyName, String idOrText) {
        View v = idOrText == null ? window(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) : find(idOrText);
        if (v == null) return false;
        if (idOrText != null && v.requestFocusFromTouch()) v = v.getRootView();
        int code = KeyEvent.keyCodeFromString(keyName);
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View root = v.getRootView();
        if (direction != 0 && root.isInTouchMode()) { // an arrow leaves touch mode, as on a device: for the windows opened after too,
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // and it is spent if that gave a view the focus
            if (ReflectionHelpers.<Boolean>callInstanceMethod(root.getViewRootImpl(), "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, false))) {
                pump();
                return true;
            }
        }
        if (!v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) && direction != 0) { // one that no view took moves the focus as the system's focus search does
            View focused = root.findFocus();
            View next = focused != null ? focused.focusSearch(direction) : FocusFinder.getInstance().findNextFocus((ViewGroup) root, null, direction);
            if (next != null) next.requestFocus(direction);
        }
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pump();
        return true;
    }

    public boolean type(String idOrText, String text) {
        View v = find(idOrText);
        if (v instanceof EditText) ((EditText) v).setText(text);
        pump();
        return v instanceof EditText;
    }

    /** Back is the back key to the window that takes keys: a focusable popup window closes, a dialog or the screen gets onKeyDown/onKeyUp, then onBackPressed. */
    public void back() {
        if (window(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != null) key("KEYCODE_BACK", null);
        pump();
    }

    /** The visible texts of the top window, one a line, with the view's id name where it has one; then the toasts shown since. */
    public String screen() {
        StringBuilder sb = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getName()) + "\n");
        texts(window(), sb);
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toastsShown < shown.size(); toastsShown++) {
            StringBuilder text = new StringBuilder(); // a toast of its own view shows that view's texts
            if (shown.get(toastsShown).getView() != null) texts(shown.get(toastsShown).getView(), text);
            else text.append(ReflectionHelpers.<String>getField(shadowOf(shown.get(toastsShown)), "text"));
            sb.append("toast: ").append(text.toString().replaceAll("\\[\\w+] ", "").trim().replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    void texts(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            try {
                if (v.getId() > 0) id = "[" + app.getResources().getResourceEntryName(v.getId()) + "] ";
            } catch (RuntimeException noName) {
                // a generated id
            }
            sb.append(id).append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    public File screenshot(String path) throws Exception {
        View root = window();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (View w : roots.subList(roots.indexOf(root) + 1, roots.size())) { // windows over it that take no touches (a like icon)
            if (!w.isShown() || (params(w).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) continue;
            c.save();
            c.translate(params(w).x, params(w).y);
            w.draw(c);
            c.restore();
        }
        File out = new File(path).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return out;
    }
}
