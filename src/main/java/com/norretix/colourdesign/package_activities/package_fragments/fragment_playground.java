/*
 * Shows a screen whose toolbox sits at the end edge with only 48 dp visible, and slides it out to
 * 240 dp when its toggle is tapped. The view is inflated once and cached. onViewCreated measures
 * the display, sets the starting margin and builds the one-second animator that the toggle starts.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.view_utils;

public class fragment_playground extends extended_fragment {

    /**
     * Cached root view, so later onCreateView calls return the same layout instead of inflating it
     * again.
     */
    private View selfview;
    private View mToolbox;

    /**
     * Set by attachMaster.
     */
    private fragment_master Manager;

    /**
     * Display size in pixels; margins are computed as display width minus the visible toolbox
     * width.
     */
    private Point p;

    private ValueAnimator val_anim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (selfview == null){
            // Inflated with a null parent, so the layout root's params are not resolved against
            // the container.
            selfview        = inflater.inflate(R.layout.fragment_layout_hoe_colourise_revised,null);
        }


        return selfview;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        p               = new Point();

        getActivity().getWindowManager().getDefaultDisplay().getSize(p);

        // A start margin of width minus 48 dp leaves 48 dp showing at the end edge; on a 1080 px
        // display where 48 dp is 144 px, the margin is 936.
        mToolbox        = selfview.findViewById(R.id.toolbox);
        ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart (p.x-view_utils.dpToPx(getActivity(),48));

        val_anim        = ValueAnimator.ofInt(view_utils.dpToPx(getActivity(),48),view_utils.dpToPx(getActivity(),240));

        // Slides the toolbox in from the end edge by shrinking its start margin
        val_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int animatedValue = (int)valueAnimator.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mToolbox.getLayoutParams();

                // At the end of the run 240 dp is visible; with 240 dp as 720 px on a 1080 px
                // display, the margin ends at 360.
                layoutParams.setMarginStart(p.x - animatedValue);

                // setLayoutParams is what makes the new margin take effect; editing the params
                // object alone does not request a layout.
                mToolbox.setLayoutParams(layoutParams);
                mToolbox.invalidate();
            }
        });

        val_anim.setDuration(1000);

        selfview.findViewById(R.id.toolbox).findViewById(R.id.toolbox_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap replays the slide from 48 dp to 240 dp; there is no reverse, so the
                // toolbox stays open.
                val_anim.start();
            }
        });


    }

    @Override
    public void attachMaster(fragment_master fm) {
        Manager = fm;
    }



    @Override
    public boolean showGroupToggle(){
        // Returning false makes fragment_master hide the group toggle and skip the segment reset
        // when this fragment is shown.
        return false;
    }
}
