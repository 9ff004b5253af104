/*
 * Row of small circle icons that marks which page of a ViewPager is showing. init builds one
 * circle per page, leaves only the first one enabled, and creates a page-change listener that
 * keeps exactly one circle enabled. init does not attach the listener, so the caller must register
 * mPageChangeListener on its ViewPager afterwards. init can be called again to rebuild the row for
 * a new page count.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_switcher_circles extends LinearLayout {

    //the circles, one per page
    private custom_view_height_square_chip_imageview[] circles;

    /**
     * Created by init and null before it. The page positions it receives must be lower than the
     * circle count passed to init, or the array index fails.
     */
    public ViewPager.OnPageChangeListener mPageChangeListener;

    public custom_view_switcher_circles(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public custom_view_switcher_circles(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public custom_view_switcher_circles(Context context) {
        super(context);
    }

    private void clear_circles() {
        removeAllViews();
    }

    public void init(final int circle_count) {
        clear_circles();
        // The two gravity flags occupy separate bits, so adding them gives the same value as
        // OR-ing them, which is Gravity.CENTER.
        setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        //inflate the correct number of circles, adding them to the correct array.
        circles = new custom_view_height_square_chip_imageview[circle_count];
        for (int i = 0; i < circle_count; i++) {
            custom_view_height_square_chip_imageview toInflate = new custom_view_height_square_chip_imageview(getContext());

            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            toInflate.setLayoutParams(params);

            toInflate.setImageResource(R.drawable.drawable_black_white_circle);
            toInflate.setPadding(view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4));
            toInflate.setEnabled(false);
            addView(toInflate);
            circles[i] = toInflate;
        }
        // circle_count must be at least one, since the first circle is marked active right after
        // the loop.
        circles[0].setEnabled(true);
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Disabling every circle before enabling one keeps a single active circle, even if
                // several were enabled.
                for (View toRemoveEnabled : circles) {
                    if (toRemoveEnabled.isEnabled()) {
                        toRemoveEnabled.setEnabled(false);
                    }
                }
                // ViewPager reports the leftmost visible page here. While swiping forward, the
                // previous circle stays active until the scroll settles; when swiping back, the
                // earlier circle lights up as soon as its page comes into view.
                circles[position].setEnabled(true);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }
}
