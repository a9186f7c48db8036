/*
 * Draws the span's image vertically centred on the text line rather than sitting on the baseline,
 * by shifting the canvas to the middle of the font's ascent-to-descent box.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        // image to draw
        Drawable b = getDrawable();
        // font metrics of text to be replaced
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        if (fm != null) {
            // For example, y=100, ascent=-40 and descent=10 give a midpoint of 85. A drawable
            // whose bounds bottom is 30 is then drawn from 70 to 100.
            int transY = (((y + fm.descent + y + fm.ascent) / 2) - b
                    .getBounds().bottom / 2);
            canvas.save();
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

    }
}
