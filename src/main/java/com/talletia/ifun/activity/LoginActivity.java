/*
 * Image test screen with a path field prefilled to a JPEG under external storage. getImg decodes
 * that file, recompresses it at very low JPEG quality into a sibling file and has it
 * media-scanned; putImg sends the same file to object storage through OssService's resumable
 * upload on a background thread and logs progress and the result. Both handlers read the path
 * fresh from the field, so whatever the user types there is used.
 */
package com.talletia.ifun.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.server.OssService;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.util.MediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class LoginActivity extends BaseActivity
{
    private EditText pathEdit;
    private File storageDir;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    private void initViews()
    {
        // The path shown in the field is built from this root, so the default points at "<external
        // storage>/压缩图片/3.jpg".
        storageDir = Environment.getExternalStorageDirectory();
        pathEdit = (EditText) findViewById(R.id.act_login_edt_path);
        pathEdit.setText(storageDir.getAbsolutePath() + "/压缩图片/3.jpg");
        // Places the cursor at the end of the prefilled path so the user can edit the file name
        // directly.
        pathEdit.setSelection(pathEdit.getText().length());
    }

    public void getImg(View view)
    {
        String filePath = pathEdit.getText().toString();
        File file = new File(filePath);
        BitmapFactory.Options factory = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, so all size reduction comes from the JPEG
        // quality setting below.
        factory.inSampleSize = 1;
        Bitmap bm = BitmapFactory.decodeFile(filePath, factory);
        try
        {
            // The output is written next to the source file under a fixed name, so each run
            // overwrites the previous result.
            File saveFile = new File(file.getParent() + "/压缩后的图片(质量压缩).png");
            FileOutputStream fos = new FileOutputStream(saveFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Quality 12 on the 0–100 scale trades most detail for size; if decodeFile returned
            // null for an unreadable path, this call throws and the catch below only prints it.
            bm.compress(Bitmap.CompressFormat.JPEG, 12, bos);
            bos.flush();
            // Flushing and closing before the scan makes sure the whole file is on disk when
            // MediaScanner reads it.
            bos.close();

            MediaScanner mediaScanner = new MediaScanner(App.getContext(), saveFile);
            mediaScanner.scan();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void putImg(View view)
    {
        String filePath = pathEdit.getText().toString();
        File decodeFile = new File(filePath);

        // Built from the hex form of the path plus the file's modification time and length, so the
        // same unchanged file yields the same name.
        String objectName = "test/" + FormatUtils.toHex(filePath) + decodeFile.lastModified() + decodeFile.length() + ".jpg";

        Log.e("=====DK", "progress: ");
        // The upload is network I/O, which Android does not allow on the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The object key is "test/" plus the bare file name, so two files with the
                    // same name in different folders map to the same key; the true argument and
                    // callback are passed straight to OssService.
                    ResumableUploadResult uploadResult = OssService.getInstance().resumableUpload("test" + File.separator + decodeFile.getName(),
                            decodeFile.getAbsolutePath(), true, new OSSProgressCallback()
                            {
                                @Override
                                public void onProgress(Object request, long currentSize, long totalSize)
                                {
                                    // Called during the upload with bytes sent so far and the
                                    // total, e.g. "progress: 524288 / 2097152" halfway through a 2
                                    // MB file.
                                    Log.e("=====DK", "progress: " + currentSize + " / " + totalSize);
                                }
                            });
                    Log.e("=====DK", "url: " + uploadResult.getLocation() + " " + uploadResult.getStatusCode());
                }
                catch (Exception e)
                {
                    // Upload failures, including a missing file, end here and are only printed,
                    // with no message to the user.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
