package com.talletia.ifun.view.subscaleview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * The served subsampling-scale-image-view with the D-pad extras the TV viewers use: zoom about
 * the centre and pan by key presses.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {
    private static final float ZOOM_STEP = 1.5f;
    private static final float MAX_ZOOM = 4f;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation_(int orientation) {
        setOrientation(orientation);
    }

    /** True while the image is shown larger than its fitted (minimum) scale. */
    public boolean isZooming() {
        return isReady() && getScale() > getMinScale();
    }

    /**
     * The library caps the scale by the screen's density, which leaves a picture that fits the
     * screen no room: a zoom step may enlarge it up to MAX_ZOOM times its fitted size.
     */
    public void centerZoomIn() {
        setMaxScale(Math.max(getMaxScale(), getMinScale() * MAX_ZOOM));
        zoomTo(Math.min(getMaxScale(), getScale() * ZOOM_STEP));
    }

    public void centerZoomOut() {
        zoomTo(Math.max(getMinScale(), getScale() / ZOOM_STEP));
    }

    private void zoomTo(float scale) {
        PointF center = getCenter();
        if (isReady() && center != null) {
            AnimationBuilder animation = animateScaleAndCenter(scale, center);
            if (animation != null) {
                animation.start();
            }
        }
    }

    /** Moves the image dx view pixels to the right (a negative dx moves it left). */
    public void simulateMoveEventOnTvX(float dx) {
        moveBy(dx, 0);
    }

    public void simulateMoveEventOnTvY(float dy) {
        moveBy(0, dy);
    }

    private void moveBy(float dx, float dy) {
        PointF center = getCenter();
        if (isReady() && center != null) {
            setScaleAndCenter(getScale(), new PointF(center.x - dx / getScale(), center.y - dy / getScale()));
        }
    }
}
