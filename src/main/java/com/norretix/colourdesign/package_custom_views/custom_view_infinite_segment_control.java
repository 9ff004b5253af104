/*
 * Builds a horizontal row of equal-width text buttons from label strings and keeps one of them
 * selected, shown in white text. addSegments or addSegmentsAndPresetSelect creates the buttons.
 * updateButtons then gives the first and last buttons end-cap backgrounds for the text direction.
 * applySelected marks the button at mSelected and reports that index to the listener, which touch
 * handlers and the add methods both go through.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_fragments.segment_page_listener;
import com.norretix.colourdesign.package_data.DataStore;

import java.util.LinkedList;

/**
 * Infinite segment control. Add views dynamically.
 *
 * */

public class custom_view_infinite_segment_control extends LinearLayout
{

    /**
     * Buttons in display order; a button's position here is the index reported as the selection.
     */
    private LinkedList<Button> mSegments     = new LinkedList<>();
    private segment_page_listener mListener;
    /**
     * Index into mSegments of the selected button; it must stay in range because applySelected
     * indexes with it directly.
     */
    private Integer                mSelected = 0;
    /**
     * Once true, each later applySelected removes every touch listener and disables every button,
     * so the selection can no longer change by touch.
     */
    private boolean locked = false;

    public custom_view_infinite_segment_control(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Sets the selection before the buttons exist and locks the control: with select 2 and labels
     * A, B, C, button C ends up selected and all three are disabled.
     */
    public void addSegmentsAndPresetSelect(int select, String... segments){

        mSelected = select;
        locked = true;

        // One params object is shared by every new button; width 0 with weight 1 splits the row
        // evenly, so four segments each get a quarter.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1f;

        for ( String segment : segments ) {

            Button newButton = new Button(getContext());
            newButton.setBackgroundResource(R.drawable.drawable_segment_mid_v2);
            newButton.setText(segment);
            newButton.setTextColor(Color.BLACK);
            newButton.setPadding(0, 0, 0, 0);
            newButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            newButton.setGravity(Gravity.CENTER);
            newButton.setLayoutParams(layoutParams);
            mSegments.add(newButton);
            newButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Runs on every touch event, not only a finished tap, and consumes it; each
                    // event reselects the touched button and notifies the listener again.
                    mSelected = mSegments.indexOf(v);
                    applySelected();
                    return true;
                }
            });

            addView(newButton);
        }

        updateButtons();

    }

    public void addSegments( String... segments ) {

        LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1f;

        for ( String segment : segments ) {

            Button newButton = new Button(getContext());
            newButton.setBackgroundResource(R.drawable.drawable_segment_mid_v2);
            newButton.setText(segment);
            newButton.setTextColor(Color.BLACK);
            newButton.setPadding(0, 0, 0, 0);
            newButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            newButton.setGravity(Gravity.CENTER);
            newButton.setLayoutParams(layoutParams);
            mSegments.add(newButton);
            newButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mSelected = mSegments.indexOf(v);
                    applySelected();
                    return true;
                }
            });

            addView(newButton);
        }

        updateButtons();

    }

    /**
     * Returns quietly when there are no segments; otherwise index must address an existing button.
     */
    public void setButtonText( int index, String text ) {

        if ( mSegments.size() <= 0 )
            return;

        Button button = mSegments.get(index);
        button.setText(text);

    }

    /**
     * Needs at least one segment, since the first and last buttons are fetched directly. With one
     * button both lines hit the same view and the second call wins: right cap for left-to-right,
     * left cap for right-to-left.
     */
    private void updateButtons() {

        if ( DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ) {
            mSegments.get(mSegments.size() - 1).setBackgroundResource(R.drawable.drawable_segment_left_v2);
            mSegments.get(0).setBackgroundResource(R.drawable.drawable_segment_right_v2);
        } else {
            mSegments.get(0).setBackgroundResource(R.drawable.drawable_segment_left_v2);
            mSegments.get(mSegments.size() - 1).setBackgroundResource(R.drawable.drawable_segment_right_v2);
        }
        applySelected();

    }

    /**
     * Clears all buttons first so only one stays selected; the listener also fires when the add
     * methods set the selection.
     */
    private void applySelected() {

        for ( Button button : mSegments ) {
            button.setSelected(false);
            button.setTextColor(Color.BLACK);
            if ( locked ) {
                button.setOnTouchListener(null);
                button.setEnabled(false);
            }
        }

        mSegments.get(mSelected).setSelected(true);
        mSegments.get(mSelected).setTextColor(Color.WHITE);

        if ( mListener  != null )
            mListener.pageSwitched(mSelected);

    }

    /**
     * Reapplies only the end-cap backgrounds for the current direction, without changing the
     * selection or notifying the listener.
     */
    public void directionLayoutChanged() {

        if ( DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ) {
            mSegments.get(mSegments.size() - 1).setBackgroundResource(R.drawable.drawable_segment_left_v2);
            mSegments.get(0).setBackgroundResource(R.drawable.drawable_segment_right_v2);
        } else {
            mSegments.get(0).setBackgroundResource(R.drawable.drawable_segment_left_v2);
            mSegments.get(mSegments.size() - 1).setBackgroundResource(R.drawable.drawable_segment_right_v2);
        }

    }

    public void setSegmentPageListener(segment_page_listener listener){
        mListener = listener;
    }
    public Integer getSelected(){
        return mSelected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

}
