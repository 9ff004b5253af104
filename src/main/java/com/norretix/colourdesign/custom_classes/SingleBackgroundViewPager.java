/*
 * Stacks a full-size ImageView under a full-size ViewPager, so one background image shows behind
 * every page. Either constructor builds both children in init. The setBackground methods act on
 * the image view, and getViewPager hands out the pager, which has no adapter here.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

public class SingleBackgroundViewPager extends RelativeLayout {

    private ImageView varImageView;
    private ViewPager varViewPager;

    public SingleBackgroundViewPager (Context context)
    {
        super(context);
        init();
    }

    public SingleBackgroundViewPager (Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init()
    {
        try
        {
            varImageView = new ImageView(getContext());
            RelativeLayout.LayoutParams relParamsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            varImageView.setLayoutParams(relParamsImage);
            // CENTER_CROP fills the layout while keeping the aspect ratio, trimming whichever
            // dimension overflows.
            varImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(varImageView);

            varViewPager = new ViewPager(getContext());
            LayoutParams relParamsViewPager = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            varViewPager.setLayoutParams(relParamsViewPager);
            varViewPager.setBackgroundColor(Color.TRANSPARENT);
            // Added second, so it draws above the image; its transparent background lets the image
            // show through.
            addView(varViewPager);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    public void setBackgroundImageBitmap(Bitmap bmap){
        varImageView.setImageBitmap(bmap);
    }

    public void setBackgroundImageResource(int id){
        varImageView.setImageResource(id);
    }

    public void setBackgroundImageColor(int color){
        // Sets the image view's background, which shows behind transparent parts of the image or
        // when no image is set.
        varImageView.setBackgroundColor(color);
    }

    public ViewPager getViewPager (){
        return varViewPager;
    }
}
