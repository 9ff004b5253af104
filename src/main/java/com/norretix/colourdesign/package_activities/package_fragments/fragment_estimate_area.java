/*
 * Lets the user enter a width and height for one area of a project image, computes the area, and
 * saves all three values on that area. The project, image and area come from the public fields
 * when they are preset, otherwise from the manager's data bundle, so attachMaster must run before
 * onViewCreated. Calculating accepts comma decimals, rounds to two places and displays the result
 * with a comma. Saving first recalculates and then writes to the server when a user is logged in
 * (going back once it completes) or to the offline project file (going back at once).
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dc;
import com.norretix.colourdesign.package_utils.view_utils;

/**
 * Estimates the wall area of one area of a project image (width x height in metres),
 * stores it on the area (server when logged in, offline master file otherwise) and goes back.
 */
public class fragment_estimate_area extends extended_fragment {

    /**
     * These may be set by the caller before display; when mArea is already set, the data bundle is
     * not read.
     */
    public obj_project mProject;
    public obj_project.obj_project_img mImage;
    public obj_project.obj_project_img_area mArea;

    private fragment_master mManager;
    private View selfView;
    private EditText mWidth;
    private EditText mHeight;
    /**
     * Stays -1 until a calculation succeeds; the save button only reaches save() after a
     * successful calculate(), so -1 is not stored through it.
     */
    private double mResult = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = setupFragment(R.layout.fragment_layout_estimate_area, inflater);
        view_utils.directionalSetup(selfView);
        return selfView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bundle is read only when no area was preset, and then all three objects come from
        // the keys "project", "image" and "area".
        if (mArea == null) {
            mProject = (obj_project) mManager.getDataBundle().get("project");
            mImage = (obj_project.obj_project_img) mManager.getDataBundle().get("image");
            mArea = (obj_project.obj_project_img_area) mManager.getDataBundle().get("area");
        }

        mWidth = (EditText) selfView.findViewById(R.id.estimate_width);
        mHeight = (EditText) selfView.findViewById(R.id.estimate_height);
        mWidth.setOnEditorActionListener(view_utils.EditTextOnActionListener);
        mHeight.setOnEditorActionListener(view_utils.EditTextOnActionListener);

        ((TextView) selfView.findViewById(R.id.estimate_area_name)).setText(mArea.name);
        // A stored width of "0" marks an area with no estimate yet, so the input fields are left
        // empty; the stored area is still shown below.
        if (!mArea.estimatedWidth.equals("0")) {
            mWidth.setText(mArea.estimatedWidth);
            mHeight.setText(mArea.estimatedHeight);
        }
        // Shows the stored value with its dot turned into a comma, so "7.88" appears as "7,88"
        // followed by the square-metre unit text.
        showResult(mArea.estimatedArea);

        ((Button) selfView.findViewById(R.id.estimate_calculate)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_calculate));
        ((Button) selfView.findViewById(R.id.estimate_save)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_save));

        selfView.findViewById(R.id.estimate_calculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });

        selfView.findViewById(R.id.estimate_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recalculating right before saving means invalid input is never saved and mResult
                // always matches the current fields.
                if (calculate()) {
                    save();
                }
            }
        });
    }

    private boolean calculate() {
        try {
            // Commas are turned into dots so "2,25" parses as 2.25. Empty or non-numeric text
            // throws NumberFormatException, which is handled below.
            double width = Double.parseDouble(mWidth.getText().toString().replace(",", "."));
            double height = Double.parseDouble(mHeight.getText().toString().replace(",", "."));
            // Rounds to two decimals, for example 2.25 × 3.5 = 7.875, then 787.5 rounds to 788,
            // giving 7.88.
            mResult = Math.round(width * height * 100) / 100.0;
            showResult("" + mResult);
            return true;
        } catch (NumberFormatException e) {
            // Both fields are passed to view_utils.isEmpty, mResult keeps its earlier value, and
            // false stops the save.
            view_utils.isEmpty(mWidth);
            view_utils.isEmpty(mHeight);
            return false;
        }
    }

    private void showResult(String area) {
        ((TextView) selfView.findViewById(R.id.estimate_result)).setText(area.replace(".", ",") + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_calc_area_meters_square));
    }

    private void save() {
        // Values are stored with dots: the area as the double's text, and the width and height as
        // typed with commas replaced.
        mArea.estimatedArea = "" + mResult;
        mArea.estimatedWidth = mWidth.getText().toString().replace(",", ".");
        mArea.estimatedHeight = mHeight.getText().toString().replace(",", ".");

        // A logged-in session decides the target: the server with a loader shown, or the offline
        // project file otherwise.
        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            DataStore.get().mNavCenter.showLoader(true);
            data_online_project_handler.update_estimated_area(mProject, mImage, mArea, mArea.estimatedArea, mArea.estimatedWidth, mArea.estimatedHeight, new data_online_project_handler.project_callbacks() {
                @Override
                public void project_event_completed(int event_type, Object... data) {
                    // The callback may arrive after the fragment has left its activity; in that
                    // case nothing is done. Otherwise the UI work is posted to the main thread.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().mNavCenter.showLoader(false);
                            mManager.goBack(R.id.fragment_holder);
                        }
                    });
                }

                @Override
                public void project_event_error() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().mNavCenter.showLoader(false);
                        }
                    });
                }
            });
        } else {
            // Offline, the three values are written under "__estimated_area", "__estimated_width"
            // and "__estimated_height". A failure is only printed, and the screen goes back either
            // way.
            try {
                data_offline_project_handler_json.update_area(mProject.mProjectId, mImage.mId, mArea.a_id,
                        new dc<String, Object>("__estimated_area", mArea.estimatedArea),
                        new dc<String, Object>("__estimated_width", mArea.estimatedWidth),
                        new dc<String, Object>("__estimated_height", mArea.estimatedHeight));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mManager.goBack(R.id.fragment_holder);
        }
    }

    @Override
    public void attachMaster(fragment_master fm) {
        mManager = fm;
    }

    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_calculate);
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }
}
