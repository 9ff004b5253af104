/*
 * Relative layout whose horizontal position is read and set as a fraction of a stored screen
 * width, taken from the display when inflated from XML or supplied through setScreenSize.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class custom_view_palette_relative_layout extends RelativeLayout
{

    ///////////////////////////////////////
    ////////////   VARIABLES   ////////////
    ///////////////////////////////////////

    private Point screenSize = new Point(0, 0);

    ///////////////////////////////////////
    ////////////   CONSTRUCTORS   /////////
    ///////////////////////////////////////

    public custom_view_palette_relative_layout(Context context) {
        super(context);
    }

    /**
     * Reads the display only outside the layout editor, and casts the context to Activity.
     */
    public custom_view_palette_relative_layout(Context context, AttributeSet attrs) {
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

    public void setScreenSize(Point point)
    {
        // Stores the caller's Point itself, so later changes to it shift the reference width; it
        // is the only way to give the Context-only constructor a width.
        screenSize = point;
    }

    public float getXFraction()
    {
        return screenSize.x == 0 ? 0 : getX() / screenSize.x;
    }

    /**
     * x is fraction times width: 0.25 of 1440 gives 360; with no width set, x becomes 0.
     */
    public void setXFraction(float xFraction)
    {
        float width = (screenSize.x > 0) ? (xFraction * screenSize.x) : 0;
        setX(width);
    }


}
