/*
 * Fetches a sensitive-word text file over HTTP with the shared OkHttpClient and stores it in the
 * app's private files as SensitiveWords.txt, which openCachedWords later opens for reading. The
 * request sends the Last-Modified value saved from the previous successful download as
 * If-Modified-Since, and that value is replaced only after the file is written and flushed. The
 * body passes through a CharsetInputStream for utf-8, initialised before the copy loop. download
 * returns at once, and the work finishes on OkHttp's callback thread without reporting anything
 * back to the caller.
 */
package com.talletia.http.filter;

import android.content.Context;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.AppContext;
import com.talletia.util.PreferenceStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class SensitiveWordsDownloader
{
    private static final String FILE_NAME = "SensitiveWords.txt";
    private static final String TAG = "SensitiveTxtDownloader";

    public static void download()
    {
        //获取到的外网敏感词的 last-modify时间字符串
        String lastModifyStr = (String) PreferenceStore.getInstance().getValue("getSensitiveTime", "");
        OkHttpClient client = AppContext.getInstance().okHttpClient;
        okhttp3.Request request = new okhttp3.Request.Builder().addHeader("If-Modified-Since", lastModifyStr).url("http://downloads.example/doc/sensitiveWords.txt").get().build();

        Logger2.debug(TAG, "文件下载地址：http://downloads.example/doc/sensitiveWords.txt");
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.debug(TAG, "onFailure:" + e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful covers only 2xx codes, so a 304 reply for an unchanged file
                    // goes to the else branch and the stored file is left as it is.
                    if (response != null && response.isSuccessful()) {
                        Logger2.debug(TAG, "response.last-modify," + response.header("Last-Modified") + (",code=" + response.code()));
                        InputStream is = null;
                        CharsetInputStream cis = null;
                        FileOutputStream fos = null;
                        try {
                            is = response.body().byteStream();
                            cis = new CharsetInputStream(is, "utf-8");
                            cis.init();
                            // MODE_PRIVATE overwrites any previous copy of the file rather than
                            // appending to it.
                            fos = App.getApplication().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                            byte[] buf = new byte[2048];
                            int len;
                            while ((len = cis.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            //保存服务器返回的 last-modify 时间
                            PreferenceStore.getInstance().putValue("getSensitiveTime", response.header("Last-Modified"));
                            Logger2.debug(TAG, "文件下载成功");
                        } catch (IOException e) {
                            Logger2.debug(TAG, "文件下载失败");
                            e.printStackTrace();
                            CrashUtils.reportError("download sensitive txt failed,exception:" + e.getMessage());
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                            if (cis != null) {
                                cis.close();
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger2.debug(TAG, "response 获取失败,code=" + response.code());
                        } else {
                            Logger2.debug(TAG, "response 获取失败,response = null");
                        }
                    }
                }  catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The body is closed whichever branch ran, which releases the connection.
                    if (response!=null)
                    {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Returns null when the file does not exist yet, for example before any download has
     * completed; the caller owns the returned stream and must close it.
     */
    public static FileInputStream openCachedWords() {
        FileInputStream catchWordFile = null;
        try {
            catchWordFile = App.getApplication().openFileInput(FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return catchWordFile;
    }
}
