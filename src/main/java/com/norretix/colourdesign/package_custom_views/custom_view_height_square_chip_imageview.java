/*
 * Makes an ImageView square from its height. onMeasure passes the height spec as both width and
 * height, so the measured width follows the height the parent allows.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class custom_view_height_square_chip_imageview extends ImageView {

    public custom_view_height_square_chip_imageview(Context context) {
        super(context);
    }

    public custom_view_height_square_chip_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // square by height
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
