/*
 * Measures itself as a square whose side is the smaller of the two sizes in the incoming measure
 * specs. It ignores their modes and the drawable and skips the superclass measurement, so a 300 by
 * 500 spec gives 300x300.
 */
package com.talletia.imagepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
  public SquareImageView(Context context) {
    super(context);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int size = Math.min(width, height);

    setMeasuredDimension(size, size);
  }
}
