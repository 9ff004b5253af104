/*
 * Shows one image that fills a RelativeLayout, minus 16dp of margin on the left and right. Both
 * constructors call init, which builds that ImageView, gives it a fixed drawable scaled with
 * centre crop, and adds it as the only child. Measuring then raises the height to at least the
 * width, so the view is never shorter than it is wide.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_single_image_layout extends RelativeLayout{

    public obj_product mProduct;
    public obj_colour mColour;
    public ImageView mBackground;

    /**
     * This constructor is the one used when the view is inflated from XML. Like the other
     * constructor, it runs init so that mBackground exists before the first measure.
     */
    public custom_view_single_image_layout(Context context, AttributeSet attrs) {
        super(context,attrs);

        init();
    }

    public custom_view_single_image_layout(Context context) {
        super(context);
        init();
    }


    private void init()
    {
        mBackground = new ImageView(getContext());
        // The layout params must be set before the margin line that follows. Without them,
        // getLayoutParams would return null and the setMargins call would fail.
        mBackground.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBackground.setImageResource(R.drawable.images_test_img);
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((RelativeLayout.LayoutParams) mBackground.getLayoutParams()).setMargins(view_utils.dpToPx(getContext(), 16),0,view_utils.dpToPx(getContext(), 16),0);

        addView(mBackground);
    }

    public void pre_comp_layout()
    {}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height becomes the larger of the measured height and width. For example, 300 wide by
        // 200 high becomes 300 by 300, while 300 by 400 stays as it is.
        setMeasuredDimension(getMeasuredWidth(),(getMeasuredHeight() < getMeasuredWidth()) ? getMeasuredWidth() : getMeasuredHeight());
    }

}
