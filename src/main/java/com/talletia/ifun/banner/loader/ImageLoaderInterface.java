package com.talletia.ifun.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Loads one banner picture into its view; createImageView may return null for a plain ImageView.
 */
public interface ImageLoaderInterface {
    void displayImage(Context context, Object path, View imageView);

    View createImageView(Context context);
}
