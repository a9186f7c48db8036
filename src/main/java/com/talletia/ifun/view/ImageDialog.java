/*
 * Dialog that shows one image loaded by URL with Universal Image Loader and closes when the image
 * is tapped. Its layout is set in onCreate, so showDialog calls show() before loading.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talletia.ifun.R;

public class ImageDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    //图片
    private ImageView mImageView;
    private DisplayImageOptions mOptions;

    public ImageDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view and options are built here rather than in the constructor, so they
        // exist only once the dialog has been shown.
        init();
    }

    private void init() {
        initImageOption();
        View v = LayoutInflater.from(mContext).inflate(R.layout.image_dialog, null);
        setContentView(v);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mImageView.setOnClickListener(this);
    }

    public void showDialog(String imgUrl) {
        // show() must come first, because it triggers onCreate, which creates mImageView and
        // mOptions. Loading before that would target a null view.
        show();
        ImageLoader.getInstance().displayImage(imgUrl,mImageView,mOptions);
    }

    private void initImageOption() {
        // RGB_565 uses 2 bytes per pixel instead of 4, so a 1000 by 1000 image takes about 2 MB in
        // the memory cache. ImageScaleType.NONE keeps the full decoded size.
        mOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.faild_photo).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.NONE).build();
    }

    @Override
    public void onClick(View v) {
        // A tap on the image closes the dialog.
        dismiss();
    }

}
