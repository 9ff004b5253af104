/*
 * A RelativeLayout whose height is always replaced by 9/16 of its measured width, holding one
 * TextView that fills it and centres its text, which callers reach through the public mTextView
 * field.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class custom_view_16_9_layout_with_text extends RelativeLayout {

    public custom_view_16_9_layout_with_text(Context context) {
        super(context);
        init();
    }

    public custom_view_16_9_layout_with_text(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextView mTextView; //The TextView to display the text
    /**
     * Both constructors call this, so mTextView is set as soon as the view exists, and it is the
     * only child added.
     */
    private void init(){
        mTextView = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mTextView.setLayoutParams(params);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's spec fixes the width here and the height is then derived from it, e.g. 1080
        // px wide gives round(1080 × 0.5625) = round(607.5) = 608 px tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is 9/16 of the width
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * 0.5625F));
    }
}
