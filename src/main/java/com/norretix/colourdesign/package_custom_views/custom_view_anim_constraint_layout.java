/*
 * A ConstraintLayout that exposes its horizontal position as a fraction of the screen width
 * through getXFraction and setXFraction. The screen width is read from the Activity's display in
 * the attribute constructor, or it can be supplied later through setScreenSize.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class custom_view_anim_constraint_layout extends ConstraintLayout {

    private Point screenSize = new Point(0, 0);

    public custom_view_anim_constraint_layout(Context context) {
        super(context);
    }

    /**
     * The context must be an Activity; the cast that follows throws for any other context.
     */
    public custom_view_anim_constraint_layout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the editor screenSize stays 0,0, so setXFraction puts the view at 0 and getXFraction
        // returns 0.
        if(isInEditMode()) return;

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    public void setScreenSize(Point p) {
        this.screenSize = p;
    }

    public float getXFraction() {
        // For example, an X of 540 on a 1080-wide screen returns 0.5; a zero width returns 0
        // rather than dividing by it.
        return screenSize.x == 0 ? 0 : this.getX() / screenSize.x;
    }

    public void setXFraction(float fraction) {
        // For example, a fraction of -1 on a 1080-wide screen gives X = -1080, one full screen to
        // the left.
        this.setX((screenSize.x > 0) ? (fraction * screenSize.x) : 0);
    }
}
