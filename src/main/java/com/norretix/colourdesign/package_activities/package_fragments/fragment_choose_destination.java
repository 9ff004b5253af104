/*
 * Lets the user choose where a colourised image is saved: in a new project or in an existing one.
 * The new-project button works as soon as the view is created. The existing-project button only
 * gets a click handler after the project list has loaded, and it is hidden if that list is empty.
 * For a logged-in user, projects come from aggressive_cache, which runs on a background thread and
 * whose cache file is parsed into the project store; otherwise the store's loadProjects is used.
 * setProject and setImage must be called before either button is tapped.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_cache.aggressive_cache;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.file_utils;

import org.json.JSONArray;

public class fragment_choose_destination extends extended_fragment {

    /**
     * Static, so the project and image are shared by every instance of this fragment. A later
     * setProject or setImage call on any instance changes what all open instances pass on.
     */
    private static obj_project mProject;
    private static com.norretix.colourdesign.package_objects.container_objs.obj_project.obj_project_img mImage;
    private TextView mNewProjectButton;
    private TextView mExistingProjectButton;
    private fragment_master Manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setupFragment(R.layout.projects_image_save_dest, LayoutInflater.from(getActivity()));
        // Relies on getView returning the layout built by setupFragment. The inflater and
        // container given to onCreateView are not used.
        mNewProjectButton = (TextView) getView().findViewById(R.id.new_button);
        mNewProjectButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_buttons_save_as_new_project));
        mExistingProjectButton = (TextView) getView().findViewById(R.id.existing_button);
        mExistingProjectButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_add_to_existing));
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The new-project path needs no loaded data, so its listener is attached at once, before
        // the project list is fetched.
        mNewProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment_saving_colourised_image fragment = new fragment_saving_colourised_image();
                fragment.setProject(mProject);
                fragment.setImage(mImage);
                fragment.setMode(0);
                Manager.gotoFragment(fragment, R.id.fragment_holder);

            }
        });

        // The loader stays on until a callback below turns it off on the UI thread once the
        // project list is ready, or when the cache reports an error.
        showLoader(true);
        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            // Cache work and the file read run on this thread, off the main thread. Every view
            // change they lead to is posted back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the fragment has already left its activity when the thread starts,
                    // nothing is loaded.
                    if (getActivity() == null)
                        return;
                    aggressive_cache.start(getActivity(), new aggressive_cache.aggressive_callback() {
                        @Override
                        public void on_success() {
                            try {
                                // The cache file is read whole and parsed as a JSON array of
                                // projects. A read or parse failure goes to the catch below, which
                                // only prints the stack trace.
                                DataStore.get().getProjectStore().constructFromJson(new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH)), true, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int event_type, Object... extras) {

                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLoader(false);
                                                // An empty store leaves the button invisible (its
                                                // space stays in the layout) and without a listener.
                                                // Otherwise, a tap opens the projects list with the
                                                // same project and image, so the image can be added
                                                // to a chosen project.
                                                if (DataStore.get().getProjectStore().mProjects.isEmpty()) {
                                                    mExistingProjectButton.setVisibility(View.INVISIBLE);
                                                } else {
                                                    mExistingProjectButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            fragment_projects projects = new fragment_projects();
                                                            projects.setSaveImageIntoExistingProject(mProject, mImage);
                                                            Manager.gotoFragment(projects, R.id.fragment_holder);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {

                                    }
                                });
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }

                        @Override
                        public void on_error(String error) {
                            Log.e("Error", error);
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoader(false);
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            // Not logged in: projects are loaded through the store itself, without the cache
            // thread.
            DataStore.get().getProjectStore().loadProjects(new data_constructed_callback() {
                @Override
                public void constructionComplete(int callPtr) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showLoader(false);

                            // The early return keeps the listener off the button, so an invisible
                            // button cannot act on an empty list.
                            if (DataStore.get().getProjectStore().mProjects.isEmpty()) {
                                mExistingProjectButton.setVisibility(View.INVISIBLE);
                                return;
                            }

                            mExistingProjectButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fragment_projects projects = new fragment_projects();
                                    projects.setSaveImageIntoExistingProject(mProject, mImage);
                                    Manager.gotoFragment(projects, R.id.fragment_holder);
                                }
                            });

                        }
                    });
                }

                @Override
                public void constructionError(int errorPtr) {

                }
            });
        }

    }

    // the loader of the screen that holds this fragment: the save holder, or else the main screen
    private void showLoader(boolean show) {
        if (activity_extended_fragment_temp_holder.mAct != null) {
            ((activity_extended_fragment_temp_holder) activity_extended_fragment_temp_holder.mAct).showLoader(show);
        } else {
            DataStore.get().mNavCenter.showLoader(show);
        }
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
    public void attachMaster(fragment_master manager) {
        Manager = manager;
    }

    /**
     * The value is written into the static field that the click handlers read when tapped, not
     * when they were created.
     */
    public void setProject(obj_project p) {
        mProject = p;
    }

    public void setImage(obj_project.obj_project_img image) {
        mImage = image;
    }

}
