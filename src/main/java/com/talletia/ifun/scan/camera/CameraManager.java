/*
 * Owns the single Camera instance: openDriver opens and configures it once and binds it to the
 * surface, startPreview and stopPreview track whether frames flow, and each requestPreviewFrame
 * arms one frame for the decoder's handler. The framing square is computed from the screen size,
 * mapped into preview coordinates and cached until closeDriver, and buildLuminanceSource crops
 * each frame to it for ZXing. Every public method except buildLuminanceSource is synchronized on
 * the manager, so the camera field and the cached rectangles are read and changed under one lock.
 */
package com.talletia.ifun.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the device camera, runs its preview and hands single preview frames to the decoder;
 * the framing rectangle is the centred square the viewfinder shows.
 */
public final class CameraManager {
    private final CameraConfigManager configManager;
    private final CameraPreviewCallback previewCallback;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraManager(Context context) {
        configManager = new CameraConfigManager(context);
        previewCallback = new CameraPreviewCallback(configManager);
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null when the device has no back-facing camera, which is
            // reported here as an IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            // Sizing runs only on the first open; a later call with the camera already open just
            // rebinds the surface below.
            configManager.initFromCameraParameters(camera);
            configManager.setDesiredCameraParameters(camera);
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // The cached rectangles are dropped so the next open recomputes them from fresh sizes.
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // The pending frame request is withdrawn by handing the callback a null handler.
            previewCallback.requestPreviewFrame(null, 0);
            previewing = false;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            configManager.setTorch(camera, on);
        }
    }

    /** The next preview frame is sent to handler as message msgWhat (arg1/arg2 = width/height). */
    public synchronized void requestPreviewFrame(Handler handler, int msgWhat) {
        if (camera != null && previewing) {
            previewCallback.requestPreviewFrame(handler, msgWhat);
            // A one-shot callback fires for a single frame only, so the decoder must call this
            // again for each frame it wants.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public synchronized Rect getFramingRect() {
        if (framingRect == null && camera != null) {
            Point screen = configManager.getScreenResolution();
            // Example: a 1920x1080 screen gives side 675, left 622 and top 202, so the square
            // spans 622,202 to 1297,877.
            int side = Math.min(screen.x, screen.y) * 5 / 8;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /** The framing rectangle in preview-frame coordinates, kept inside the frame. */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null) {
                return null;
            }
            Point camera = configManager.getCameraResolution();
            Point screen = configManager.getScreenResolution();
            // Each edge is multiplied before dividing to keep integer precision; with a 1280x720
            // preview on that 1920x1080 screen the square maps to 414,134 to 864,584.
            Rect scaled = new Rect(rect.left * camera.x / screen.x, rect.top * camera.y / screen.y,
                    rect.right * camera.x / screen.x, rect.bottom * camera.y / screen.y);
            scaled.intersect(0, 0, camera.x, camera.y);
            framingRectInPreview = scaled;
        }
        return framingRectInPreview;
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // A frame smaller than the mapped rectangle, as when its size differs from the configured
        // preview, yields null rather than an out-of-range crop.
        if (rect == null || rect.right > width || rect.bottom > height) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
