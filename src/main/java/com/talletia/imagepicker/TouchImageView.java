/*
 * Scales the image about the pinch focus through an image matrix, keeping the total zoom between 1
 * and 4 times.
 */
package com.talletia.imagepicker;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers (between 1x and 4x of the fitted image).
 */
public class TouchImageView extends ImageView {
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context) {
        super(context);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the total rather than the step. At scale 3, a pinch factor of 2 is cut to
                // 4/3, so the scale ends at 4.
                float factor = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())) / scale;
                if (scale == 1f && factor != 1f) {
                    // On the first zoom from 1x, this starts from the current fitted matrix so the
                    // image does not jump when switching to MATRIX scaling.
                    zoom.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                scale *= factor;
                zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Multi-finger touches and any touch while zoomed are consumed here; single touches at 1x
        // still reach normal ImageView handling such as clicks.
        return event.getPointerCount() > 1 || scale > 1f || super.onTouchEvent(event);
    }
}
