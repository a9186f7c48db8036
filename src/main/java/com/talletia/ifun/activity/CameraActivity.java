/*
 * Launches the camera app to write one photo to the path given in the "path" extra, then adds the
 * photo to the media store and closes. onCreate starts the capture, and onActivityResult closes
 * the screen whatever the result.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.talletia.util.MediaScanner;

import java.io.File;

/**
 * Takes one photo with the camera app into the given file and adds it to the media store.
 */
public class CameraActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private File photoFile;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, CameraActivity.class).putExtra("path", path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoFile = new File(getIntent().getStringExtra("path"));
        // The file is shared as a FileProvider content URI. The authority must match the provider
        // declared for the app, and the write grant lets the camera app fill the file.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.talletia.ifun.fileprovider", photoFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no app can handle the capture intent, the screen closes at once instead of waiting
        // for a result that will never come.
        if (capture.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        // After the activity is recreated, the capture is already running, so it is not started a
        // second time.
        if (savedInstanceState == null) {
            startActivityForResult(capture, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file is scanned only when the capture succeeded and the camera actually wrote it.
        if (resultCode == RESULT_OK && photoFile.exists()) {
            new MediaScanner(this, photoFile).scan();
        }
        finish();
    }
}
