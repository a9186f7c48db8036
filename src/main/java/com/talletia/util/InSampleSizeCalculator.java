package com.talletia.util;

import com.talletia.ifun.base.utils.Calculator;

public class InSampleSizeCalculator extends Calculator {

    public InSampleSizeCalculator( int reqWidth, int reqHeight) {
        super( 0, 0,
                reqWidth,reqHeight);
    }

    @Override
    public int calculate(int outWidth, int outHeight, int targetWidth,
                         int targetHeight) {
        int scale = 1;
        // Returns 1 when the image already fits. Otherwise the smaller of the rounded ratios is
        // used, e.g. 4000x3000 to 1000x1000 gives width 4 and height 3 -> 3.
        if (outHeight > targetHeight || outWidth > targetWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) outHeight
                    / (float) targetHeight);
            final int widthRatio = Math.round((float) outWidth
                    / (float) targetWidth);

            // Choose the smallest ratio as inSampleSize value
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return scale;
    }

}
