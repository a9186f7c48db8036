/*
 * Passes each candidate point the decoder reports to the viewfinder, which draws it on its next
 * frame.
 */
package com.talletia.ifun.scan;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/** Shows the points the decoder finds on the viewfinder. */
final class ViewfinderResultPointCallback implements ResultPointCallback {
    private final ViewfinderView viewfinderView;

    ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // Called during decoding on the decoder's thread; addPossibleResultPoint locks the list
        // that onDraw reads on the UI thread.
        viewfinderView.addPossibleResultPoint(point);
    }
}
