/*
 * Lazily derives three image edge lengths from the screen width: a fifth, a third and the full
 * width. Each is raised to a floor of 200, 500 or 800 and cached in a static field for later
 * calls.
 */
package com.talletia.imagepicker;

import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;

public class ImageSizes {
    private static final int ZERO = 0;

    private static final int MIN_THUMB = 200;
    private static final int MIN_MIDDLE = 500;
    private static final int MIN_LARGE = 800;

    private static int thumbSize = ZERO;
    private static int middleSize = ZERO;
    private static int largeSize = ZERO;

    public static int getThumbSize() {
        // A 720-wide screen gives 144, raised to 200; its middle size 240 becomes 500 and its
        // large size 720 becomes 800. A 1440-wide screen keeps 288, 500 and 1440.
        if (thumbSize <= 0) {
            thumbSize = CommonUtils.getScreenWidth(App.getApplication()) / 5;
        }
        if (thumbSize < MIN_THUMB) {
            thumbSize = MIN_THUMB;
        }
        return thumbSize + ZERO;
    }

    public static int getMiddleSize() {
        if (middleSize <= 0) {
            middleSize = CommonUtils.getScreenWidth(App.getApplication()) / 3;
        }
        if (middleSize < MIN_MIDDLE) {
            middleSize = MIN_MIDDLE;
        }
        return middleSize + ZERO;
    }

    public static int getLargeSize() {
        if (largeSize <= 0) {
            largeSize = CommonUtils.getScreenWidth(App.getApplication());
        }
        if (largeSize < MIN_LARGE) {
            largeSize = MIN_LARGE;
        }
        return largeSize + ZERO;
    }
}
