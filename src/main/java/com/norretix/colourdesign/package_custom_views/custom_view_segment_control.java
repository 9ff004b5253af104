/*
 * A two-button toggle in a horizontal LinearLayout, placed between two spacer views; touching a
 * button selects it and reports the new index through a segment_page_listener. Button labels
 * default to the interior and exterior category strings from the language store, and the first two
 * styleable attributes override them. The selected button gets the header colour and the other
 * gets white text. The rounded end backgrounds swap sides for right-to-left languages. hideSide
 * collapses the control to one centred button, and restore undoes it.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_fragments.segment_page_listener;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;

public class custom_view_segment_control extends LinearLayout{


    /**
     * Index 0 is the first button added and index 1 the second; mStrings holds their labels in the
     * same order.
     */
    private Button mButtons[] = new Button[2];
    private String mStrings[] = new String[2];
    /**
     * Starts at 0 to match the first button being marked selected in the constructor.
     */
    private Integer mSelected = 0;
    private segment_page_listener mListener;
    /**
     * The spacers have zero weight and normally take no width; hideSide gives them weight to
     * centre a single button.
     */
    private View mLeftPadding, mRightPadding;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public custom_view_segment_control(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Language lookups need DataStore, so previews keep null labels unless the XML attributes
        // supply them.
        if (!isInEditMode()) {
            mStrings[0] = DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_interior);
            mStrings[1] = DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_exterior);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom_view_segment_control,0,0);

        try {
            // Attributes at indices 0 and 1 replace the language strings when they are set in the
            // layout XML.
            if (a.hasValue(0)) mStrings[0] = a.getString(0);
            if (a.hasValue(1)) mStrings[1] = a.getString(1);
        } finally {
            a.recycle();
        }

        Button b1;
        Button b2;

        if (!isInEditMode()) {
            // Outside edit mode the buttons use the plain TextView style instead of the platform
            // button style.
            b1 = new Button(getContext(), null, android.R.style.Widget_TextView);
        } else {
            b1 = new Button(getContext());
        }
        b1.setGravity(Gravity.CENTER);
        if (!isInEditMode()) {
            b2 = new Button(getContext(), null, android.R.style.Widget_TextView);
        } else {
            b2 = new Button(getContext());
        }
        b2.setGravity(Gravity.CENTER);

        if (!isInEditMode()) {
            try {
                // In right-to-left languages the first button takes the right-hand end drawable
                // and the second the left-hand one.
                if (!DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    b1.setBackgroundResource(R.drawable.drawable_segment_left);
                    b2.setBackgroundResource(R.drawable.drawable_segment_right);
                } else {
                    b2.setBackgroundResource(R.drawable.drawable_segment_left);
                    b1.setBackgroundResource(R.drawable.drawable_segment_right);
                }
            } catch (Exception e) {}
        }

        // Initial state: the first button is selected with header-coloured text and the second has
        // white text, matching mSelected = 0.
        b1.setSelected(true);


        // Both spacers share this one LayoutParams object, so a weight set through either spacer
        // changes both.
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

        lpp.weight = 0f;

        mLeftPadding = new View(getContext());
        mRightPadding = new View(getContext());
        mLeftPadding.setLayoutParams(lpp);
        mRightPadding.setLayoutParams(lpp);


        // The two buttons also share one LayoutParams with weight 1, so each takes half the width;
        // a weight set through one button applies to the other as well.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1f;
        b1.setLayoutParams(lp);
        b2.setLayoutParams(lp);

        b1.setText(mStrings[0]);
        b2.setText(mStrings[1]);
        
        b1.setTextColor(global_static_vars.mHeaderColourSolid);
        b2.setTextColor(Color.WHITE);
        
        b1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        b2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        
        b1.setMaxLines(1);
        b2.setMaxLines(1);
        
        b1.setEllipsize(TextUtils.TruncateAt.END);
        b2.setEllipsize(TextUtils.TruncateAt.END);

        // Child order is spacer, first button, second button, spacer.
        addView(mLeftPadding);
        addView(b1);
        addView(b2);
        addView(mRightPadding);

        mButtons[0] = b1;
        mButtons[1] = b2;

        mButtons[0].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Selection happens on ACTION_DOWN; returning false lets the button still receive
                // the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switchValue(0);
                }
                return false;
            }
        });

        mButtons[1].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switchValue(1);
                }
                return false;
            }
        });

        // Previews always use the left-to-right backgrounds, because the language manifest is not
        // read in edit mode.
        if (isInEditMode()) {
            mButtons[0].setBackgroundResource(R.drawable.drawable_segment_left);
            mButtons[1].setBackgroundResource(R.drawable.drawable_segment_right);
        }
    }

    /**
     * Only 0 and 1 are handled; other values leave the control unchanged.
     */
    public void hideSide(int page_index)
    {
        switch (page_index)
        {
            // Hides the first button and centres the second. With weights 1, 2 and 1, the visible
            // button takes 2/4, which is half the width, with a quarter on each side.
            case 0:
                mButtons[1].setVisibility(VISIBLE);
                mButtons[0].setVisibility(GONE);

                mButtons[1].setBackgroundResource(R.drawable.drawable_segment_center); //center
                ((LinearLayout.LayoutParams) mButtons[1].getLayoutParams()).weight = 2.0f;

                ((LinearLayout.LayoutParams) mLeftPadding.getLayoutParams()).weight = 1.0f;
                ((LinearLayout.LayoutParams) mRightPadding.getLayoutParams()).weight = 1.0f;
                break;

            case 1:
                mButtons[0].setVisibility(VISIBLE);
                mButtons[1].setVisibility(GONE);

                mButtons[0].setBackgroundResource(R.drawable.drawable_segment_center); //center
                ((LinearLayout.LayoutParams) mButtons[0].getLayoutParams()).weight = 2.0f;

                ((LinearLayout.LayoutParams) mLeftPadding.getLayoutParams()).weight = 1.0f;
                ((LinearLayout.LayoutParams) mRightPadding.getLayoutParams()).weight = 1.0f;
                break;
        }
    }

    /**
     * Resets the weights so both buttons split the width and the spacers collapse, then reapplies
     * the end drawables that hideSide replaced with the centre one.
     */
    public void restore() {
        mButtons[0].setVisibility(VISIBLE);
        mButtons[1].setVisibility(VISIBLE);
        ((LinearLayout.LayoutParams) mButtons[0].getLayoutParams()).weight = 1.0f;
        ((LinearLayout.LayoutParams) mButtons[1].getLayoutParams()).weight = 1.0f;

        ((LinearLayout.LayoutParams) mLeftPadding.getLayoutParams()).weight = 0.0f;
        ((LinearLayout.LayoutParams) mRightPadding.getLayoutParams()).weight = 0.0f;

        directionLayoutChanged();
    }

    public void enable(boolean enable) {
        mButtons[0].setEnabled(enable);
        mButtons[1].setEnabled(enable);
    }
    /**
     * Reads the current language from DataStore on each call to pick which end drawable each
     * button gets.
     */
    public void directionLayoutChanged() {
        if (!DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            mButtons[0].setBackgroundResource(R.drawable.drawable_segment_left);
            mButtons[1].setBackgroundResource(R.drawable.drawable_segment_right);
        } else {
            mButtons[1].setBackgroundResource(R.drawable.drawable_segment_left);
            mButtons[0].setBackgroundResource(R.drawable.drawable_segment_right);
        }
    }

    public void setSegmentPageListener(segment_page_listener listener)
    {mListener = listener;}

    /**
     * Does nothing when the index is already selected, so the listener fires only on a real
     * change; the index must be 0 or 1.
     */
    public void switchValue(int index)
    {
        if (mSelected != index) {
            mSelected = index;
            mButtons[index].setSelected(true);
            // For index 1 this deselects button 0, and for index 0 it deselects button 1.
            mButtons[index == 0 ? 1 : 0].setSelected(false);

            mButtons[index].setTextColor(global_static_vars.mHeaderColourSolid);
            mButtons[index != 0 ? 0 : 1].setTextColor(Color.WHITE);

            if (mListener != null) {
                mListener.pageSwitched(index);
            }
        }
    }
    /**
     * Makes the same visual update as switchValue, but it is always applied and the listener is
     * not notified.
     */
    public void forceValue(int index)
    {
        mSelected = index;
        mButtons[index].setSelected(true);
        mButtons[index == 0 ? 1 : 0].setSelected(false);

        mButtons[index].setTextColor(global_static_vars.mHeaderColourSolid);
        mButtons[index != 0 ? 0 : 1].setTextColor(Color.WHITE);
    }


    public Integer getSelected()
    {
        return mSelected;
    }

    /**
     * Replaces both labels at once and shows them immediately.
     */
    public void setButtonText(String left, String right)
    {
        mStrings[0] = left;
        mStrings[1] = right;

        mButtons[0].setText(mStrings[0]);
        mButtons[1].setText(mStrings[1]);
    }

}
