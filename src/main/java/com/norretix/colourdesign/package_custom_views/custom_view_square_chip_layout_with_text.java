/*
 * A RelativeLayout chip that is always as tall as it is wide, with a one-line white caption across
 * its bottom edge and an optional centre-cropped image filling the chip. The caption is added
 * first. On its first call, setImage creates the image view and then re-adds the caption so it
 * draws over the image. Text size is 10sp on phones and 16sp on tablets, chosen from the isTablet
 * boolean resource. setText with a colour switches the caption to charcoal over light colours.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_utils.xml_utils;

public class custom_view_square_chip_layout_with_text extends RelativeLayout{

    /**
     * mTextView is the caption; mTexView is the image view, null until the first setImage call.
     */
    private TextView mTextView;
    private ImageView mTexView;

    public custom_view_square_chip_layout_with_text(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Start, end and bottom rules stretch the caption across the full width at the foot of the
        // chip.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(lp);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setMaxLines(1);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setText("[ TEXT ]");
        // Adding CENTER_HORIZONTAL and CENTER_VERTICAL combines their separate bits, giving the
        // same value as Gravity.CENTER.
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        if (!xml_utils.getBool(getContext(), R.bool.isTablet)) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        addView(mTextView);
    }


    /**
     * Builds the same caption as the XML constructor, for chips created in code.
     */
    public custom_view_square_chip_layout_with_text(Context context) {
        super(context);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(lp);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setMaxLines(1);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setText("[ TEXT ]");
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        if (!xml_utils.getBool(getContext(), R.bool.isTablet)) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        addView(mTextView);
    }

    public void setImage(Bitmap bmp)
    {
        // The image view is built only once; later calls just swap the bitmap.
        if (mTexView == null)
        {
            mTexView = new ImageView(getContext());
            mTexView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mTexView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(mTexView);

            //bring text to front
            removeView(mTextView);
            // Removing and re-adding moves the caption to the last child, which RelativeLayout
            // draws on top of the image added just before.
            addView(mTextView);
        }

        mTexView.setImageBitmap(bmp);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the chip square, its height equal to its
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(String text, obj_colour colour) {
        mTextView.setText(text);
        // Light colours get charcoal text for contrast and all others get white; colour must not
        // be null because isLight is read from it.
        if (colour.isLight) {
            mTextView.setTextColor(getResources().getColor(R.color.charcoal));
        } else {
            mTextView.setTextColor(Color.WHITE);
        }
    }
}
