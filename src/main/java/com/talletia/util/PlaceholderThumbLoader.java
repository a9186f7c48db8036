/*
 * Overrides the base loader's cache-and-task path by delegating to ImageLoader2 with a composite
 * key and two drawables chosen by the subclass's scheme.
 */
package com.talletia.util;

import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;

/**
 * 支持设置占位图的MediaThumbLoader抽象类
 */
public abstract class PlaceholderThumbLoader extends MediaThumbLoader {
    public static final String SEPARATOR = ",";

    /**
     * 通过 ImageLoader2 加载带占位图的缩略图；pause()/resume() 在此无效果
     */
    @Override
    public void showThumb(String path, boolean sync, ImageView imageView) {
        int resIdPlaceHolder = R.drawable.ic_dp_placeholder;
        int resIdLoadingBitmap;
        // Only the audio scheme gets the music loading image; every other scheme falls back to the
        // video one.
        if ("dptt_audio://".equals(getScheme())){
            resIdLoadingBitmap = R.drawable.img_def_loading_music_short;
        }
        else{
            resIdLoadingBitmap = R.drawable.img_def_loading_video_short;
        }

        String pathInCache = String.format("%s%s%s%s",String.valueOf(sync),SEPARATOR,getScheme(),path);
        ImageLoader2.loadWithPlaceholder(imageView, pathInCache,resIdPlaceHolder,resIdLoadingBitmap, 200, 200);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
