/*
 * Palette relative layout with a fixed background colour that pads both sides by the shared
 * DataStore's home pill box width in landscape and removes the padding otherwise.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;

import com.norretix.colourdesign.package_data.DataStore;

public class custom_view_relative_layout_home_padded_landscape extends custom_view_palette_relative_layout
{


    public custom_view_relative_layout_home_padded_landscape(Context context, AttributeSet attrs)
    {
        // The only constructor is the XML one, so the parent reads the screen size here and needs
        // an Activity context.
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // Padding is set after measuring; setPadding requests a new layout only when the values
        // change, so new padding shows on the next pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if ( !isInEditMode() )
        {
            int orientation = getResources().getConfiguration().orientation;
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                this.setPadding(
                        DataStore.get().getHomePillBoxSize().x,
                        0,
                        DataStore.get().getHomePillBoxSize().x,
                        0
                );
            else
                this.setPadding(0, 0, 0, 0);

        }

    }

}
