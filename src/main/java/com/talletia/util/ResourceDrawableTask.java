/*
 * Decodes a drawable resource on a background thread and, back on the UI thread, shows it on a
 * weakly held view. An ImageView receives the result as its image, and any other view receives it
 * as its background.
 */
package com.talletia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;

import java.lang.ref.WeakReference;

public class ResourceDrawableTask extends AsyncTask<Integer, Void, BitmapDrawable> {
    private final WeakReference<View> viewRef;

    public ResourceDrawableTask(View view) {
        viewRef = new WeakReference<View>(view);
    }

    @Override
    protected BitmapDrawable doInBackground(Integer... params) {
        BitmapDrawable drawable = null;
        try {
            // params[0] is the resource id; a decode that runs out of memory or throws is logged
            // and yields null, so no image is applied.
            int id = params[0];
            Bitmap bitmap = BitmapFactory.decodeResource(App.getApplication().getResources(), id);
            if (bitmap != null) {
                drawable = new BitmapDrawable(App.getApplication().getResources(), bitmap);
            }
        } catch (OutOfMemoryError e) {
            Logger2.debug("ResourceDrawableTask", "oom");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A cancelled task discards its result even if decoding succeeded.
        if (isCancelled()) {
            drawable = null;
        }

        if (viewRef == null || drawable == null) {
            return;
        }

        // The view is held weakly, so one that has been collected in the meantime is skipped.
        View view = viewRef.get();
        if (view != null) {
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                image.setImageDrawable(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }
}
