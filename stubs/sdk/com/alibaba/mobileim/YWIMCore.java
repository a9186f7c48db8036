// Stand-in for the Alibaba IM SDK's per-user core (com.alibaba.mobileim.YWIMCore), talking to the stand-in IM relay at http://im.stub.example/im/.
package com.alibaba.mobileim;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.tribe.IYWTribeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Login state, the services, and a poller that hands the user's new messages and notices to them on the main thread. */
public class YWIMCore {
    private static final String BASE = "http://im.stub.example/im/";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final String userId;
    public final String appKey;
    private final IYWLoginService loginService = new IYWLoginService(this);
    private final IYWContactService contactService = new IYWContactService(this);
    private final IYWTribeService tribeService = new IYWTribeService(this);
    private final YWConversationManager conversationService = new YWConversationManager(this);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-worker");
        t.setDaemon(true);
        return t;
    });
    private volatile YWLoginState state = YWLoginState.idle;
    private volatile Thread poller;
    private volatile long seen;

    YWIMCore(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }

    public IYWLoginService getLoginService() {
        return loginService;
    }

    public IYWContactService getContactService() {
        return contactService;
    }

    public IYWTribeService getTribeService() {
        return tribeService;
    }

    public YWConversationManager getConversationService() {
        return conversationService;
    }

    public YWLoginState getLoginState() {
        return state;
    }

    /**
     * Returns the core itself, so the app's cache calls, getCacheSize and clearCache, are answered
     * by YWIMCore in this stub.
     */
    public YWIMCore getCacheService() {
        return this;
    }

    /** Reports the size in MB of the messages held in memory. */
    public void getCacheSize(IWxCallback callback) {
        run(callback, () -> conversationService.cachedBytes() / 1048576.0);
    }

    public void clearCache(IWxCallback callback) {
        ui(() -> {
            conversationService.clearCache();
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Only param.password is sent; the relay login uses this core's own userId, and onProgress is
     * reported once, with 0.
     */
    void login(YWLoginParam param, IWxCallback callback) {
        state = YWLoginState.logining;
        if (callback != null) {
            ui(() -> callback.onProgress(0));
        }
        run(callback, () -> {
            try {
                post("login", "uid", userId, "pwd", param.password);
                contactService.sync();
                tribeService.sync();
                conversationService.sync();
            } catch (Fail e) {
                state = YWLoginState.fail;
                throw e;
            }
            state = YWLoginState.success;
            Thread t = new Thread(this::poll, "im-poll-" + userId);
            t.setDaemon(true);
            poller = t;
            t.start();
            return userId;
        });
    }

    void logout(IWxCallback callback) {
        poller = null;
        run(callback, () -> {
            state = YWLoginState.idle;
            return post("logout", "uid", userId);
        });
    }

    /**
     * Messages and notices come by polling the relay every 300 ms, or after 1 s when a poll fails.
     * Logout stops the loop by clearing poller, which each pass checks. seen keeps any event
     * already handled from being delivered twice.
     */
    private void poll() {
        while (poller == Thread.currentThread()) {
            try {
                for (Object o : post("poll", "uid", userId, "since", seen).getJSONArray("events")) {
                    JSONObject e = (JSONObject) o;
                    if (e.getLongValue("seq") <= seen || poller != Thread.currentThread()) {
                        continue;
                    }
                    seen = e.getLongValue("seq");
                    String type = e.getString("type");
                    if (type.equals("msg")) {
                        conversationService.onIncoming(e.getJSONObject("msg"));
                    } else if (type.startsWith("contact")) {
                        contactService.onEvent(e);
                    } else if (type.startsWith("tribe")) {
                        tribeService.onEvent(e);
                    }
                }
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Work that the stand-in runs off the main thread; its result is handed to the callback as result[0]. */
    public interface Job {
        Object run() throws Exception;
    }

    public void run(IWxCallback callback, Job job) {
        worker.execute(() -> {
            Object result;
            try {
                result = job.run();
            } catch (Exception e) {
                // An error that is not an answer of the relay is reported with code -1.
                int code = e instanceof Fail ? ((Fail) e).code : -1;
                if (callback != null) {
                    ui(() -> callback.onError(code, e.getMessage()));
                }
                return;
            }
            if (callback != null) {
                ui(() -> callback.onSuccess(result));
            }
        });
    }

    public static void ui(Runnable r) {
        MAIN.post(r);
    }

    /** An error answer of the relay, or a transport failure (code -1). */
    public static class Fail extends Exception {
        public final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** POSTs {k1: v1, ...} as JSON to the relay and returns its answer when "code" is 0. */
    public static JSONObject post(String path, Object... keyValues) throws Fail {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        JSONObject answer;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            try (InputStream i = in) {
                answer = JSON.parseObject(new String(i.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            throw new Fail(-1, "IM relay unreachable: " + e);
        }
        if (answer == null || answer.getIntValue("code") != 0) {
            throw new Fail(answer == null ? -1 : answer.getIntValue("code"), answer == null ? "empty answer" : answer.getString("msg"));
        }
        return answer;
    }
}
