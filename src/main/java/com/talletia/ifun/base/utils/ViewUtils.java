/*
 * Recolors or fades a view's background. mutate gives the view its own drawable state. Any
 * exception, such as a background that is not a GradientDrawable, is printed and ignored.
 */
package com.talletia.ifun.base.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ViewUtils {

    public static void setBackgroundColor(View view, int color) {
        try {
            GradientDrawable drawable= (GradientDrawable)view.getBackground().mutate();
            drawable.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setBackgroundAlpha(View view, int alpha) {
        try {
            view.getBackground().mutate().setAlpha(alpha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
