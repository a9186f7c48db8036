/*
 * Draws the scanning overlay from the framing rectangle that the camera manager reports. Each draw
 * shades the four bands around the frame, strokes the frame, moves the scan line down, draws and
 * clears the points gathered since the last frame, then schedules the next redraw of the frame
 * area. Without a camera manager or a frame nothing is drawn and no redraw is scheduled.
 */
package com.talletia.ifun.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.talletia.ifun.scan.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dims the preview outside the framing square, draws its border, a moving scan line and the
 * points the decoder has found.
 */
public final class ViewfinderView extends View {
    /**
     * Milliseconds between animation frames.
     */
    private static final long ANIMATION_DELAY = 80L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    private CameraManager cameraManager;
    private int scanLineTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        // Points arrive from the decoder thread, so the list is locked here and in onDraw.
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        // Returning here also skips postInvalidateDelayed, so the animation stops until the view
        // is invalidated again.
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setStyle(Paint.Style.FILL);
        // Semi-transparent black, alpha 0x60 (96 of 255, about 38%).
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The +1 on bottom and right keeps the shading off the frame's last row and column.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(frame, paint);
        // The line steps 10 px per frame and restarts at the top once past the bottom. For a frame
        // from 100 to 400 it is drawn at 100, 110, and so on to 400, then 410, then 100 again.
        scanLineTop = scanLineTop < frame.top || scanLineTop > frame.bottom ? frame.top : scanLineTop + 10;
        canvas.drawLine(frame.left, scanLineTop, frame.right, scanLineTop, paint);
        paint.setStyle(Paint.Style.FILL);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                // Point coordinates are offset by the frame's top-left corner before drawing.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6, paint);
            }
            // Clearing after drawing means each point is shown for a single frame.
            possibleResultPoints.clear();
        }
        // Redraws only the frame area, so the scan line keeps moving every 80 ms.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
