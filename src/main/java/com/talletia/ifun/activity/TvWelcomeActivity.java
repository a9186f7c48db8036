/*
 * Runs the TV splash screen: it gets privacy-policy agreement, then storage permission, and then
 * enters the TV home screen. In onCreate it loads the last agreed policy version from
 * PreferenceStore, hands it to PrivacyManager, and registers itself as the listener. When the
 * listener callback fires, the new version is saved and the storage check starts. Entering the app
 * starts the IM service, TVMainActivity and RenderingService, then closes this page. If permission
 * is refused, the user sees a long toast and the activity finishes.
 */
package com.talletia.ifun.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.beldevia.pocketbox.RenderingService;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.ToastUtils;
import com.talletia.ifun.manager.PrivacyManager;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.ifun.tv.TVMainActivity;
import com.talletia.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class TvWelcomeActivity extends BaseActivity implements PrivacyManager.PrivacyListener {
    private ImageView welcomeImage;

    @Override
    protected String getPageName() {
        return "welcome";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_page1);
        welcomeImage = findViewById(R.id.welcome);
        //指定百度统计TV端的标识
        StatService.setForTv(this, true);
        // The value is read back as Integer, with 0 when nothing is stored, so it must always be
        // written as an Integer (as onPrivacyPolicyAgreed does).
        int oldVersion = (Integer) PreferenceStore.getInstance().getValue("privacyPolicyVersion", Integer.valueOf(0));
        PrivacyManager.getInstance().init(this, oldVersion);
        PrivacyManager.getInstance().setListener(this);
        // The listener is set before start, so a callback fired while start is running still
        // reaches this activity.
        PrivacyManager.getInstance().start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 启动首页
     */
    private void startMainActivity(Class clazz) {
        // The IM service starts before the home screen and RenderingService starts after it.
        // closePage then removes the splash screen from the task.
        OpenIMService.start(this);
        startActivity(new Intent(this, clazz));
        startService(new Intent(this, RenderingService.class));
        closePage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseImage();
    }

    /**
     * 释放首页图片
     */
    private void releaseImage() {
        // Sets the background to colour 0 (transparent) and drops the field, so the destroyed
        // activity no longer holds the view.
        welcomeImage.setBackgroundColor(0);
        welcomeImage = null;
    }

    /**
     * Left empty, so the back key cannot leave the splash screen while privacy and permission
     * checks are still pending.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 检测存储权限
     */
    private void checkPermissionsAndEnter() {
        // Below API 23, permissions are granted at install time, so the app goes straight to the
        // home screen.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasReadStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            if (hasReadStorage == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWriteStorage == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only the missing permissions are requested, with request code 1, which
            // onRequestPermissionsResult checks for. If none are missing, the app enters right
            // away.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
            } else {
                startMainActivity(TVMainActivity.class);
            }
        } else {
            startMainActivity(TVMainActivity.class);
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The decision uses only the first grant result. After that, write-storage access must
            // also pass CommonUtils.isAppOpAllowed; otherwise the 6000 ms toast is shown and the
            // activity finishes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (CommonUtils.isAppOpAllowed(this, AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE)) {
                    startMainActivity(TVMainActivity.class);
                } else {// 未打开权限
                    ToastUtils.showNewToast(this, 6000, "请在设置里打开存储权限后再使用应用！如无法打开权限请卸载后重装本应用！");
                    finish();
                }
            } else {
                ToastUtils.showNewToast(this, 6000, "请在设置里打开存储权限后再使用应用！如无法打开权限请卸载后重装本应用！");
                finish();
            }
        }
    }

    @Override
    public void onPrivacyPolicyAgreed(int versionCode) {
        // Version 0 or less is not saved. The permission check runs either way.
        if (versionCode > 0) {
            PreferenceStore.getInstance().putValue("privacyPolicyVersion", Integer.valueOf(versionCode));
        }
        checkPermissionsAndEnter();
    }
}
