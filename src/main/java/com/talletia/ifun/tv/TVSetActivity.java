/*
 * Runs a TV settings screen driven by remote keys, with rows to clear two cache folders, toggle a
 * stored message switch, open help, check for an app update and copy cached files to a USB disk
 * whose path is read from preferences. Each row's key listener acts on the key-up of its keys, and
 * the rest of the screen reacts to EventBus events received between onStart and onStop: cache
 * size, update badge, update download progress and copy progress. Copying runs on a worker thread
 * that walks both cache folders recursively and posts progress and finished events back to the
 * main thread. The fields copying, copySuccess, copySourcePath, copyTargetPath and copyProgress
 * are shared between that worker thread and the main-thread handlers.
 */
package com.talletia.ifun.tv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.activity.FQAActivity;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.event.CopyFinishedEvent;
import com.talletia.ifun.event.CopyProgressEvent;
import com.talletia.ifun.application.App;
import com.talletia.ifun.im.CacheUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.ResourceDrawableTask;
import com.talletia.util.CommonUtil;
import com.talletia.util.PreferenceStore;
import com.talletia.util.AppUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TVSetActivity extends Activity {

    private LinearLayout clearCacheLayout;
    private TextView cacheSizeText;
    private LinearLayout msgLayout;
    private TextView msgSwitchText;
    private RelativeLayout versionLayout;
    private TextView versionNoText;
    private TextView newVerText;
    private LinearLayout helpLayout;
    /**
     * Both cache paths are set in onCreate before initViews reads them; clearing, size display and
     * copying all act on these two folders.
     */
    public String appCacheDir;
    public String sdcardCacheDir;
    private ProgressBar versionProgressBar;
    private LinearLayout copyLayout;
    String uDiskPath;
    /**
     * Reset at the start of each copy run and set to true by copyFile whenever any single file
     * finishes, so one copied file is enough to make it true.
     */
    boolean copySuccess;
    /**
     * Guards copyToUDisk so a second key press while a copy thread runs shows a toast instead of
     * starting another thread.
     */
    boolean copying;
    /**
     * Created lazily by the ProgressEvent handler and set back to null when a negative position
     * arrives.
     */
    ProgressDialog downloadDialog;
    /**
     * While true, download progress events cannot create the download dialog; the version row
     * clears it so progress is shown only after the user asks for an update here.
     */
    boolean downloadPrompted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_set_activity);
        // The app cache folder is the library's cache directory with a "/tuitui" subfolder, so it
        // depends on the context's storage.
        appCacheDir = StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath()+"/tuitui";
        sdcardCacheDir = "/sdcard/tuitui/cache";
        // Starts true so progress events that arrive before the user presses the version row do
        // not open a dialog.
        downloadPrompted = true;
        initViews();
        setKeyListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop mean non-sticky events posted while the
        // screen is stopped are missed; the sticky VisibilityEvent is still delivered on
        // registering.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        ImageView bkgView = (ImageView) findViewById(R.id.image);
        new ResourceDrawableTask(bkgView).execute(new Integer[]{R.drawable.photo});
        clearCacheLayout = (LinearLayout) findViewById(R.id.clear_cache);
        cacheSizeText = (TextView) findViewById(R.id.cache);
        // The first size shown counts only the two folders on disk; the DoubleEvent handler later
        // adds the value it receives to a fresh count of the same folders.
        double cacheSize = CommonUtil.getFolderSize(new File(appCacheDir)) + CommonUtil.getFolderSize(new File(sdcardCacheDir));
        showCacheSize(cacheSize);
        CacheUtils.queryCacheSize();
        msgLayout = (LinearLayout) findViewById(R.id.msg);
        helpLayout = (LinearLayout) findViewById(R.id.help);
        versionLayout = (RelativeLayout) findViewById(R.id.version);
        newVerText = (TextView) findViewById(R.id.new_ver);
        versionProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        versionNoText = (TextView) findViewById(R.id.version_no);
        versionNoText.setText(getAppVersion());
        msgSwitchText = (TextView) findViewById(R.id.msg_switch);
        PreferenceStore prefs = PreferenceStore.getInstance();
        // With no stored value the label keeps the text from the layout.
        if (prefs.contains("MSG_SWITCH")) {
            String msgSwitch = (String) prefs.getValue("MSG_SWITCH", "开启");
            msgSwitchText.setText(msgSwitch);
        }
        copyLayout = (LinearLayout) findViewById(R.id.copy);
    }

    private void setKeyListeners() {
        clearCacheLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // These keys are consumed on both down and up so focus does not move off the row,
                // but the dialog opens only on ACTION_UP, so one press triggers it once; other
                // keys return false and keep normal focus moves.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) showClearCacheDialog();
                    return true;
                } else return false;
            }
        });
        msgLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the other rows, left also triggers here, since either direction flips the
                // two-state switch.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        toggleMsgSwitch();
                        // This runs only for the up event of a key press.
                        CommonUtil.trackEvent(TVSetActivity.this, "tv_msg_switch");
                    }
                    return true;
                } else return false;
            }
        });
        helpLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // The help screen is opened with a boolean "dmr" extra set to true.
                        Intent intent = new Intent(TVSetActivity.this, FQAActivity.class).putExtra("dmr", true);
                        startActivity(intent);
                        CommonUtil.trackEvent(TVSetActivity.this, "tv_help");
                    }
                    return true;
                } else return false;
            }
        });
        versionLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Clearing the flag lets the next ProgressEvent create the download
                        // dialog; if a dialog already exists from an earlier press it is shown
                        // again rather than checking once more.
                        downloadPrompted = false;
                        if (downloadDialog == null) checkUpdate();
                        else downloadDialog.show();
                    }
                    return true;
                }
                return false;
            }
        });
        copyLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        CommonUtil.trackEvent(TVSetActivity.this, "tv_copy_to_udisk");
                        // From API 23 the read permission is asked at runtime with request code 2,
                        // and the copy then continues in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(TVSetActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            } else {
                                copyToUDisk();
                            }
                        } else {
                            copyToUDisk();
                        }

                    }
                    return true;
                } else return false;
            }
        });
    }

    final void showClearCacheDialog() {
        // The test compares the displayed text with "0", which showCacheSize writes when the
        // rounded size is zero; any other text, such as "0.50KB", opens the dialog.
        if (cacheSizeText.getText().toString().equalsIgnoreCase("0")) {
            ToastDialogs.showWhiteToast(TVSetActivity.this, "空空如也，感觉好清爽~~");
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(TVSetActivity.this).create();
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its content view is replaced and its width changed, so its
        // window exists when these are applied.
        dialog.show();
        View view = getLayoutInflater().inflate(R.layout.clearcache_dialog, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.scaleDimension(this, getResources().getDimension(R.dimen.x440));
        dialog.getWindow().setAttributes(lp);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
        TextView confirmButton = (TextView) view.findViewById(R.id.confirm);
        // Focus starts on cancel so a confirm key pressed right away dismisses instead of
        // deleting.
        cancelButton.requestFocus();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.trackEvent(TVSetActivity.this, "tv_clear_cache");
                // Confirming clears the CacheUtils cache and deletes both folders; the displayed
                // size is not recomputed here.
                CacheUtils.clearCache2();
                CommonUtil.deleteFiles(new File(appCacheDir));
                CommonUtil.deleteFiles(new File(sdcardCacheDir));
                dialog.dismiss();
            }
        });
    }

    final void toggleMsgSwitch() {
        // The text is trimmed before comparing; any value other than the on label switches to on,
        // so an unexpected stored string resets the switch on the next press.
        String msgSwitch = msgSwitchText.getText().toString().trim();
        if (msgSwitch.equals("开启")) {
            msgSwitchText.setText("关闭");
            PreferenceStore.getInstance().putValue("MSG_SWITCH", "关闭");
        } else {
            msgSwitchText.setText("开启");
            PreferenceStore.getInstance().putValue("MSG_SWITCH", "开启");
        }
    }

    private String getAppVersion() {
        // This fallback is returned if the package lookup throws NameNotFoundException.
        String version = "V1.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    final void checkUpdate() {
        if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
            // The update check runs only when a network is available; its progress then comes back
            // through the StartEvent, VisibilityEvent and ProgressEvent handlers.
            new AppUpdater(TVSetActivity.this, false).checkUpdate();
        } else {
            ToastDialogs.showWhiteToast(TVSetActivity.this, "网络不可用，请打开网络后重试");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void handleMessage(EventMessage.DoubleEvent event) {
        // The event's value is added to the on-disk size of both folders before display.
        double cacheSize = event.getValue() + CommonUtil.getFolderSize(new File(appCacheDir)) + CommonUtil.getFolderSize(new File(sdcardCacheDir));
        showCacheSize(cacheSize);
    }

    private void showCacheSize(double cacheSize) {
        // Sizes under 0.5 round to 0 and show "0"; 512 gives 512/1024 = "0.50KB"; 3,145,728 is at
        // least 1024*1024, so it shows "3.00MB".
        if (Math.round(cacheSize) == 0) cacheSizeText.setText("0");
        else if (cacheSize < 1024 * 1024) {
            cacheSizeText.setText(String.format("%.2f", cacheSize / 1024) + "KB");
        } else {
            cacheSizeText.setText(String.format("%.2f", cacheSize / (1024 * 1024)) + "MB");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void handleMessage(EventMessage.StartEvent event) {
        // A StartEvent hides the version row's spinner.
        versionProgressBar.setVisibility(View.GONE);
    }

    /**
     * Sticky delivery means the last posted visibility reaches this screen even when it was posted
     * before onStart registered it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.VisibilityEvent event) {
        if(event.getVisible()) newVerText.setVisibility(View.VISIBLE);
        else newVerText.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    final void copyToUDisk() {

        // The disk path is reread from preferences on each attempt; an empty string means no disk
        // was detected.
        uDiskPath = (String) PreferenceStore.getInstance().getValue("uDiskPathString", "");
        if (!uDiskPath.isEmpty() && !copying) {
            // The flag is set before the worker thread starts, and the guard above reads it to
            // refuse a second copy while this one runs.
            copying = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both folders are copied into the same "/tuitui/" folder on the disk; only
                    // the app cache gets the image renaming rule, through its true flag.
                    copySuccess = false;
                    int res1 = copyDirectory(appCacheDir, uDiskPath + "/tuitui/", true);
                    int res2 = copyDirectory(sdcardCacheDir, uDiskPath + "/tuitui/", false);
                    // The finished event is posted before the toasts so the progress dialog is
                    // dismissed however the copy ended.
                    EventBus.getDefault().post(new CopyFinishedEvent());
                    // Neither cache folder existing means there is no data. Failures are checked
                    // before copySuccess, so "done" is shown only when no file failed.
                    boolean missing1 = !new File(appCacheDir).exists();
                    boolean missing2 = !new File(sdcardCacheDir).exists();
                    // A -1 caused by a missing folder does not count as failure, but -1 from a
                    // file that threw while its folder exists does, as do -2 and -3; for example
                    // res1 = -1 with the folder present makes failed true.
                    boolean failed = (res1 < 0 && !(res1 == -1 && missing1)) || (res2 < 0 && !(res2 == -1 && missing2));
                    if (missing1 && missing2) {
                        ToastDialogs.showWhiteToast(getApplicationContext(), "本地无可拷贝的数据！");
                    } else if (res1 == -2 || res2 == -2) {
                        ToastDialogs.showWhiteToast(App.getContext(),
                                "拷贝失败！，请检查U盘是否插好！");
                    } else if (copySuccess && !failed) {
                        ToastDialogs.showWhiteToast(App.getContext(),
                                "拷贝完成！");
                    }

                    // The flag is cleared after the result toasts on every path through the
                    // checks, allowing the next copy.
                    copying = false;
                }
            }).start();
        } else if (uDiskPath.isEmpty()) {
            ToastDialogs.showWhiteToast(getApplicationContext(), "未检测到U盘，请重新插入！");
        } else
            ToastDialogs.showWhiteToast(getApplicationContext(), "正在拷贝中...");


    }

    /**
     * Overwritten on every call, including nested ones, so they name the folder pair being copied
     * at that moment; the progress handler reads them on the main thread.
     */
    private String copySourcePath;
    private String copyTargetPath;

    /**
     * Returns 0 when all files copy, -1 when the source is missing or a file copy threw, -2 for
     * low disk space and -3 when the target cannot be created; it stops at the first negative
     * result.
     */
    public int copyDirectory(String sourceDir, String targetDir, boolean isUniveral) {
        copySourcePath = sourceDir;
        copyTargetPath = targetDir;
        File t = new File(sourceDir);
        if (!t.exists()) {
            return -1;
        }
        File[] file = t.listFiles();
        File c = new File(targetDir);
        if (!c.exists()) {
            if (!c.mkdirs()) {
                ToastDialogs.showWhiteToast(App.getContext(), "该电视/盒子系统不支持拷贝功能！");
                return -3;
            }
        }
        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
                // Subfolders are copied into the matching subfolder under the target. A negative
                // result from the nested call is returned.
                int sub = copyDirectory(file[i].getPath() + "/", targetDir + file[i].getName() + "/", isUniveral);
                if (sub < 0) return sub;

            } else {
                int ret;
                // files from the image cache get a .jpg extension
                if (isUniveral && file[i].getPath().contains("images")) {
                    ret = copyFile(file[i].getPath(), targetDir + file[i].getName() + ".jpg");
                } else {
                    ret = copyFile(file[i].getPath(), targetDir + file[i].getName());
                }
                if (ret < 0) return ret;
            }

        }
        return 0;
    }

    /**
     * Percent of the current file copied, written by the worker thread and read by the progress
     * event handler.
     */
    private int copyProgress;

    public int copyFile(String oldPath, String newPath) {
        int result = 0;
        InputStream inStream = null;
        OutputStream fs = null;
        try {
            int index = 0;
            int byteread = 0;
            int bytesum = 0;
            int byteTotal = 0;
            copyProgress = 0;
            inStream = new FileInputStream(oldPath);
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            // The total comes from available() before reading; an empty file reads nothing at once
            // and skips the loop, still setting copySuccess.
            byteTotal = inStream.available();
            while ((byteread = inStream.read(buffer)) > 0) {
                bytesum += byteread;
                // For a 2,560-byte file read in 1,024-byte chunks the percent goes 40, 80, 100; an
                // event is posted only when it rises, so at most about one hundred events per
                // file.
                copyProgress = (int) ((float) bytesum / byteTotal * 100);
                if (copyProgress > index) {
                    index = copyProgress;
                    EventBus.getDefault().post(new CopyProgressEvent(oldPath, copyProgress));
                }

                fs.write(buffer, 0, byteread);
            }
            // Success is marked after the whole file is written, before the streams are closed.
            copySuccess = true;
            inStream.close();
            fs.close();

        } catch (Exception e) {
            // On any exception, free space on the disk path below 50 and not negative is treated
            // as a full or removed disk and returns -2; otherwise the exception message is shown
            // and -1 is returned.
            int free_size = CommonUtil.getFreeSpace((String) PreferenceStore.getInstance().getValue("uDiskPathString", ""));
            if (free_size < 50 && free_size >= 0) {
                ToastDialogs.showWhiteToast(App.getContext(),
                        "外设U盘内存不足或者U盘不存在！" + free_size);
                return -2;
            } else {
                ToastDialogs.showWhiteToast(App.getContext(),
                        "拷贝发生异常!" + e.getMessage());
                result = -1;
            }

        } finally {
            // The finally block closes both streams again quietly, which also covers the exception
            // path where the closes above were skipped.
            IoUtils.closeQuietly(inStream);
            IoUtils.closeQuietly(fs);
        }
        return result;
    }

    private ProgressBar copyProgressBar;
    private Dialog copyProgressDialog;
    private TextView copyNameText;
    private TextView copyTitleText;

    private void showCopyProgressDialog() {
        // The dialog and its views are built once and reused for every later progress event.
        if (copyProgressDialog == null) {
            copyProgressDialog = new Dialog(this, R.style.new_dialog);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.copy_progress_dialog, null);
            copyProgressBar = (ProgressBar) view.findViewById(R.id.copy_progress);
            copyNameText = (TextView) view.findViewById(R.id.name);
            copyTitleText = (TextView) view.findViewById(R.id.title);
            copyProgressDialog.setContentView(view);
            WindowManager.LayoutParams lp = copyProgressDialog.getWindow().getAttributes();
            lp.width = CommonUtil.scaleDimension(this, getResources().getDimension(R.dimen.x500));
            copyProgressDialog.getWindow().setAttributes(lp);

        }
        if (!copyProgressDialog.isShowing()) copyProgressDialog.show();
    }

    private void dismissCopyProgressDialog() {
        if (copyProgressDialog != null && copyProgressDialog.isShowing()) copyProgressDialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(CopyProgressEvent event) {
        showCopyProgressDialog();
        // The bar is set from the shared copyProgress field, and the title from the current source
        // and target folders.
        copyProgressBar.setProgress(copyProgress);
        String path = event.path;
        int lastSlash = path.lastIndexOf("/");
        // Only the part after the last slash is shown; a path with no slash is shown whole.
        String fileName = (lastSlash == -1) ? path : path.substring(lastSlash + 1);
        copyNameText.setText("名称：" + fileName);
        copyTitleText.setText("正在从 " + copySourcePath + " 复制到 " + copyTargetPath);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(CopyFinishedEvent event) {
        dismissCopyProgressDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ProgressEvent event) {
        // A non-negative position updates the dialog only when it already exists or the user
        // pressed the version row; a negative position dismisses it and clears the field so the
        // next press starts a fresh check.
        if (event.position >= 0 && (downloadDialog != null || !downloadPrompted)) {
            if (downloadDialog == null && !downloadPrompted) {
                downloadDialog = new ProgressDialog(TVSetActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                downloadDialog.setTitle("下载中，请稍等...");
                downloadDialog.setIcon(R.drawable.icon_small);
                downloadDialog.setCancelable(true);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The maximum is the duration cast to int, and progress is shown in megabytes, for
                // example a position of 1,572,864 formats as 1.50M.
                downloadDialog.setMax((int) event.duration);
                downloadDialog.show();
            }
            downloadDialog.setProgress((int) event.position);
            float progress = event.position / 1024f / 1024;
            float length = event.duration / 1024f / 1024;
            downloadDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", progress, length));
        } else {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the one the copy row uses when it asks for read permission.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Besides the grant result, the app-op for reading external storage is checked
                // before copying; either denial shows the same no-permission toast.
                if ( CommonUtil.isOpAllowed(this, "android:read_external_storage")) {
                    copyToUDisk();
                }else {
                    ToastDialogs.showWhiteToast(App.getContext(),
                            "无操作权限!");
                }
            } else {
                ToastDialogs.showWhiteToast(App.getContext(),
                        "无操作权限!");
            }
        }
    }
}
