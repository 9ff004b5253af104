/*
 * An image view that always crops its bitmap to fill its bounds and keeps a 4:3 shape by setting
 * its height from the measured width.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class custom_view_4_3_imageview extends ImageView {

    public custom_view_4_3_imageview(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public custom_view_4_3_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is 3/4 of the width
        int width = getMeasuredWidth();
        // For example, a width of 1080 gives 810, and a width of 1001 gives 750.75, which rounds
        // to 751; the height spec is ignored.
        setMeasuredDimension(width, Math.round(width * 0.75F));
    }
}
