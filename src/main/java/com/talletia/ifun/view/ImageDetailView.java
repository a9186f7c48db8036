/*
 * Full-size image page that stacks a preview image, a zoomable SubsamplingScaleImageView and a
 * circular progress bar from one layout. It exposes each child and drives the progress bar on a 0
 * to 100 scale. It loads a local path into the zoomable view, or a network URL through
 * ImageLoaderUtils, which is given this whole view.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talletia.ifun.R;
import com.talletia.ifun.image.ImageLoaderUtils;
import com.talletia.ifun.view.subscaleview.SubsamplingScaleImageView;

/**
 * 单张图片详情界面的View
 */
public class ImageDetailView extends RelativeLayout {
    private SubsamplingScaleImageView vImageView;
    private CircleProgressBar vProgressBar;
    private ImageView vIvPreview;

    /**
     * Every constructor ends in init, so the layout is inflated however the view is created.
     */
    public ImageDetailView(Context context) {
        super(context);
        init(context);
    }

    public ImageDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_detail_layout, this, true);
        vIvPreview = (ImageView) findViewById(R.id.image_detail_preview_iv);
        vImageView = (SubsamplingScaleImageView) findViewById(R.id.image_detail_imageView);
        vImageView.setOrientation(-1);

        vProgressBar = (CircleProgressBar) findViewById(R.id.image_detail_progressbar);
        // Progress runs from 0 to 100, so setProgress takes a percentage.
        vProgressBar.setProgressMax(100);
    }

    public SubsamplingScaleImageView getImageView() {
        return vImageView;
    }

    public ImageView getPreViewImageView() {
        return vIvPreview;
    }

    public CircleProgressBar getProgressBar() {
        return vProgressBar;
    }

    public boolean isProgressVisible() {
        return vProgressBar.getVisibility() == VISIBLE;
    }

    /**
     * 设置加载进度
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Any progress update makes the bar visible again, even after setProgressVisible(false).
        if (vProgressBar.getVisibility() != VISIBLE) {
            vProgressBar.setVisibility(VISIBLE);
        }
        vProgressBar.setProgress(progress);
    }

    /**
     * 设置进度可见性
     *
     * @param isVisible
     */
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            vProgressBar.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden bar takes no space.
            vProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 加载本地图片
     *
     * @param url
     */
    public void displayLocalImage(String url) {
        // Only the zoomable view is handed over here, unlike displayNetImage, which passes the
        // whole view.
        ImageLoaderUtils.loadImageWithPlaceholder(vImageView, url, R.drawable.add_pic, R.drawable.faild_photo);
    }

    /**
     * 加载网络图片
     *
     * @param url
     * @param options
     */
    public void displayNetImage(String url, DisplayImageOptions options) {
        // The whole view is passed, so the loader can reach any of the children through the
        // getters above.
        ImageLoaderUtils.displayDetailImage(this, url, options, R.drawable.ic_dp_placeholder, R.drawable.faild_photo);
    }
}
