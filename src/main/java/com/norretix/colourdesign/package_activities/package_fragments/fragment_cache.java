/*
 * Hosts the internal cache viewer layout and hands back-key handling to that viewer. The inflated
 * root is kept so hasBackOverride can find the viewer by id.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_internal_cache_viewer;
import com.norretix.colourdesign.package_objects.extended_fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class fragment_cache extends extended_fragment {

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    private fragment_master Manager;
    private HashMap<String, Object> mFileTree;
    private HashMap<String, Object> mFolder;
    private View selfView;
    private ArrayList<String> files = new ArrayList<>();

    @Override
    public boolean hasBackOverride() {
        // Returns the viewer's checkBack result. What that result means for navigation is left to
        // the base class and the viewer.
        return ((custom_view_internal_cache_viewer) selfView.findViewById(R.id.cache_view)).checkBack();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means layout_ attributes on the layout's root are not
        // applied against any container.
        selfView = inflater.inflate(R.layout.fragment_layout_cache, null);

        return selfView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void attachMaster(fragment_master fm) {
        Manager = fm;
    }

}
