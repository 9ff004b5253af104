/*
 * Inflates a two-image layout that fills this view and sets the front and back images from
 * drawable resources given as XML attributes, falling back to one help icon for each.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;

public class custom_view_dual_image extends ConstraintLayout {
    private TypedArray mValues;

    public custom_view_dual_image(Context context, AttributeSet attrs) {
        super(context,attrs);

        TypedArray mReceivedValues = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom_view_dual_image, 0, 0);
        mValues = mReceivedValues;

        init();

    }

    private void init(){

        // Inflating with no parent drops the inflated root's own layout params, so fill-parent
        // params are set before adding it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.inflate_dual_image,null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        addView(view);

        // Front uses styleable index 1 and back index 0; any failure, such as a missing image
        // view, leaves that image unset.
        try{
            ((ImageView)findViewById(R.id.image_front)).setImageResource(
                    mValues.getResourceId(
                            1,
                            R.drawable.images_colourise_icon_help
                    )
            );
        }catch (Exception da){
        }

        try{
            ((ImageView)findViewById(R.id.image_back)).setImageResource(
                    mValues.getResourceId(
                            0,
                            R.drawable.images_colourise_icon_help
                    )
            );
        }catch (Exception da){
        }

        // The attributes are recycled here, so init must not run again on this instance.
        mValues.recycle();

    }

}
