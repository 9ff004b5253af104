/*
 * Shows a form for naming a project and an image, previews the project's last image, and saves the
 * project handed over through the master fragment's data bundle. attachMaster must run before the
 * view is created, because it sets the add-mode flag and the project that onViewCreated reads.
 * Pressing save shows a loading overlay and starts a background thread. That thread writes the
 * typed image name into the first image and picks one of six save calls, based on whether this is
 * an add or a create, whether the user is logged in, and, when online, whether the first image is
 * inspirational. Every success callback sets did_save on the shared DataStore, sets RESULT_OK and
 * finishes the activity, while reported errors only hide the overlay.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import static android.app.Activity.RESULT_OK;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.view_utils;

public class fragment_add_new_project_with_image extends extended_fragment {

    /**
     * Master fragment whose data bundle supplied the project; it is stored by attachMaster.
     */
    private fragment_master mManager;
    /**
     * Project being saved, read from the bundle key "proje". Its first image receives the typed
     * title and the group, and its last image is shown as the preview.
     */
    private obj_project mSaveImage;

    private Bitmap[] mAreas;
    private Bitmap[] mThumbnails;

    /**
     * Root returned by setupFragment. Every view lookup in this class goes through it, including
     * the reads made on the save thread.
     */
    private View selfView;

    /**
     * Set when the bundle contains the key "adding": the image then joins an existing project
     * instead of starting a new one, the project name field is locked, and save uses the add
     * calls.
     */
    private boolean mAdding = false;

    /**
     * Inflates the layout through setupFragment and makes both name fields offer a Done action
     * handled by the shared listener. It then fills the two headings and the save button from the
     * language store.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        selfView = setupFragment(R.layout.fragment_layout_add_project_image_supplied, inflater);

        ((EditText) selfView.findViewById(R.id.project_name)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText) selfView.findViewById(R.id.image_name)).setImeOptions(EditorInfo.IME_ACTION_DONE);

        ((EditText) selfView.findViewById(R.id.project_name)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
        ((EditText) selfView.findViewById(R.id.image_name)).setOnEditorActionListener(view_utils.EditTextOnActionListener);

        ((TextView) selfView.findViewById(R.id.textView42)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_project_details));
        ((TextView) selfView.findViewById(R.id.textView43)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_image_details));

        ((Button) selfView.findViewById(R.id.save)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_confirm_save));

        return getView();
    }

    /**
     * True shows the loading overlay. False makes it INVISIBLE, so it still takes up layout space.
     */
    private void toggle(boolean toggle) {

        selfView.findViewById(R.id.loading_view).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Hides the overlay on the UI thread after a save error. It returns early when no activity is
     * attached, since there is nothing to post to. Nothing else is reset, so save can be pressed
     * again.
     */
    private void onSaveFailed() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggle(false);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // All setup sits in one try block, so an exception is printed and skips the rest,
        // including the save listener. The preview uses the last image: with three images in the
        // list, index 2 is shown.
        try {
            ((ImageView) selfView.findViewById(R.id.add_project_image_holder)).setImageBitmap(mSaveImage.mImages.get(mSaveImage.mImages.size() - 1).full);

            // In add mode the project name comes from the existing project, and the field is made
            // non-clickable and non-focusable, so only the image name can be edited.
            if (mAdding) {
                ((EditText) selfView.findViewById(R.id.project_name)).setText(mSaveImage.mProjectName);

                try {
                    // For an inspirational first image, the image name defaults to the library
                    // image's title, looked up by mLibImgId. A failed lookup is printed and the
                    // field keeps its layout text.
                    if (mSaveImage.mImages.size() > 0 && mSaveImage.mImages.get(0).mInspirational) {
                        ((EditText) selfView.findViewById(R.id.image_name)).setText(DataStore.get().getLibraryImageStore().getLibImageById(mSaveImage.mImages.get(0).mLibImgId).getTitle());
                    }
                } catch (Exception k) {
                    k.printStackTrace();
                }

                ((EditText) selfView.findViewById(R.id.project_name)).setClickable(false);
                ((EditText) selfView.findViewById(R.id.project_name)).setFocusable(false);
            } else {
                // When creating a project, the project name field gets the default text from the
                // language store; in the logged-out branch any exception from this is ignored.
                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                    ((EditText) selfView.findViewById(R.id.project_name)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name));
                } else {
                    try {
                        ((EditText) selfView.findViewById(R.id.project_name)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name));
                    } catch (Exception e) {

                    }
                }
                // The image name defaults to the library title for an inspirational first image,
                // and otherwise to a placeholder from the language store. Unlike add mode, this
                // lookup has no catch of its own.
                if (mSaveImage.mImages.size() > 0 && mSaveImage.mImages.get(0).mInspirational) {
                    ((EditText) selfView.findViewById(R.id.image_name)).setText(DataStore.get().getLibraryImageStore().getLibImageById(mSaveImage.mImages.get(0).mLibImgId).getTitle());
                } else {
                    ((EditText) selfView.findViewById(R.id.image_name)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_image_name));
                }
            }

            // Saving runs off the UI thread: either adds the image to an existing project
            // or creates a new one, online when logged in, otherwise offline
            selfView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is shown on the UI thread before the worker starts, so it is
                    // visible for the whole save.
                    toggle(true);
                    // Field reads, name assignment and the choice of save call all happen on this
                    // worker. The handlers answer through callbacks that post back to the UI
                    // thread before touching the activity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            // Both fields are read here. The project title is applied only in
                            // create mode, while the image title is always written to the first
                            // image.
                            String projectTitle = ((TextView) selfView.findViewById(R.id.project_name)).getText().toString();
                            String projectImage = ((TextView) selfView.findViewById(R.id.image_name)).getText().toString();

                            // Only image index 0 is named and grouped; any other images keep their
                            // current values. The group comes from DataStore.gSetLastGroup().
                            mSaveImage.mImages.get(0).mTitle = projectImage;
                            mSaveImage.mImages.get(0).mImageGroup = DataStore.get().gSetLastGroup();

                            // Add mode: the first image is appended to the existing project
                            // instead of creating a new one.
                            if (mAdding) {
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {

                                    // Logged in with an inspirational image: get_temp_hs3_for_add
                                    // receives the library image id, the project and the image. On
                                    // success it also clears DataStore.mHs3.
                                    if (mSaveImage.mImages.get(0).mInspirational) {
                                        data_online_project_handler.get_temp_hs3_for_add(DataStore.get().getLibraryImageStore().getLibImageById(mSaveImage.mImages.get(0).mLibImgId).getId(), mSaveImage, mSaveImage.mImages.get(0), new data_online_project_handler.project_callbacks() {
                                            @Override
                                            public void project_event_completed(int event_type, Object... args) {
                                                // setResult and finish act on the activity, so they
                                                // run on the UI thread. did_save and the result are
                                                // set before finish, so they are already in place
                                                // when the activity closes.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().mHs3 = null;
                                                        DataStore.get().did_save = true;
                                                        getActivity().setResult(RESULT_OK);

                                                        getActivity().finish();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void project_event_error() {
                                                // Reported errors only hide the overlay; the form
                                                // keeps its values for another try.
                                                onSaveFailed();
                                            }
                                        });
                                    } else {
                                        // Logged in with a non-inspirational image:
                                        // add_image_end_user is used, and this success path leaves
                                        // mHs3 as it is.
                                        data_online_project_handler.add_image_end_user(mSaveImage, mSaveImage.mImages.get(0), new data_online_project_handler.project_callbacks() {
                                            @Override
                                            public void project_event_completed(int event_type, Object... args) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().did_save = true;
                                                        getActivity().setResult(RESULT_OK);

                                                        getActivity().finish();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void project_event_error() {
                                                onSaveFailed();
                                            }
                                        });
                                    }
                                } else {
                                    // Offline add runs on a further thread started from the save
                                    // worker. It first loads the stored project to get the next
                                    // free image id, then appends the image through the JSON
                                    // handler.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // getNextID from the freshly loaded project sets the
                                                // new image's id, so the id follows what is stored
                                                // on disk.
                                                mSaveImage.mImages.get(0).mId = data_offline_project_handler_json.load_project(mSaveImage.mProjectId).getNextID();

                                                data_offline_project_handler_json.add_image(mSaveImage, mSaveImage.mImages.get(0), new data_offline_callbacks() {
                                                    @Override
                                                    public void completed(Object... objects) {
                                                        // The project store is reloaded on this background
                                                        // callback, before the UI-thread step that closes
                                                        // the activity.
                                                        DataStore.get().getProjectStore().loadProjects();

                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DataStore.get().mHs3 = null;
                                                                DataStore.get().did_save = true;
                                                                getActivity().setResult(RESULT_OK);
                                                                getActivity().finish();
                                                            }
                                                        });
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Exceptions thrown by the load or the add call are
                                                // printed and hide the overlay.
                                                e.printStackTrace();
                                                onSaveFailed();
                                            }
                                        }
                                    }).start();
                                }
                            }else {
                                // Create mode: each branch copies the typed title into
                                // mProjectName before calling its handler, so the new project
                                // carries that name.
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    if (mSaveImage.mImages.get(0).mInspirational) {
                                        mSaveImage.mProjectName = projectTitle;
                                        // Logged in with an inspirational image: get_temp_hs3
                                        // receives the library image id and the whole project, and
                                        // clears mHs3 on success.
                                        data_online_project_handler.get_temp_hs3(DataStore.get().getLibraryImageStore().getLibImageById(mSaveImage.mImages.get(0).mLibImgId).getId(), mSaveImage, new data_online_project_handler.project_callbacks() {
                                            @Override
                                            public void project_event_completed(int event_type, Object... args) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().mHs3 = null;
                                                        DataStore.get().did_save = true;
                                                        getActivity().setResult(RESULT_OK);

                                                        getActivity().finish();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void project_event_error() {
                                                onSaveFailed();
                                            }
                                        });
                                    } else {
                                        mSaveImage.mProjectName = projectTitle;
                                        // Logged in with a non-inspirational image:
                                        // create_project_enduser receives only the project, and
                                        // mHs3 is left as it is on success.
                                        data_online_project_handler.create_project_enduser(mSaveImage, new data_online_project_handler.project_callbacks() {
                                            @Override
                                            public void project_event_completed(int event_type, Object... args) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().did_save = true;
                                                        getActivity().setResult(RESULT_OK);

                                                        getActivity().finish();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void project_event_error() {
                                                onSaveFailed();
                                            }
                                        });
                                    }
                                } else {
                                    // Offline creation writes the project through the JSON handler
                                    // on its own thread. Unlike the offline add, this path does
                                    // not reload the project store before finishing.
                                    mSaveImage.mProjectName = projectTitle;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                data_offline_project_handler_json.create_project(mSaveImage, new data_offline_callbacks() {
                                                    @Override
                                                    public void completed(Object... objects) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DataStore.get().mHs3 = null;
                                                                DataStore.get().did_save = true;
                                                                getActivity().setResult(RESULT_OK);

                                                                getActivity().finish();
                                                            }
                                                        });
                                                    }
                                                });
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                                onSaveFailed();
                                            }
                                        }
                                    }).start();
                                }
                            }
                            }catch(Exception e) {
                                // Exceptions raised while choosing or starting a save, for example
                                // on an empty image list at index 0, are printed and the worker
                                // ends.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the master and reads its bundle. Any bundle containing "adding" turns on add mode,
     * whatever its value, and the project is taken from "proje". This must run before
     * onViewCreated, which reads both.
     */
    public void attachMaster(fragment_master fm) {
        mManager = fm;

        if (fm.getDataBundle() != null && fm.getDataBundle().containsKey("adding")) {
            mAdding = true;
        }

        mSaveImage = (obj_project) fm.getDataBundle().get("proje");
    }

    /**
     * Header text follows the mode: "save as new image" when adding, and "save as new project"
     * otherwise.
     */
    public String getHeader() {
        return mAdding ? DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_save_as_new_image) : DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_buttons_save_as_new_project);
    }

    /**
     * Bar colour is the shared solid header colour from global_static_vars.
     */
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    /**
     * Fixed answers to the base class's toolbar queries: the bar is shifted upward, the group
     * toggle is hidden, and the back button is shown.
     */
    public boolean shiftBarUpward() {
        return true;
    }

    public boolean showGroupToggle() {
        return false;
    }

    public boolean showBackButton() {
        return true;
    }

}
