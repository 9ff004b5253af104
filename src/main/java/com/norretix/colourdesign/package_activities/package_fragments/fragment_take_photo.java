/*
 * Shows a live camera feed, turns a captured photo into a list of dominant colours, and passes
 * that list to a colour list screen. On creation it picks the camera view class by platform level
 * and registers itself as the photo callback. photoTaken starts a background colour extraction,
 * and the result comes back through dominantColoursReturned, which fills the manager's data bundle
 * and navigates. attachMaster must have been called before a result arrives, because that
 * navigation goes through the manager.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view;
import com.norretix.colourdesign.package_custom_views.live_camera_feed_view_21;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.image_utils;

import java.util.HashMap;
import java.util.LinkedList;

public class fragment_take_photo extends extended_fragment implements live_camera_feed_view_21.camera_callback, image_utils.dominant_colour_listener {

    private View selfView;
    private fragment_master mManager;
    private LinkedList<obj_colour> obj_cols = new LinkedList<obj_colour>();
    private live_camera_feed_view_21 mCamFeed;
    private live_camera_feed_view mCamFeedLegacy;

    public fragment_take_photo() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = inflater.inflate(R.layout.fragment_layout_take_photo_21, null);
        return selfView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both branches look up the same view id: Lollipop and later use the _21 camera view,
        // older platforms use the legacy one, and only the matching field is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCamFeed = (live_camera_feed_view_21) selfView.findViewById(R.id.view2);
            mCamFeed.togglePhotoButton(this);
        } else {
            mCamFeedLegacy = (live_camera_feed_view) selfView.findViewById(R.id.view2);
            mCamFeedLegacy.togglePhotoButton(this);
        }
    }



    @Override
    public void attachMaster(fragment_master fm) {
        this.mManager = fm;
    }

    @Override
    public int getBarColour() {
        return Color.parseColor("#00000000");
    }

    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    @Override
    public void photoTaken(Bitmap photo) {

        // Extraction runs as an asynchronous task and reports back to dominantColoursReturned; the
        // loader bar is shown meanwhile and is not hidden in this class.
        new image_utils.fetch_dominant_colours(photo, this).execute();
        selfView.findViewById(R.id.loader_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void dominantColoursReturned(LinkedList<obj_colour> cols) {
        Log.e("[ DOM/COL LISTENER ]", "RETURNED");
        fragment_view_colours frag = new fragment_view_colours();
        // The "list" key makes the colour screen show these colours as given, and only the
        // presence of "nosearch" is checked there to hide its search bar.
        HashMap<String, Object> favObj = new HashMap<String, Object>();
        favObj.put("list", cols);
        favObj.put("nosearch", true);
        mManager.setDataBundle(favObj);
        mManager.gotoFragment(frag, R.id.fragment_holder);
    }
}
