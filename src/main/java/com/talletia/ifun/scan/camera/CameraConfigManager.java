/*
 * Reads the screen size and the camera's supported preview sizes, keeps the size whose pixel area
 * is nearest the screen's, then writes that size back to the camera and switches the flash between
 * torch and off. initFromCameraParameters must run before setDesiredCameraParameters or
 * getCameraResolution, because both read the size it stores.
 */
package com.talletia.ifun.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks the camera preview size closest to the screen and switches the torch.
 */
final class CameraConfigManager {
    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    CameraConfigManager(Context context) {
        this.context = context;
    }

    void initFromCameraParameters(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Starting from the current preview size means a listed size must come strictly closer to
        // replace it, and on a tie the earlier one stays.
        Camera.Size best = parameters.getPreviewSize();
        if (sizes != null) {
            // Areas are compared as longs so width times height cannot overflow. Example: a
            // 1920x1080 screen (2073600) against 1280x720 (off by 1152000) and 1920x1080 (off by
            // 0) picks 1920x1080.
            long screenArea = (long) screenResolution.x * screenResolution.y;
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs((long) size.width * size.height - screenArea)
                        < Math.abs((long) best.width * best.height - screenArea)) {
                    best = size;
                }
            }
        }
        // With no listed sizes and no current size, the preview is taken to match the screen.
        cameraResolution = best == null ? new Point(screenResolution) : new Point(best.width, best.height);
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
    }

    void setTorch(Camera camera, boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // A mode the camera does not list is left unset, so on a device without a torch the call
        // does nothing.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }
}
