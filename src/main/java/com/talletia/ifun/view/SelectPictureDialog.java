/*
 * An abstract bottom dialog that lets the user take a photo, pick one from the gallery, or cancel.
 * By default the two buttons call takePhoto and choseImageFromLocal. On Android 6.0 and later
 * these first request any missing runtime permissions through the host Fragment or Activity. They
 * then start the camera or the picker through that same host, so results reach the host's
 * onActivityResult under the REQUEST_CODE_START_ codes. The host must forward
 * onRequestPermissionsResult here, which either resumes the launch or calls the subclass's
 * onPermissionsRejected.
 */
package com.talletia.ifun.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 选择图片(拍照/相册)对话框
 */
public abstract class SelectPictureDialog extends Dialog implements View.OnClickListener {
    private static final int FROM_ACTIVITY = 1;
    private static final int FROM_FRAGMENT = 2;

    /**
     * Hosts are held weakly so the dialog does not keep them reachable. Each permission request
     * and launch checks get() for null and logs a warning instead of acting.
     */
    private WeakReference<Activity> mRefActivity;

    private WeakReference<Fragment> mRefFragment;

    /**
     * Chooses which host handles permission requests and launches. The Fragment constructor
     * overwrites the value set by the Activity constructor it delegates to.
     */
    private int mFrom;


    /**
     * Codes 0 and 1 go to requestPermissions and come back in onRequestPermissionsResult. Codes 2
     * to 5 go to startActivityForResult, so the host tells those results apart in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_PERMISSIONS_CAMERA = 0;//拍照的请求码
    public static final int REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE = 1;//获取图册的请求码

    public static final int REQUEST_CODE_START_SYSTEM_PICTURE = 2;//打开系统图库;
    public static final int REQUEST_CODE_START_SYSTEM_CAMERA = 3;//打开系统相机;
    public static final int REQUEST_CODE_START_CROP_TAKE_PHOTO_RETURN = 4;//拍照后裁剪图片返回Bitmap;
    public static final int REQUEST_CODE_START_CROP_PIC_PHOTO_SAVE = 5;//选择图片后裁剪图片并保存本地;


    /**
     * A custom listener replaces the default handling of its button; the cancel button always uses
     * onClick.
     */
    private View.OnClickListener shootClickListener;       //拍摄按钮的点击事件
    private View.OnClickListener photoClickListener;       //相册按钮的点击事件

    /**
     * Built once when the dialog is constructed, so every photo taken through the same instance
     * targets this one file unless setTakePhotoSavePath replaces it.
     */
    private File takePhotoSavePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
            File.separator + "Camera" + File.separator + System.currentTimeMillis() + ".jpg");//拍照保存文件路径
    private TextView vTvShoot;
    private TextView vTvPhoto;
    private TextView vTvCancle;


    public SelectPictureDialog(@NonNull Activity activity) {
        super(activity, R.style.select_picture_dialog);
        mRefActivity = new WeakReference<>(activity);
        mFrom = FROM_ACTIVITY;
        setCanceledOnTouchOutside(false);
    }

    public SelectPictureDialog(@NonNull Fragment fragment) {
        // Delegates first so the Activity reference and theme are set, then switches routing to
        // the Fragment.
        this(fragment.getActivity());
        mRefFragment = new WeakReference<>(fragment);
        mFrom = FROM_FRAGMENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示Title
        setContentView(R.layout.select_picture_dialog);
        initView();
    }

    private void initView() {
        vTvShoot = (TextView) findViewById(R.id.dialog_select_picture_tv_shoot);
        vTvPhoto = (TextView) findViewById(R.id.dialog_select_picture_tv_photo);
        vTvCancle = (TextView) findViewById(R.id.dialog_select_picture_tv_cancle);

        // Listeners set before onCreate are only stored, so they are attached here; setters called
        // after onCreate attach them to the views directly.
        if (shootClickListener != null) {
            vTvShoot.setOnClickListener(shootClickListener);
        } else {
            vTvShoot.setOnClickListener(this);
        }

        if (photoClickListener != null) {
            vTvPhoto.setOnClickListener(photoClickListener);
        } else {
            vTvPhoto.setOnClickListener(this);
        }
        vTvCancle.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Pins the window to the bottom at full width with a height fitted to its content, and
            // clears the decor padding so the content reaches the edges.
            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(wlp);
        }
    }

    /**
     * 设置拍摄按钮的点击事件
     */
    public void setShootOnClickListener(View.OnClickListener shootOnClickListener) {
        this.shootClickListener = shootOnClickListener;
        if (vTvShoot != null) {
            vTvShoot.setOnClickListener(shootClickListener);
        }
    }

    /**
     * 设置相册按钮的点击事件
     */
    public void setPhotoOnClickListener(View.OnClickListener photoOnClickListener) {
        this.photoClickListener = photoOnClickListener;
        if (vTvPhoto != null) {
            vTvPhoto.setOnClickListener(photoOnClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_select_picture_tv_shoot://拍照
                takePhoto();
                // The result is delivered to the host, not to this dialog, so the dialog can be
                // dismissed right after the request starts.
                dismiss();
                break;
            case R.id.dialog_select_picture_tv_photo://图册
                choseImageFromLocal();
                dismiss();
                break;
            case R.id.dialog_select_picture_tv_cancle://取消
                dismiss();
                break;
        }
    }


    /**
     * 拍照事件处理
     */
    public void takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCamera = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            int permissionWriteExtrenal = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionReadExtrenal = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            // Collects only the permissions still denied. For example, if storage access is
            // already granted, only CAMERA is requested.
            List<String> permissions = new ArrayList<>();
            if (permissionCamera == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissionWriteExtrenal == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionReadExtrenal == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // If nothing is missing the camera starts at once; otherwise the launch waits for
            // onRequestPermissionsResult with code 0.
            if (permissions.size() == 0) {
                startTakePhotoIntent();
            } else {
                if (mFrom == FROM_FRAGMENT && mRefFragment != null && mRefFragment.get() != null && permissions.size() > 0) {
                    mRefFragment.get().requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS_CAMERA);
                } else if (mFrom == FROM_ACTIVITY && mRefActivity != null && mRefActivity.get() != null && permissions.size() > 0) {
                    mRefActivity.get().requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS_CAMERA);
                } else {
                    // Reached when the weakly held host has been collected, so nothing is
                    // requested.
                    Logger2.warn("DK", "启动系统相机时,Activity或Fragment可能已经销毁");
                }
            }
        } else {
            // Below Android 6.0 permissions are granted at install time, so the camera starts
            // directly.
            startTakePhotoIntent();
        }
    }

    public void startTakePhotoIntent() {
        // Splits the target path so its folder can be created before the camera writes to it.
        String path = takePhotoSavePath.getParent();
        String name = takePhotoSavePath.getName();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File tempFile = new File(path, name);
        //跳转到系统相机Activity
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.talletia.ifun.fileprovider", tempFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        // The camera writes the picture to EXTRA_OUTPUT, so when code 3 returns the host can read
        // it from getTakePhotoSavePath.
        startActivityForResult(intent, REQUEST_CODE_START_SYSTEM_CAMERA);
    }

    /**
     * 打开相册(图库)
     */
    public void choseImageFromLocal() {
        // Browsing the gallery needs only READ_EXTERNAL_STORAGE. If it is denied, the picker waits
        // for onRequestPermissionsResult with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionReadExternalStorage = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionReadExternalStorage == PackageManager.PERMISSION_DENIED) {
                if (mFrom == FROM_FRAGMENT && mRefFragment != null && mRefFragment.get() != null) {
                    mRefFragment.get().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE);
                } else if (mFrom == FROM_ACTIVITY && mRefActivity != null && mRefActivity.get() != null) {
                    mRefActivity.get().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE);
                } else {
                    Logger2.warn("DK", "打开系统图库时,Activity或Fragment可能已经销毁");
                }
            } else {
                startChoseImageIntent();
            }
        } else {
            startChoseImageIntent();
        }

    }

    /**
     * 打开系统图库
     */
    public void startChoseImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_START_SYSTEM_PICTURE);
    }

    //通过Activity或Fragment启动,结果回调到其onActivityResult(int requestCode, int resultCode, Intent data)
    private void startActivityForResult(Intent intent, int requestCode) {
        // If the weakly held host is gone, the launch is dropped with only a logged warning.
        if (mFrom == FROM_FRAGMENT && mRefFragment != null && mRefFragment.get() != null) {
            mRefFragment.get().startActivityForResult(intent, requestCode);
        } else if (mFrom == FROM_ACTIVITY && mRefActivity != null && mRefActivity.get() != null) {
            mRefActivity.get().startActivityForResult(intent, requestCode);
        } else {
            Logger2.warn("DK", "Fragment和Activity实例为空!");
        }

    }

    /**
     * 拍照后裁剪图片
     */
    public void cropPhoto(Uri data) {
        // Uses return-data, so the cropped image comes back inside the result intent under code 4
        // and no output file is involved.
        cropPhoto(data, true, null, null);
    }

    /**
     * 图库后裁剪图片
     */
    public void cropPhoto(Uri data, String outputPath, String outputName) {
        // Writes the crop to outputPath/outputName as JPEG and reports back under code 5.
        cropPhoto(data, false, outputPath, outputName);
    }

    private void cropPhoto(Uri data, boolean isReturnData, String outputPath, String outputName) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // Asks for a 1:1 crop scaled to 250 by 250 pixels; these extras are read by whichever app
        // handles the crop action.
        intent.putExtra("crop", "true");
        //设置裁剪框比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //返回图片的尺寸
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("return-data", isReturnData);
        if (isReturnData) {
            startActivityForResult(intent, REQUEST_CODE_START_CROP_TAKE_PHOTO_RETURN);
        } else {
            try {
                // A null outputPath or outputName makes the File constructor throw
                // NullPointerException, which the catch turns into a toast and an error report.
                // The folder is created first so the crop result has somewhere to be written.
                File outputFilePath = new File(outputPath);
                if (!outputFilePath.exists()) {
                    outputFilePath.mkdirs();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath, outputName)));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, REQUEST_CODE_START_CROP_PIC_PHOTO_SAVE);
            } catch (Exception e) {
                ToastDialogs.showWhiteToast(getContext(), "照片裁剪失败！");
                CrashUtils.reportError("SelectPictureDialog:照片裁剪失败,outputPath is null ? " + (outputPath == null));
            }
        }
    }

    /**
     * 针对权限申请
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果(成功或失败)
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults is handled as a rejection. For the camera request every missing
        // permission (CAMERA, WRITE, READ) must be granted.
        if (requestCode == REQUEST_CODE_PERMISSIONS_CAMERA) {
            if (isAllGranted(grantResults)) {
                // A granted permission is not enough on its own: CommonUtils.isAppOpAllowed is
                // also checked for the camera op, and a false result goes to onPermissionsRejected
                // just like a denial.
                if (CommonUtils.isAppOpAllowed(getContext(), "android:camera")) {
                    startTakePhotoIntent();//所有申请的权限均已同意
                } else {
                    onPermissionsRejected(requestCode, permissions, grantResults);
                }
            } else {
                onPermissionsRejected(requestCode, permissions, grantResults);
            }
        } else if (requestCode == REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE) {
            // Only one permission is requested under this code, so only the first result is
            // checked. Request codes other than 0 and 1 are ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (CommonUtils.isAppOpAllowed(getContext(), "android:read_external_storage")) {
                    startChoseImageIntent();
                } else {
                    onPermissionsRejected(requestCode, permissions, grantResults);
                }
            } else {
                onPermissionsRejected(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * 权限拒绝时的回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果(成功或失败)
     */
    public abstract void onPermissionsRejected(int requestCode, String[] permissions, int[] grantResults);

    private static boolean isAllGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        // A single entry that is not granted fails the whole request, e.g. {GRANTED, DENIED}
        // returns false; true is returned only when every entry is granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置拍照图片的保存路径
     */
    public void setTakePhotoSavePath(File imgPath) {
        // Affects only photos started after this call, because startTakePhotoIntent reads the
        // field each time and creates the file's parent folder.
        this.takePhotoSavePath = imgPath;
    }

    public File getTakePhotoSavePath() {
        return takePhotoSavePath;
    }
}
