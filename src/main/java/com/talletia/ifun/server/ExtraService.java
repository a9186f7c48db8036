/*
 * Downloads an APK into the external download directory and opens the system installer for it.
 * onStartCommand either forwards a manual update check over EventBus or records the APK name, URL
 * and auto-update flag and calls startDownload. A missing file starts a ranged download from byte
 * zero; an existing file triggers a background fetch of the server length, which the main-thread
 * handler compares with the local size to either install at once or resume. Worker threads post
 * progress over EventBus and outcomes through the handler, and a download thread stops the service
 * once it has handled a response body.
 */
package com.talletia.ifun.server;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.PermissionDenyDialog;
import com.talletia.util.AppContext;
import com.talletia.util.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * apk下载服务
 */

@SuppressLint("HandlerLeak")
public class ExtraService extends Service {

    /**
     * Message codes for the main-thread handler; MSG_PROGRESS is sent on every chunk but handled
     * by the default branch.
     */
    private static final int MSG_DOWNLOAD_FAILED = 0x03;

    private static final int MSG_PROGRESS = 0x04;

    private static final int MSG_DOWNLOAD_DONE = 0x05;

    /**
     * Carries the server's length in the message bundle under the key "length".
     */
    private static final int MSG_CONTENT_LENGTH = 0x07;

    private static final int MSG_LENGTH_FAILED = 0x08;

    private Context context;

    /**
     * Checked by both download loops before each read; once true, a transfer stops after its
     * current chunk.
     */
    private boolean cancelled = false;

    private String apkName;

    private String apkUrl;

    private PermissionDenyDialog permissionDialog;

    private boolean autoUpdate;

    /**
     * Set only when external storage is mounted at creation, otherwise left null.
     */
    private String storageDir;

    /**
     * Set true on each written chunk and cleared on completion or by MSG_DOWNLOAD_FAILED. While it
     * is true, startDownload skips the length check and MSG_LENGTH_FAILED does not install.
     */
    private boolean downloading;

    /**
     * A percentage in ApkDownloadThread but an absolute byte offset in ApkResumeThread.
     */
    private long progress;

    /**
     * Local file size measured before a resume; the handler compares it with the server's length.
     */
    private long downloadedLength;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        boolean                 sdCardExist             = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (sdCardExist) {
            String   sdPath            = Environment.getExternalStorageDirectory() + "/"; // 获取跟目录
            // The download directory is the storage root plus "download".
            this.storageDir = sdPath + "download";
        }
        // Paired with the unregister in onDestroy; without it the StartEvent subscriber never
        // runs.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** A check's end (AppUpdater posts StartEvent) hides the settings screen's progress bar. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.StartEvent event) {
        sendBroadcast(new Intent("hideProgressBar"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CHECK_UPDATE".equals(intent.getAction())) {
            // The settings screen's manual check (flag) runs on MainActivity's updater.
            if (intent.getBooleanExtra("flag", false)) {
                EventBus.getDefault().post(new EventMessage.ConnectEvent());
            }
        } else if (intent != null) {
            this.apkName = intent.getStringExtra("apkName");
            if (this.apkName == null) {
                // A fallback name used when the intent carries none.
                this.apkName = "duopingtuitui";
            }
            this.apkUrl = intent.getStringExtra("apkUrl");
            this.autoUpdate = intent.getBooleanExtra("isAutoUpdate", false);
            // Reset so that a size measured for an earlier request is not reused.
            this.downloadedLength = 0L;
            startDownload();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showStoragePermissionDialog() {
        try {
            Activity currentActivity = ActivityStack.getInstance().getTopActivity();
            if (currentActivity == null || currentActivity.isFinishing()) {
                // Falls back to the activity at index 1 of the stack when the top one is missing
                // or finishing. If neither can host the dialog, the dialog is skipped.
                currentActivity = ActivityStack.getInstance().getActivity(1);
                if (currentActivity == null || currentActivity.isFinishing()){
                    return;
                }
            }
            // One dialog instance is created and reused for later denials.
            if (this.permissionDialog == null){
                this.permissionDialog = new PermissionDenyDialog(currentActivity);
            }
            this.permissionDialog.showDialog(R.string.storage_permission_desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownload() {
        // On Android 6.0 and later the storage permission is checked at run time; if it is denied,
        // the dialog is shown and nothing is downloaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            showStoragePermissionDialog();
        } else {
            File file = new File(storageDir, apkName);
            if (!file.exists()) {
                // With no local file, a ranged request from offset 0 fetches the whole file.
                startResumeThread(0);
            } else if (!downloading) {
                this.downloadedLength = getFileLength(file);
                // The result reaches the handler as MSG_CONTENT_LENGTH or MSG_LENGTH_FAILED, so
                // the decision to install or resume is made on the main thread.
                fetchContentLength(apkUrl);
            }
        }
    }

    private void resumeDownload(long downloadedLength){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            showStoragePermissionDialog();
        } else {
            startResumeThread(downloadedLength);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONTENT_LENGTH:
                    long totalLength = msg.getData().getLong("length");
                    // With a server length of 5,000,000 and a local size of 5,000,000 the file is
                    // installed; a local size of 3,000,000 resumes from byte 3,000,000. An unknown
                    // length (-1) is below any local size, so it also installs.
                    if (totalLength <= downloadedLength){
                        installApk();
                    } else if (downloadedLength < totalLength){
                        resumeDownload(downloadedLength);
                    }
                    break;
                case MSG_LENGTH_FAILED:
                    // When the length cannot be fetched, the existing file is installed as it is,
                    // unless a download is running.
                    if (!downloading) {
                        installApk();
                    }
                    break;
                case MSG_DOWNLOAD_FAILED:
                    ToastDialogs.showWhiteToast(context.getApplicationContext(), "下载新版本失败!");
                    // Clearing the flag lets a later start request run the length check again.
                    downloading = false;
                    break;
                case MSG_DOWNLOAD_DONE:
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下载文件线程
     */
    private class ApkDownloadThread extends Thread {

        @Override
        public void run() {
            // Fetches the whole file with a plain GET; the FileOutputStream starts the file over
            // from its first byte.
            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;
            try {
                // 判断SD卡是否存在
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    URL url = new URL(apkUrl);

                    // 创建连接
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {

                        // 获取文件大小
                        int length = conn.getContentLength();

                        // 创建输入流
                        is = conn.getInputStream();

                        File file = new File(storageDir);
                        // 判断文件目录是否存在
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        File APKFile = new File(storageDir, apkName);
                        fos = new FileOutputStream(APKFile);
                        // 缓存
                        byte buf[] = new byte[1024];
                        // 写入到文件中
                        long lastProgress = -1;
                        int read = 0;
                        do {
                            int numread = is.read(buf);
                            read += numread;
                            // The percentage is read * 100 / length; for example, 512 of 2048
                            // bytes gives 25. With an unknown length the value is negative, and
                            // the check below suppresses events.
                            progress = (int)(((float) read / length) * 100);
                            // 更新进度条
                            if (lastProgress < progress && progress >= 0) {
                                lastProgress = progress;
                                // The device check or the auto-update flag selects ProgressEvent;
                                // otherwise TimeRangeEvent carries the same values.
                                if (DeviceInfo.isEnabled()) {
                                    EventBus.getDefault().post(new EventMessage.ProgressEvent(progress, length));
                                } else if (autoUpdate){
                                    EventBus.getDefault().post(new EventMessage.ProgressEvent(progress, length));
                                }else {
                                    EventBus.getDefault().post(new EventMessage.TimeRangeEvent(progress, length));
                                }
                            }
                            downloading = true;
                            handler.sendEmptyMessage(MSG_PROGRESS);
                            // A read of -1 marks the end of the stream and reports completion
                            // before anything is written.
                            if (numread <= 0) {
                                handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                                downloading = false;
                                break;
                            }
                            // 写入文件
                            fos.write(buf, 0, numread);
                        } while (!cancelled);// 取消后停止下载

                    } else {
                        handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                }
            } catch (MalformedURLException e) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                e.printStackTrace();
            } catch (IOException e) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                e.printStackTrace();
            } finally {
                // ProgressEvent(-1, -1) tells subscribers the transfer has ended, whatever the
                // outcome; the service then stops itself.
                EventBus.getDefault().post(new EventMessage.ProgressEvent(-1L, -1L));
                stopSelf();
                try {
                    IoUtils.closeQuietly(fos);
                    IoUtils.closeQuietly(is);
                    if (conn != null){
                        conn.disconnect();
                    }
                } catch (Exception e2) {
                }
            }
        }

    }

    /**
     * 删除已下载的安装包
     */
    private void deleteApk() {
        File APKFile = new File(storageDir, apkName);
        if (APKFile != null) {
            APKFile.delete();
        }
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        File APKFile = new File(storageDir, apkName);
        // Nothing happens unless the file exists and its absolute path ends in ".apk".
        if (APKFile.exists()) {
            String apkName = APKFile.getAbsolutePath();
            if (apkName != null && apkName.endsWith(".apk")) {
                // On Android 7.0 and later the file is shared through the FileProvider authority
                // as a content URI, with a read grant for the installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(apkName);
                    //版本在7.0以上是不能直接通过uri访问的
                    Uri apkUri = FileProvider.getUriForFile(context, "com.talletia.ifun.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required because the activity is started from a service context,
                    // not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Older releases accept a plain file URI.
                    intent.setDataAndType(Uri.parse("file://" + APKFile.toString()),
                            "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    private void fetchContentLength(final String url) {
        // A null URL starts nothing, so neither message is sent and no install or resume follows.
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestMethod("GET");
                        // Connect and read each time out after 15 seconds; a timeout ends up in
                        // the catch as MSG_LENGTH_FAILED.
                        conn.setConnectTimeout(15 * 1000);
                        conn.setReadTimeout(15 * 1000);
                        conn.connect();

                        int code = conn.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            // The int length, -1 if unknown, is widened to long for the bundle.
                            long length = conn.getContentLength();

                            Message msg = new Message();
                            msg.what = MSG_CONTENT_LENGTH;
                            Bundle bundle = new Bundle();
                            bundle.putLong("length", length);
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                            Logger2.debug("DK", "获取apk大小成功 --> Url:%s ,Length:%s", url, length);
                        } else {
                            // Any status other than 200 is turned into an exception so that it
                            // shares the failure path below.
                            throw new NetworkErrorException("错误码:" + code);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_LENGTH_FAILED);
                        Logger2.error("DK", "获取apk大小异常 --> Url:%s\n,%s", url, e.getMessage());
                    }
                }
            }).start();
        }
    }

    private long getFileLength(File file) {
        return file.length();
    }

    private void startResumeThread(long downloadedLength) {
        ApkResumeThread resumeThread = new ApkResumeThread(downloadedLength);
        resumeThread.start();
    }

    private class ApkResumeThread extends Thread {

        /**
         * Not final, because a response that ignores the range resets it to 0.
         */
        private long startOffset;

        public ApkResumeThread(long startOffset) {
            this.startOffset = startOffset;
        }

        @Override
        public void run() {
            String url = apkUrl;
            if (!TextUtils.isEmpty(url)) {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                //填充开始位置
                long startPos = startOffset;
                // For an offset of 3,000,000 this asks for "bytes=3000000-", the rest of the file.
                builder.header("RANGE", "bytes=" + startPos + "-");
                Request request = builder.build();
                Response response = null;
                try {
                    // A failed call leaves response null, which leads to MSG_DOWNLOAD_FAILED
                    // below.
                    response = AppContext.getInstance().okHttpClient.newCall(request).execute();
                } catch (IOException ignored) {
                }

                if (response != null && response.isSuccessful()) {
                    // 判断SD卡是否存在
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        InputStream inputStream = null;
                        RandomAccessFile accessFile = null;
                        try {
                            //获取数据流
                            long total = response.body().contentLength();
                            inputStream = response.body().byteStream();
                            // 判断文件目录是否存在
                            File file = new File(storageDir);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            File APKFile = new File(storageDir, apkName);
                            // 打开一个随机访问文件流，按读写方式
                            accessFile = new RandomAccessFile(APKFile, "rw");
                            // 设置开始位置. A server that ignores the range sends the whole file (200, not
                            // 206), which is then written from the start.
                            if (response.code() != 206) {
                                startOffset = 0;
                            }
                            accessFile.seek(startOffset);

                            long readTotal = 0L;
                            byte[] b = new byte[1024];

                            int len;
                            long lastProgress = -1;
                            // The loop ends at end of stream or when cancelled, and both paths
                            // report completion below.
                            while (!cancelled && (len = inputStream.read(b)) != -1) {
                                readTotal += (long) len;
                                // Progress is an absolute byte position; after the first 1024
                                // bytes of the example above it is 3,001,024.
                                progress = startOffset + readTotal;
                                if (lastProgress < progress && progress >= 0) {
                                    lastProgress = progress;
                                    EventBus.getDefault().post(new EventMessage.ProgressEvent(progress, startOffset + total));
                                }
                                downloading = true;
                                handler.sendEmptyMessage(MSG_PROGRESS);
                                accessFile.write(b, 0, len);
                            }
                            handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                            downloading = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);

                        } finally {
                            // Runs only once a successful response was received on mounted
                            // storage; the failure branches below neither post the end event nor
                            // stop the service.
                            EventBus.getDefault().post(new EventMessage.ProgressEvent(-1L, -1L));
                            stopSelf();
                            IoUtils.closeQuietly(inputStream);
                            IoUtils.closeQuietly(accessFile);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                }
            }
        }
    }

}
