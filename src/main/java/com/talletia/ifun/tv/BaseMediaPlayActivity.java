package com.talletia.ifun.tv;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public abstract class BaseMediaPlayActivity extends Activity {

    public String mediaDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns false when either the file name or mediaDir is null or empty. Otherwise it checks
     * for the file inside mediaDir.
     */
    public boolean hasMediaFile(String file){
        if (file != null && !file.isEmpty() && mediaDir != null && !mediaDir.isEmpty() ) {
            File video = new File(mediaDir,file);
            return video.exists();
        } else {
            return false;
        }
    }

    public abstract String resolveMediaPath(String path);
}
