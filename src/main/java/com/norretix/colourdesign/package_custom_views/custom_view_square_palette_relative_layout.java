/*
 * A square RelativeLayout that exposes its horizontal position as a fraction of the screen width,
 * so an animator can slide it by fraction. The screen size is read from the hosting Activity's
 * display in the XML constructor, or set through setScreenSize.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class custom_view_square_palette_relative_layout extends RelativeLayout {

    private Point screenSize = new Point(0, 0);

    public custom_view_square_palette_relative_layout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The context must be an Activity here, since it is cast to reach the window manager.
        if (!isInEditMode()) {
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
    }

    public custom_view_square_palette_relative_layout(Context context) {
        super(context);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setScreenSize(Point p)
    {screenSize = p;}

    public float getXFraction() {
        // Returns 0 while the width is unknown, avoiding division by zero; for example, x 540 on a
        // 1080-wide screen gives 0.5.
        return (screenSize.x == 0) ? 0 : getX() / screenSize.x;
    }

    public void setXFraction(float fraction) {
        final float screenWidth = screenSize.x;
        // A fraction of 0.5 on a 1080-wide screen sets x to 540; with no known width the view
        // moves to x 0.
        setX((screenWidth > 0) ? (fraction * screenWidth) : 0);
    }
}
