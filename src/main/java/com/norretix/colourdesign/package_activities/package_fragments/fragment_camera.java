/*
 * Runs a live camera feed that reports dominant colours, shows each colour as a tinted chip in a
 * row, and opens a colour list of the latest set when the feed is tapped. The platform version
 * picks the feed class: API 21 and above uses live_camera_feed_view_21, which also needs init(),
 * and older versions use live_camera_feed_view. Both get the same alert listener, colour callback
 * and click handler. The feed calls dominantColoursReturned, which replaces obj_cols, the list
 * sent to fragment_view_colours with a "nosearch" flag.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view_21;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.image_utils;

import java.util.HashMap;
import java.util.LinkedList;

public class fragment_camera extends extended_fragment implements image_utils.dominant_colour_listener {

    private View selfView;
    private fragment_master mManager;
    private live_camera_feed_view_21 mCamFeed;
    private live_camera_feed_view mCamFeedLegacy;

    /**
     * Latest set of dominant colours. It starts empty, so a tap before the first callback passes
     * an empty list. Each callback replaces the list rather than adding to it.
     */
    private LinkedList<obj_colour> obj_cols = new LinkedList<>();

    /**
     * Either dialogue outcome, a selected option or a cancel, sends the master back on
     * fragment_holder. Both feed classes receive this listener.
     */
    private UIAlertDialogue.UIAlertDialogueListener listener = new UIAlertDialogue.UIAlertDialogueListener() {
        public void optionSelected(int pos) {
            mManager.goBack(R.id.fragment_holder);
        }

        @Override
        public void dialogueCancelled() {
            mManager.goBack(R.id.fragment_holder);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = setupFragment(R.layout.fragment_layout_camera_21, inflater);
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The same view id, view2, is cast to the class chosen by SDK_INT, so the inflated view
        // must be of that class on each version.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mCamFeed = (live_camera_feed_view_21) selfView.findViewById(R.id.view2);
            mCamFeed.init();

            mCamFeed.mAlertListener = listener;

            mCamFeed.addCallback(this);

            // A tap puts the current list object in the master's bundle and opens
            // fragment_view_colours. A later callback assigns a new list to obj_cols, so a bundle
            // already sent keeps the earlier set.
            mCamFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("[ DOM/COL LISTENER ]", "RETURNED");
                    fragment_view_colours ongoing = new fragment_view_colours();
                    HashMap<String, Object> instructions_and_data = new HashMap<>();
                    instructions_and_data.put("list", obj_cols);
                    instructions_and_data.put("nosearch", true);

                    mManager.setDataBundle(instructions_and_data);

                    mManager.gotoFragment(ongoing, R.id.fragment_holder);
                }
            });
        } else {
            mCamFeedLegacy = (live_camera_feed_view) selfView.findViewById(R.id.view2);

            mCamFeedLegacy.mAlertListener = listener;

            mCamFeedLegacy.addCallback(this);

            mCamFeedLegacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("[ DOM/COL LISTENER ]", "RETURNED");
                    fragment_view_colours ongoing = new fragment_view_colours();
                    HashMap<String, Object> instructions_and_data = new HashMap<>();
                    instructions_and_data.put("list", obj_cols);
                    instructions_and_data.put("nosearch", true);

                    mManager.setDataBundle(instructions_and_data);

                    mManager.gotoFragment(ongoing, R.id.fragment_holder);
                }
            });
        }
    }

    public void attachMaster(fragment_master fm) {
        mManager = fm;
    }

    /**
     * The bar uses a fixed mid grey.
     */
    public int getBarColour() {
        return Color.parseColor("#888888");
    }

    public boolean showBackButton() {
        return true;
    }

    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * Calls toggleAsync on the active feed, then rebuilds the swatch row: it clears the row and
     * adds one tinted chip per colour. Color.parseColor gets "#" plus mSRGB, so mSRGB must be a
     * hex colour it accepts. NullPointerExceptions anywhere in the method are swallowed, leaving
     * the row partly built.
     */
    public void dominantColoursReturned(LinkedList<obj_colour> colours) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                mCamFeed.toggleAsync();
            } else {
                mCamFeedLegacy.toggleAsync();
            }

            LinearLayout devLayRef = (LinearLayout) selfView.findViewById(R.id.swatch_layout);
            devLayRef.removeAllViews();

            obj_cols = colours;

            for (obj_colour col : colours) {
                ImageView toAdd = new ImageView(getActivity());

                // Zero width with weight 1 splits the row equally: with four colours, each chip
                // takes a quarter of the width.
                toAdd.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                ((LinearLayout.LayoutParams) toAdd.getLayoutParams()).weight = 1;

                // Every chip decodes the same drawable, and SRC_ATOP tints only its drawn pixels,
                // so the chip's shape is kept.
                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.images_chip_0_bk);

                toAdd.setColorFilter(Color.parseColor("#" + col.mSRGB), PorterDuff.Mode.SRC_ATOP);

                toAdd.setImageBitmap(b);

                devLayRef.addView(toAdd);
            }
        }catch(NullPointerException n) {

        }
    }

}
