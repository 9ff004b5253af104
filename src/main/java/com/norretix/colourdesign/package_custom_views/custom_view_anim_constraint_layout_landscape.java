/*
 * A ConstraintLayout that stores its horizontal position as a fraction of the screen width, and
 * pads itself sideways in landscape. The attribute constructor reads the screen size from the
 * Activity's display, and setScreenSize can replace it. On each measure pass it checks the current
 * orientation and sets the padding from the shared DataStore's pill box size.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.package_data.DataStore;

public class custom_view_anim_constraint_layout_landscape extends ConstraintLayout {

    private Point screenSize = new Point(0, 0);

    /**
     * This constructor leaves screenSize at 0,0 until setScreenSize is called, so both fraction
     * methods yield 0 until then.
     */
    public custom_view_anim_constraint_layout_landscape(Context context) {
        super(context);
    }

    /**
     * The context must be an Activity; the cast in the constructor body throws otherwise.
     */
    public custom_view_anim_constraint_layout_landscape(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(isInEditMode()) return;

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The editor returns before DataStore is touched.
        if(isInEditMode()) return;

        /*
         * In landscape orientation, pad either side by the pill box width.
         */
        int phoneOrientation = getResources().getConfiguration().orientation;
        if(phoneOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The same pill box width pads both the left and the right side, with no top or bottom
            // padding.
            setPadding(DataStore.get().getPillBoxSize().x,0, DataStore.get().getPillBoxSize().x, 0);
        } else {
            // Any padding from XML or from an earlier landscape pass is replaced with zero.
            setPadding(0,0,0,0);
        }
    }

    public void setScreenSize(Point p) {
        this.screenSize = p;
    }

    public float getXFraction() {
        // For example, an X of 270 on a 1080-wide screen returns 0.25; a zero width returns 0.
        return screenSize.x == 0 ? 0 : this.getX() / screenSize.x;
    }

    public void setXFraction(float fraction) {
        // A zero or negative stored width pins the view at X = 0 whatever fraction is given.
        this.setX((screenSize.x > 0) ? (fraction * screenSize.x) : 0);
    }
}
