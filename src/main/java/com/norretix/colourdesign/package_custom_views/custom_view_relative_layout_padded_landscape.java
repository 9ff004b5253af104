/*
 * A grey RelativeLayout container that pads its left and right edges by the shared pill-box width
 * in landscape orientation and removes all padding in other orientations. The padding is read from
 * the DataStore singleton on every measure pass, so it follows the current orientation.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;

import com.norretix.colourdesign.package_data.DataStore;

public class custom_view_relative_layout_padded_landscape extends custom_view_palette_relative_layout {


    public custom_view_relative_layout_padded_landscape(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Layout-editor previews keep their default padding and never touch DataStore.
        if (!isInEditMode()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                setPadding(DataStore.get().getPillBoxSize().x,0,DataStore.get().getPillBoxSize().x,0);
                //pill box mode
            }
            else
            {
                setPadding(0,0,0,0);
            }
        }
    }
}
