/*
 * Picks a file for a new photo and opens the camera screen to fill it. capturePhoto builds a path
 * under the public DCIM Camera folder, creating the folder if needed. It names the file from
 * today's date plus the current millisecond count, keeps it in photoFile and passes its absolute
 * path to CameraActivity.start. If the folder cannot be made, it shows a toast asking for storage
 * permission instead.
 */
package com.talletia.camera;

import android.content.Context;
import android.os.Environment;

import com.talletia.ifun.activity.CameraActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.im.ToastDialogs;

import java.io.File;

public class CameraPhotoCapture {
    public static final int REQUEST_CODE_CAPTURE = 0xc9;
    public static final int SUCCESS_CODE = 10000;
    private Context context;
    private File photoFile = null;

    public CameraPhotoCapture(Context context){
        this.context = context;
    }

    public void capturePhoto() {
        File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraFile = new File(dcimFile.getAbsolutePath() + "/Camera");
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there, and that must not count as failure.
        if (cameraFile.exists() || cameraFile.mkdirs()) {
            String dateString = DateUtils.formatNow("yyyy-MM-dd");
            String photoName = dateString + "_" + System.currentTimeMillis() + ".jpg";
            photoFile = new File(cameraFile, photoName);
            CameraActivity.start(context,photoFile.getAbsolutePath());
        } else {
            ToastDialogs.showCustomToast(App.getApplication(),"请打开存储权限！",1);
        }
    }
}
