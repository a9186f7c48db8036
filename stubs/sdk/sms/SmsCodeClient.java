// Stand-in for the SMS verification-code SDK (MobTech SMS, not served): talks to the stand-in server's SMS-code service
// (http://sms.stub.example/sms/) off the main thread and answers on the main thread.
package sms;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SmsCodeClient {
    private static final String BASE = "http://sms.stub.example/sms/";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).build();

    /** error is null on success. */
    public interface Callback {
        void onResult(String error);
    }

    /** Asks the service to send a code to the phone by the message template. */
    public static void sendCode(String phone, String templateId, Callback callback) {
        post("send", new FormBody.Builder().add("phone", String.valueOf(phone)).add("template", String.valueOf(templateId)), callback);
    }

    public static void verifyCode(String phone, String code, Callback callback) {
        post("verify", new FormBody.Builder().add("phone", String.valueOf(phone)).add("code", String.valueOf(code)), callback);
    }

    private static void post(final String api, final FormBody.Builder form, final Callback callback) {
        final Request request = new Request.Builder().url(BASE + api).post(form.build()).build();
        new Thread(() -> {
            String error;
            try (Response response = CLIENT.newCall(request).execute()) {
                JSONObject reply = JSON.parseObject(response.body().string());
                error = reply.getIntValue("code") == 0 ? null : reply.getString("msg");
            } catch (Exception e) {
                error = String.valueOf(e);
            }
            final String result = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }, "sms-code").start();
    }
}
