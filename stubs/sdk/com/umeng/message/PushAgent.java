// Stand-in for Umeng push's agent (com.umeng.message.PushAgent), backed by the stand-in push server at http://push.stub.example/push/.
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Registers the device, keeps its aliases and tags on the server, and polls for messages queued for its aliases (handled on the main thread). */
public class PushAgent {
    private static final String BASE = "http://push.stub.example/push/";
    private static volatile PushAgent instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-worker");
        t.setDaemon(true);
        return t;
    });
    private final TagManager tagManager = new TagManager(this);
    private final SharedPreferences prefs;
    private volatile String token;
    private volatile UHandler messageHandler = new UmengMessageHandler();
    private volatile UHandler clickHandler = new UmengNotificationClickHandler();
    private Thread poller;

    private PushAgent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("umeng_push_stub", Context.MODE_PRIVATE);
        BroadcastReceiver clicks = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                clickHandler.handleMessage(context, new UMessage(JSON.parseObject(intent.getStringExtra("message"))));
            }
        };
        IntentFilter filter = new IntentFilter(UmengMessageHandler.ACTION_CLICK);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(clicks, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(clicks, filter);
        }
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Nothing is recorded here; the real agent uses this call to count the app's daily active use
     * for push statistics.
     */
    public void onAppStart() {
    }

    public void register(IUmengRegisterCallback callback) {
        worker.execute(() -> {
            try {
                String t = ensureToken();
                main.post(() -> callback.onSuccess(t));
            } catch (Exception e) {
                main.post(() -> callback.onFailure("-1", String.valueOf(e.getMessage())));
            }
        });
    }

    public String getRegistrationId() {
        return token == null ? prefs.getString("token", "") : token;
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UHandler handler) {
        clickHandler = handler;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        aliasCall("alias/set", alias, type, callback);
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        aliasCall("alias/add", alias, type, callback);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        aliasCall("alias/delete", alias, type, callback);
    }

    private void aliasCall(String path, String alias, String type, UTrack.ICallBack callback) {
        call(path, (ok, answer) -> {
            if (callback != null) {
                callback.onMessage(ok, ok ? "alias " + alias : answer.getString("msg"));
            }
        }, "alias", alias, "type", type);
    }

    /** What a worker-thread call hands back: success, and the server's answer (or {msg} on failure). */
    public interface Answer {
        void on(boolean ok, JSONObject answer);
    }

    /** Runs a server call for this device on the worker thread (registering first when needed). */
    public void call(String path, Answer answer, Object... keyValues) {
        worker.execute(() -> {
            JSONObject a;
            try {
                Object[] kv = new Object[keyValues.length + 2];
                kv[0] = "token";
                kv[1] = ensureToken();
                System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
                a = post(path, kv);
            } catch (Exception e) {
                JSONObject err = new JSONObject();
                err.put("msg", String.valueOf(e.getMessage()));
                answer.on(false, err);
                return;
            }
            answer.on(true, a);
        });
    }

    private synchronized String ensureToken() throws Exception {
        if (token == null) {
            token = post("register", "token", prefs.getString("token", "")).getString("token");
            prefs.edit().putString("token", token).apply();
            poller = new Thread(this::poll, "push-poll");
            poller.setDaemon(true);
            poller.start();
        }
        return token;
    }

    /**
     * Messages are fetched by polling the server each second, waiting three seconds after a failed
     * poll; the real agent receives pushes over its own connection instead of polling.
     */
    private void poll() {
        while (instance == this) {
            try {
                for (Object o : post("poll", "token", token).getJSONArray("messages")) {
                    UMessage m = new UMessage((JSONObject) o);
                    main.post(() -> messageHandler.handleMessage(context, m));
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private static JSONObject post(String path, Object... keyValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject a;
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            a = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (a == null || a.getIntValue("code") != 0) {
            throw new Exception(a == null ? "empty answer" : a.getString("msg"));
        }
        return a;
    }
}
