/*
 * Collects a project name and image title for an already colourised image and saves it, either as
 * a new project (mode 0) or as an image added to an existing project (mode 1). The caller sets
 * mode, project and image through the static setters before the view is built. onCreateView
 * validates them, onViewCreated fills the form, and the save button drives saveImage. saveImage
 * picks online or offline storage by login state and the image's inspirational flag, runs the
 * handler on a new thread, and on success finishes the host activity with RESULT_OK.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.Range;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.view_utils;

import org.json.JSONObject;

/**
 * Fragment shown inside the extended-fragment host; its save logic writes results into DataStore
 * fields such as mForwardProjectId and did_save, which are read after the activity finishes.
 */
public class fragment_saving_colourised_image extends extended_fragment {
    private EditText mProjectNameInputBox;
    private EditText mImageNameInputBox;
    private ImageView mImageHolder;
    private TextView mSaveButton;

    /**
     * Holds the master fragment passed to attachMaster.
     */
    private fragment_master Manager;

    /**
     * Static, so the value is shared by every instance and outlives any one fragment object; the
     * default of -1 fails viewCheck until setMode is called.
     */
    private static int mMode = -1; //0 = create new, 1 = add new
    /**
     * Static like mMode; it must be non-null before onCreateView, and in mode 1 its mProjectId
     * identifies the target project.
     */
    private static obj_project mProject; //Stored project
    /**
     * Static; it supplies the preview bitmap (full), the title, and the inspirational flag and
     * library id that choose the save route.
     */
    private static obj_project.obj_project_img mImage; //Stored image

    public fragment_saving_colourised_image() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so a missing mode, project or image throws
        // IllegalArgumentException here instead of failing later in onViewCreated.
        viewCheck();
        setupFragment(R.layout.projects_image_supplied, LayoutInflater.from(getActivity()));

        // These lookups read from getView(), so they rely on setupFragment having supplied the
        // inflated layout.
        this.mProjectNameInputBox = this.getView().findViewById(R.id.project_name_input);
        this.mImageNameInputBox = this.getView().findViewById(R.id.image_name_input);
        this.mImageHolder = this.getView().findViewById(R.id.image_imageview);
        this.mSaveButton = this.getView().findViewById(R.id.save_confirm_button);

        this.mSaveButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_confirm_save));
        // The project field uses NEXT and the image field DONE, so the keyboard moves from project
        // name to image name; each action has its own shared listener.
        this.mProjectNameInputBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.mProjectNameInputBox.setOnEditorActionListener(view_utils.EditTextOnActionListener);
        this.mProjectNameInputBox.setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name));
        this.mImageNameInputBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.mImageNameInputBox.setOnEditorActionListener(view_utils.EditTextOnActionListenerAlt);
        this.mImageNameInputBox.setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_image_name));
        // Returns the view set up by setupFragment rather than one inflated with the supplied
        // inflater and container.
        return getView();
    }

    /**
     * Shows or hides the loader through the static activity reference held by the host activity
     * class; when that reference is null the call does nothing.
     */
    private void toggleLoad(boolean toggleOn)
    {
        if(activity_extended_fragment_temp_holder.mAct != null)
        {
            ((activity_extended_fragment_temp_holder)activity_extended_fragment_temp_holder.mAct).showLoader(toggleOn);
        }
    }

    /**
     * Background threads call this on failure so that toggleLoad, which touches the host's views,
     * runs on the main thread.
     */
    private void hideLoaderOnUi()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                toggleLoad(false);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In mode 1 the project already exists, so its name is filled in and the field made
        // unfocusable, and focus goes straight to the image name box.
        if(mMode == 1)
        {
            this.mProjectNameInputBox.setText(mProject.mProjectName);
            this.mProjectNameInputBox.setFocusable(false);
            //move focus and keyboard to image name
            mImageNameInputBox.setTag(getActivity());
            // The activity is stored in the tag before the shared focus listener is attached, and
            // the listener is attached before requestFocus so that the focus change reaches it.
            mImageNameInputBox.setOnFocusChangeListener(view_utils.EditTextFocusChangeListener);
            mImageNameInputBox.requestFocus();
        }
        else
        {
            // In mode 0 the project name is typed first, so it gets the same tag, listener and
            // initial focus instead.
            this.mProjectNameInputBox.setTag(getActivity());
            this.mProjectNameInputBox.setOnFocusChangeListener(view_utils.EditTextFocusChangeListener);
            this.mProjectNameInputBox.requestFocus();
        }
        // An existing title appears only as a hint and the box stays empty; saveImage then reuses
        // that title only for inspirational images.
        if(!mImage.mTitle.equals(""))
        {
            this.mImageNameInputBox.setHint(mImage.mTitle);
        }
        this.mImageHolder.setImageBitmap(mImage.full);

        this.mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveImage();
            }
        });
    }

    @Override
    public void attachMaster(fragment_master manager)
    {
        this.Manager = manager;
    }

    /**
     * Sets the mode of this fragment (0 = create new, 1 = add new)
     * @param mode - Mode to set.
     */
    public void setMode(int mode)
    {
        // Writes the static field, so it affects every instance; any value other than 0 or 1 makes
        // viewCheck throw when the view is created.
        mMode = mode;
    }

    /**
     * Sets the project for this fragment.
     * @param project - Project to set for fragment.
     */
    public void setProject(obj_project project)
    {
        mProject = project;
    }

    /**
     * Sets the image for this fragment.
     * @param image Image to set-
     */
    public void setImage(obj_project.obj_project_img image)
    {
        mImage = image;
    }

    /**
     * Validates the two fields, then takes one of six save routes chosen by mode, login state and
     * mInspirational. Each route runs its handler on a new thread. On failure the loader is hidden
     * and the screen stays open. On success the results are recorded in DataStore and the activity
     * finishes with RESULT_OK.
     */
    private void saveImage()
    {
        String projTitle = this.mProjectNameInputBox.getText().toString();
        String imageTitle;
        // An empty image box falls back to the stored title only when that title is non-empty and
        // the image is inspirational. Example: box empty, mTitle "Sunset", inspirational true
        // gives imageTitle "Sunset"; with inspirational false the box gets the error border and
        // nothing is saved.
        if(this.mImageNameInputBox.getText().toString().isEmpty())
        {
            if(!mImage.mTitle.equals("") && mImage.mInspirational)
            {
                imageTitle = mImage.mTitle;
            }
            else
            {
                this.mImageNameInputBox.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
                return;
            }
        }
        else
        {
            this.mImageNameInputBox.setBackgroundResource(R.drawable.drawable_input_field_bordered);
            imageTitle = this.mImageNameInputBox.getText().toString();
        }
        // The title is written into the shared image before the project name is checked, so a
        // later rejection still leaves mImage.mTitle changed.
        mImage.mTitle = imageTitle;

        // A project name is required only in mode 0; in mode 1 the box already holds the existing
        // name.
        if(this.mProjectNameInputBox.getText().toString().isEmpty() && mMode == 0)
        {
            this.mProjectNameInputBox.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
            return;
        }
        else
        {
            this.mProjectNameInputBox.setBackgroundResource(R.drawable.drawable_input_field_bordered);
        }

        // The loader is shown here on the UI thread; each branch below hides it again, either on
        // error or in its success runnable.
        toggleLoad(true);
        switch(mMode)
        {
            case 0: //Create new
                if (DataStore.get().getUserSession().isUserLoggedIn())
                {
                    if (mImage.mInspirational)
                    {
                        // The typed name is set on the shared project before the background thread
                        // reads it.
                        mProject.mProjectName = projTitle;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Looks up the library image by mImage.mLibImgId and passes its
                                // id, together with the project, to the online handler.
                                data_online_project_handler.get_temp_hs3(DataStore.get().getLibraryImageStore().getLibImageById(mImage.mLibImgId).getId(), mProject, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_error() {
                                        hideLoaderOnUi();

                                    }

                                    @Override
                                    public void project_event_completed(int code, Object... obj) {
                                        // The new project id and title are read from obj[0] at
                                        // data[0].data.id and data[0].data.title. Each read has
                                        // its own try, so a missing title still keeps the id. A
                                        // failed read leaves the earlier DataStore value in place.
                                        try {
                                            DataStore.get().mForwardProjectId = ((JSONObject) obj[0]).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("id");
                                        }
                                        catch(Exception e){}

                                        try {
                                            DataStore.get().mForwardProjectName = ((JSONObject) obj[0]).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("title");
                                        }
                                        catch(Exception e){}

                                        // The callback may arrive after the fragment has lost its
                                        // activity; in that case nothing more happens here.
                                        final Activity activity = getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleLoad(false);
                                                DataStore.get().mHs3 = null; //clear memory
                                                DataStore.get().did_save = true;
                                                // RESULT_OK and did_save tell the caller that a save
                                                // happened, before finish closes the host.
                                                activity.setResult(Activity.RESULT_OK);
                                                activity.finish();
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    }
                    else
                    {
                        mProject.mProjectName = projTitle;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Non-inspirational images go to create_project_enduser; the
                                // response is parsed the same way as in the inspirational branch.
                                data_online_project_handler.create_project_enduser(mProject, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_error() {
                                        hideLoaderOnUi();

                                    }

                                    @Override
                                    public void project_event_completed(int code, Object... obj) {
                                        try {
                                            DataStore.get().mForwardProjectId = ((JSONObject) obj[0]).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("id");
                                        }
                                        catch(Exception e){}

                                        try {
                                            DataStore.get().mForwardProjectName = ((JSONObject) obj[0]).getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("title");
                                        }
                                        catch(Exception e){}

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleLoad(false);
                                                DataStore.get().did_save = true;
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    }
                }
                else
                {
                    mProject.mProjectName = projTitle;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        // Any exception thrown while running the offline save is caught on this
                        // thread, printed, and the loader is then hidden through the main looper.
                        try {
                            data_offline_project_handler_json.create_project(mProject, new data_offline_callbacks() {
                                @Override
                                public void completed(Object... obj) {
                                    // The offline handler reports the new project id as a String
                                    // in obj[0].
                                    DataStore.get().mForwardProjectId = (String)obj[0];
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toggleLoad(false);
                                            DataStore.get().mHs3 = null; //clear memory
                                            DataStore.get().did_save = true;
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        }
                                    });
                                }
                            });
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            hideLoaderOnUi();
                        }
                        }
                    }).start();
                }
            break;
            // When adding to an existing project, the forward id is the project's own mProjectId
            // instead of a value read from a response.
            case 1: //Add new
                if (DataStore.get().getUserSession().isUserLoggedIn())
                {
                    if(mImage.mInspirational)
                    {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same library lookup as in the create case, but the image is
                                // passed too so that it is added to mProject.
                                data_online_project_handler.get_temp_hs3_for_add(DataStore.get().getLibraryImageStore().getLibImageById(mImage.mLibImgId).getId(), mProject, mImage, new data_online_project_handler.project_callbacks(){
                                    @Override
                                    public void project_event_error() {
                                        hideLoaderOnUi();

                                    }

                                    @Override
                                    public void project_event_completed(int code, Object... obj) {
                                        DataStore.get().mForwardProjectId = mProject.mProjectId;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleLoad(false);
                                                DataStore.get().mHs3 = null; //clear memory
                                                DataStore.get().did_save = true;
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    }
                    else
                    {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                data_online_project_handler.add_image_end_user(mProject, mImage, new data_online_project_handler.project_callbacks(){
                                    @Override
                                    public void project_event_error() {
                                        hideLoaderOnUi();

                                    }

                                    @Override
                                    public void project_event_completed(int code, Object... obj) {
                                        DataStore.get().mForwardProjectId = mProject.mProjectId;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleLoad(false);
                                                DataStore.get().did_save = true;
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    }
                }
                else
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The image id comes from getNextID of the project loaded from
                                // offline storage by its id, and is set before add_image stores
                                // the image.
                                mImage.mId = data_offline_project_handler_json.load_project(mProject.mProjectId).getNextID();
                                DataStore.get().mForwardProjectId = mProject.mProjectId;
                                data_offline_project_handler_json.add_image(mProject, mImage, new data_offline_callbacks() {
                                    @Override
                                    public void completed(Object... obj) {
                                        // Reloads the project store on the worker thread, before
                                        // the UI runnable finishes the activity.
                                        DataStore.get().getProjectStore().loadProjects();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleLoad(false);
                                                DataStore.get().mHs3 = null; //clear memory
                                                DataStore.get().did_save = true;
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                hideLoaderOnUi();
                            }
                        }
                    }).start();
                }
            break;
        }
    }

    /**
     * Checks run in the order mode, project, image, and the first one that fails throws, so a
     * caller sees one problem at a time. Example: mMode -1 throws the range error even if the
     * project is also null.
     */
    private void viewCheck()
    {
        // The error text describes the range 0 to 1 inclusive, matching the two switch cases in
        // saveImage.
        if(!Range.within(0,1,mMode,true))
        {
            throw new IllegalArgumentException("[ variable: mMode value: " + mMode + " ] -> Mode outside of 0-1 range, INCLUSIVE -> TRUE");
        }
        else if(mProject == null)
        {
            throw new IllegalArgumentException("[ variable: mProject value: null ] -> Project cannot be null.");
        }
        else if(mImage == null)
        {
            throw new IllegalArgumentException("[ variable: mImage value: null ] -> Image cannot be null.");
        }
    }

    @Override
    public int getBarColour() {
        // Uses the shared solid header colour.
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public String getHeader() {
        // Returns the four-character string "null", not a null reference.
        return "null";
    }

    @Override
    public boolean showBackButton() {
        return true;
    }
}
