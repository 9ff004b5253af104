/*
 * A plain View that is always square, its height equal to its width, and painted grey only in the
 * layout-editor preview.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class custom_view_square_space extends View {

    public custom_view_square_space(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        if (isInEditMode())
            init();
    }

    public void init()
    {
        setBackgroundColor(Color.GRAY);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


}
