/*
 * Fetches a remote JSON list of third-party apps with a conditional GET, caches it in an
 * app-private file, and reads that cache back as one string. The download saves the server's
 * Last-Modified (or Date) header in preferences only after the file has been written. That saved
 * value sets the next If-Modified-Since header and also gates readThirdAppList, which returns null
 * until one download has succeeded.
 */
package com.talletia.http;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.http.filter.CharsetInputStream;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.AppContext;
import com.talletia.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThirdAppListDownloader {

    private static final String LOG_TAG = "ThirdAppListDownloader";
    private static final String FILE_NAME = "ThirdAppList.json";

    public static void downloadThirdAppList() {
        // On the first run the stored value is the empty default, so the server has no earlier
        // time to compare against.
        String lastModifyTime = (String) PreferenceStore.getInstance().getValue("third_app_list_update_time", "");
        OkHttpClient httpclient = AppContext.getInstance().okHttpClient;
        Request request = new Request.Builder()
                .header("If-Modified-Since", lastModifyTime)
                .url("http://www.service.example/ifun/doc/androidThird.json")
                .get()
                .build();

        Logger2.debug(LOG_TAG, "文件下载地址：http://www.service.example/ifun/doc/androidThird.json");
        // The call is enqueued, so this method returns at once and the file is written later on an
        // OkHttp worker thread.
        httpclient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.debug(LOG_TAG, "onFailure:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream in = null;
                CharsetInputStream charsetInputStream = null;
                FileOutputStream out = null;

                try {
                    // A 304 Not Modified reply falls outside 200 to 299 and ends here, so the
                    // cached file and the stored time stay unchanged.
                    if (!response.isSuccessful()) {
                        Logger2.debug(LOG_TAG, "response 获取失败,code=" + response.code());

                        return;
                    }
                    Logger2.debug(LOG_TAG, "response.last-modify," + response.header("Last-Modified") + ",code=" + response.code());
                    byte[] buffer = new byte[2 * 1024];
                    int len = 0;
                    in = response.body().byteStream();
                    charsetInputStream = new CharsetInputStream(in, "utf-8");
                    charsetInputStream.init();

                    // MODE_PRIVATE replaces any earlier copy rather than appending to it.
                    out = App.getApplication().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                    while ((len = charsetInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();

                    Logger2.debug(LOG_TAG, "文件下载成功");
                    // Saved only after a full copy; it falls back to the Date header, then to an
                    // empty string, which readThirdAppList treats as never downloaded.
                    PreferenceStore.getInstance().putValue("third_app_list_update_time", response.header("Last-Modified", response.header("Date", "")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.debug(LOG_TAG, "文件下载失败");
                    CrashUtils.reportError("download third applist txt failed,exception:" + e.getMessage());
                } finally {
                    IoUtils.closeQuietly(in);
                    IoUtils.closeQuietly(out);
                    IoUtils.closeQuietly(charsetInputStream);
                    if(response != null)
                        response.body().close();
                }
            }
        });
    }

    public static String readThirdAppList() {
        String updateTimeStr = (String) PreferenceStore.getInstance().getValue("third_app_list_update_time", "");
        // An empty stored time means no download has completed, so the file is not opened.
        if(TextUtils.isEmpty(updateTimeStr)){
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(App.getApplication().openFileInput(FILE_NAME), "utf-8"));
            // readLine drops line terminators, so the lines are joined with nothing between them.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            IoUtils.closeQuietly(reader);
        }
        // Reached only when opening or reading the file throws.
        return null;
    }
}
