/*
 * Frame layout whose horizontal position can be read and set as a fraction of the screen width
 * instead of in pixels.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class custom_view_palette_frame_layout extends FrameLayout
{
    ///////////////////////////////////////
    ////////////   VARIABLES   ////////////
    ///////////////////////////////////////

    private Point screenSize = new Point(0, 0);

    ///////////////////////////////////////
    ////////////   CONSTRUCTORS   /////////
    ///////////////////////////////////////

    public custom_view_palette_frame_layout(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the display, and it needs an Activity context; the Context-only
     * constructor leaves the width at 0.
     */
    public custom_view_palette_frame_layout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if ( !isInEditMode() )
        {
            WindowManager manager = ((Activity) getContext()).getWindowManager();
            Display display = manager.getDefaultDisplay();
            display.getSize(screenSize);
        }
    }

    ///////////////////////////////////////
    ////////////   INTERFACE   ///////////
    ///////////////////////////////////////

    public float getXFraction()
    {
        // Gives 0 while the width is unknown, avoiding a divide by zero.
        return screenSize.x == 0 ? 0 : getX() / screenSize.x;
    }

    /**
     * With a 1080-pixel width, 0.5 puts the left edge at 540 and getXFraction reads back 0.5; with
     * no width x is pinned to 0.
     */
    public void setXFraction(float xFraction)
    {
        float width = (screenSize.x > 0) ? (xFraction * screenSize.x) : 0;
        setX(width);
    }
}
