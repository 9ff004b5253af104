/*
 * Adds a new image to an existing project from the gallery, from a photo activity, or by handing
 * off to the inspirational-image picker. onCreateView builds the localized form, and onViewCreated
 * fills in the project name and wires the source buttons. The gallery and photo results come back
 * through onActivityResult, which decodes and rotates a gallery image and caps the photo's longest
 * side at 1439 pixels. It then saves the image either online or offline, depending on whether a
 * user session is logged in. The photo travels through the shared static DataStore.mTakenPhoto.
 * setProject must be called before the view is created, because onViewCreated, the inspirations
 * hand-off and both save paths dereference mProject.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.bitmap_utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Acts as a segment_page_listener, so switching the segment control updates the shared last-group
 * value that later becomes each new image's mImageGroup.
 */
public class fragment_add_image_to_project_backup extends extended_fragment implements segment_page_listener {

    /***************************************************VARS*************************************************************/
    private obj_project mProject = null;
    /**
     * Holds the image built on the offline save path, so the background thread can read it through
     * the outer instance; the online path uses a local of the same name and leaves this field
     * untouched.
     */
    private obj_project.obj_project_img mTemp = null;
    /**************************************************DEFAULT***********************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent and stores the result through setView, so every later getView()
        // call in this class returns this layout.
        setView(LayoutInflater.from(getActivity()).inflate(R.layout.projects_add_new_image, null));
        // Syncs the segment control to the stored group: "i" selects segment 0 and any other value
        // selects segment 1, the mirror of pageSwitched.
        DataStore.get().mNavCenter.mSegmentControl.forceValue(DataStore.get().gSetLastGroup().equals("i")?0:1);
        /**
         * Set text
         */
        ((TextView)getView().findViewById(R.id.use_image_from_text)).setText(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_choose_external_image_source_use_image_from
                )
        );
        ((TextView)getView().findViewById(R.id.existing_text)).setText(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_choose_external_image_source_type_existing_photos
                )
        );
        ((TextView)getView().findViewById(R.id.inspirational_text)).setText(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_choose_external_image_source_inspirational_image
                )
        );
        ((TextView)getView().findViewById(R.id.camera_text)).setText(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_choose_external_image_source_type_camera
                )
        );
        ((TextView)getView().findViewById(R.id.show_me)).setText(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_choose_external_image_source_type_help
                )
        );
        ((EditText)getView().findViewById(R.id.project_name_input)).setHint(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_projects_new_fields_project_name
                )
        );
        ((EditText)getView().findViewById(R.id.image_name_input)).setHint(
                DataStore.get().getLanguageStore().getString(
                        global_language_keys.string_projects_new_fields_image_name
                )
        );
        /**
         * Return
         */
        return getView();
    }

    /**
     * Runs after onCreateView, so getView() already returns the inflated layout; mProject must
     * have been set by then or the first statement throws.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /**
         * Set project name
         */
        ((EditText)getView().findViewById(R.id.project_name_input)).setText(
                        mProject.mProjectName
        );
        ((EditText)getView().findViewById(R.id.project_name_input)).setClickable(false);
        ((EditText)getView().findViewById(R.id.project_name_input)).setFocusable(false);
        ((EditText)getView().findViewById(R.id.project_name_input)).setTextColor(
                        Color.parseColor("#DDDDDD")
        );
        /**
         * Add listener for inspirational images
         */
        getView().findViewById(R.id.inspirational_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoInspirations();
            }
        });
        /**
         * Add listener for existing images
         */
        getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 0 marks a pick from the device's external image store;
                // onActivityResult decodes this result itself.
                Intent photoPickerIntent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );
                startActivityForResult(
                        photoPickerIntent,
                        0
                );

            }
        });
        /**
         * Add listener for camera images
         */
        getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(
                        getActivity(),
                        activity_return_photo.class
                );

                // Request code 1 marks the photo activity; onActivityResult decodes nothing for
                // this code and uses whatever DataStore.mTakenPhoto holds.
                startActivityForResult(
                        intent,
                        1
                );
            }
        });
        /**
         * Help button
         */
        getView().findViewById(R.id.show_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment_help fHelp = new fragment_help();
                // Opens help with a back button and mFirstSet set to 9, replacing this fragment in
                // the same fragment_holder.
                fHelp.showBack = true;
                fHelp.mFirstSet = 9;
                getMaster().gotoFragment(fHelp, R.id.fragment_holder);
            }
        });
    }

    /**
     * Handles both request codes in two phases. The switch first decodes a gallery image into
     * mTempPhoto, and then the shared block below resizes and saves DataStore.mTakenPhoto. Any
     * other request code returns at once. A non-OK gallery result leaves mTempPhoto null and also
     * fails the later resultCode check, so nothing is saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        /**
         * Capture result
         * Assign local var to mTakenPhoto if activity returned OK
         * If result is photo from album
         */
        Bitmap mTempPhoto                   = null;
        switch (requestCode) {
            case 0: //If result is photo from album
                /**
                 * Get image from result using content resolver
                 */
                if (resultCode == Activity.RESULT_OK) {

                    /**
                     * Show loader
                     */
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loader is posted to the UI thread; on the OK path it is shown
                            // once here and again before saving, and each exit path below hides
                            // it.
                            DataStore.get().mNavCenter.showLoader(true);
                        }
                    });

                    /**
                     * Get URI and content resolver
                     */
                    Uri                   selectedImage = data.getData();
                    // inSampleSize subsamples while decoding; for example a value of 4 yields a
                    // bitmap a quarter as wide and a quarter as tall, which limits memory before
                    // the 1439 cap is applied.
                    BitmapFactory.Options options       = new BitmapFactory.Options();
                    InputStream           imageStream   = null;
                    try {

                        /**
                         * Calculate decode scale, then reopen the stream for decoding
                         */
                        imageStream                 = getActivity().getContentResolver().openInputStream(selectedImage);
                        options.inSampleSize        = bitmap_utils.getDecodeScale(
                                imageStream
                        );
                        // A fresh stream is needed because the first one has been handed to
                        // getDecodeScale and may already have been read; decoding from it could
                        // start part way through the data.
                        imageStream                 = getActivity().getContentResolver().openInputStream(selectedImage);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        DataStore.get().mNavCenter.showLoader(false);
                        // If the picked URI cannot be opened, the loader is hidden and nothing is
                        // saved or navigated.
                        return;
                    }
                    /**
                     * Decode bitmap
                     */
                    int rotation            = bitmap_utils.getOrientation(
                            getActivity(),
                            selectedImage
                    );
                    // Rotation is read from the URI separately, because decodeStream returns
                    // pixels in stored orientation without applying any rotation metadata.
                    mTempPhoto              = BitmapFactory.decodeStream(
                            imageStream,
                            null,
                            options
                    );
                    // decodeStream returns null when the data cannot be decoded, so the method
                    // stops here with the loader hidden instead of failing later on a null bitmap.
                    if (mTempPhoto == null) {
                        DataStore.get().mNavCenter.showLoader(false);
                        return;
                    }
                    // Only a positive angle triggers a copy; with a 90 or 270 degree rotation the
                    // new bitmap has width and height swapped, and the true argument filters the
                    // transformed pixels.
                    if (rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        mTempPhoto = Bitmap.createBitmap(
                                mTempPhoto,
                                0,
                                0,
                                mTempPhoto.getWidth(),
                                mTempPhoto.getHeight(),
                                matrix,
                                true
                        );
                    }
                }
                break;

            case 1: //If result is photo from camera
                // Nothing is decoded here; the steps below work on the bitmap already held in
                // DataStore.mTakenPhoto.
                break;

            default:
                return;
        }

        /**
         * If a photo was taken
         */
        if (resultCode == Activity.RESULT_OK) {

            /**
             * Show loader
             */
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataStore.get().mNavCenter.showLoader(true);
                }
            });

            /**
             * If custom photo set mTakenPhoto to local var
             */
            if (mTempPhoto != null) {
                // A decoded gallery image replaces the shared photo; when mTempPhoto is null, as
                // on request 1, the existing DataStore.mTakenPhoto is kept.
                DataStore.mTakenPhoto = mTempPhoto;
            }

            /**
             * If mTakenPhoto is larger than 1439 in any dimension, resize
             */
            if (
                    DataStore.mTakenPhoto.getWidth() > 1439 ||
                            DataStore.mTakenPhoto.getHeight() > 1439
                    ) {
                /**
                 * Reassign resized photo as IS mTakenPhoto
                 */
                int mWidth  = 1439;
                // The longest side becomes 1439 and the other side keeps the aspect ratio,
                // truncated by the int cast.
                int mHeight = 1439;
                // A 3000 by 2000 image keeps width 1439; a 2000 by 3000 image gets width
                // (int)(1439 / 1.5) = 959.
                if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()) {
                    mWidth = 1439;
                } else {
                    // The cast to double applies to the height before dividing, so the ratio is
                    // not truncated to an integer.
                    mWidth = (int)(1439.0/ ((double)DataStore.mTakenPhoto.getHeight()/(DataStore.mTakenPhoto.getWidth())));
                }
                // The two tests differ on purpose so a square image gets 1439 on both sides: width
                // > height fails, giving width 1439/1.0, and width >= height passes, giving height
                // 1439/1.0. A 3000 by 2000 image gets height (int)(1439 / 1.5) = 959.
                if (DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight()) {
                    mHeight = (int)(1439.0/ ((double)DataStore.mTakenPhoto.getWidth()/(DataStore.mTakenPhoto.getHeight())));
                } else {
                    mHeight = 1439;
                }
                // The false argument scales without filtering; the result replaces the shared
                // photo, so both save paths below store the resized bitmap.
                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(
                        DataStore.mTakenPhoto,
                        mWidth,
                        mHeight,
                        false
                );
            }

            /**
             * If user logged in, save to profile
             */
            if (DataStore.get().getUserSession().isUserLoggedIn()) { //If user logged in, save to profile

                // This local shadows the mTemp field; the callbacks below do not read it, so the
                // field is not needed on this path.
                obj_project.obj_project_img mTemp = new obj_project.obj_project_img();
                mTemp.full            = DataStore.mTakenPhoto;
                // full and unmodded hold the same bitmap reference, and the mask size equals the
                // image size because no mask or edit exists yet.
                mTemp.unmodded        = DataStore.mTakenPhoto;
                mTemp.mask_width      = DataStore.mTakenPhoto.getWidth();
                mTemp.mWidth          = DataStore.mTakenPhoto.getWidth();
                mTemp.mask_height     = DataStore.mTakenPhoto.getHeight();
                mTemp.mHeight         = DataStore.mTakenPhoto.getHeight();
                // The group comes from the segment control's last choice, "i" or "e", as written
                // by pageSwitched.
                mTemp.mImageGroup     = DataStore.get().gSetLastGroup();
                // The title is whatever the user typed, and may be empty.
                mTemp.mTitle          =
                        ((EditText)getView().findViewById(R.id.image_name_input)).getText().toString();

                /**
                 * Start analytic
                 */
                new network_analytics().Builder(getActivity())
                        .setType(network_analytics.StatType.USER_OWN_IMAGE)
                        .setScreen(network_analytics.ScreenName.PROJECTS)
                        .create()
                        .postAnalytic();
                /**
                 * Do save to profile
                 */
                DataStore.get().mForwardProjectId = mProject.mProjectId;
                data_online_project_handler.add_image_empty(
                        mProject.mProjectId,
                        mTemp,
                        new data_online_project_handler.project_callbacks() {
                            @Override
                            public void project_event_completed(int event_type, Object... result) {
                                // The callback is marshalled to the UI thread before it touches
                                // the loader or navigation.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.showLoader(false);
                                        /**
                                         * If is extended
                                         * Send message to MainActivity to close and return result code
                                         */
                                        if (DataStore.get().isExtended) {
                                            // In extended mode this flag is set before goBack; its
                                            // effect is handled outside this fragment.
                                            DataStore.get().close_and_return = true;
                                        }
                                        // On online success the fragment pops back once; on error
                                        // the loader is hidden and the user stays on this screen.
                                        getMaster().goBack(R.id.fragment_holder);
                                    }
                                });
                            }

                            @Override
                            public void project_event_error() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.showLoader(false);
                                    }
                                });
                            }
                        }
                );

            } else { //Else user not logged in

                obj_project.obj_project_img mTemp = new obj_project.obj_project_img();
                mTemp.full            = DataStore.mTakenPhoto;
                mTemp.unmodded        = DataStore.mTakenPhoto;
                mTemp.mask_width      = DataStore.mTakenPhoto.getWidth();
                mTemp.mWidth          = DataStore.mTakenPhoto.getWidth();
                mTemp.mask_height     = DataStore.mTakenPhoto.getHeight();
                mTemp.mHeight         = DataStore.mTakenPhoto.getHeight();
                mTemp.mImageGroup     = DataStore.get().gSetLastGroup();
                mTemp.mTitle          =
                        ((EditText)getView().findViewById(R.id.image_name_input)).getText().toString();

                // The image is stored in the field so the worker thread below reads it through the
                // outer instance rather than a captured local.
                this.mTemp = mTemp;

                /**
                 * Do analytic
                 */
                new network_analytics().Builder(getActivity())
                        .setType(network_analytics.StatType.USER_OWN_IMAGE)
                        .setScreen(network_analytics.ScreenName.PROJECTS)
                        .create()
                        .postAnalytic();

                /**
                 * Save to offline var
                 */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DataStore.get().mForwardProjectId = mProject.mProjectId;
                            // On completion the data bundle is cleared and navigation returns to
                            // the start and redirects with the value 4, unlike the single goBack
                            // of the online path.
                            data_offline_project_handler_json.add_image(
                                    mProject,
                                    fragment_add_image_to_project_backup.this.mTemp,
                                    new data_offline_callbacks() {
                                        @Override
                                        public void completed(Object... obj) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mNavCenter.showLoader(false);
                                                    /**
                                                     * If is extended
                                                     * Send message to MainActivity to close and return result code
                                                     */
                                                    if (DataStore.get().isExtended) {
                                                        DataStore.get().close_and_return = true;
                                                    }
                                                    getMaster().clearDataBundle();
                                                    getMaster().goBackToStartAndRedirect(R.id.fragment_holder, 4);
                                                }
                                            });
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            // Any exception from the offline save is only printed; no callback
                            // runs.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    /***************************************************PUBLIC***********************************************************/

    public void setProject(obj_project mProject) {
        // Must be called before the fragment's view is created, since the fields filled in
        // onViewCreated read from this project.
        this.mProject = mProject;
    }

    /***************************************************PRIVATE**********************************************************/

    private void gotoInspirations() {
        /**
         * Add variables to data bundle
         */
        getMaster().getDataBundle().put(
                "project_name",
                mProject.mProjectName
        );
        // The project id, the project object, the typed image name and the current group are
        // passed through the master's shared data bundle rather than fragment arguments.
        getMaster().getDataBundle().put(
                "project_id",
                mProject.mProjectId
        );
        getMaster().getDataBundle().put(
                "project_temp",
                mProject
        );
        getMaster().getDataBundle().put(
                "image_name",
                ((EditText)getView().findViewById(R.id.image_name_input)).getText().toString()
        );
        // The group is stored under the key "intext".
        getMaster().getDataBundle().put(
                "intext",
                DataStore.get().gSetLastGroup()
        );
        // The inspirational chooser replaces this fragment in the same holder; this path does not
        // go through onActivityResult.
        getMaster().gotoFragment(
                new fragment_choose_inspirational(),
                R.id.fragment_holder
        );
    }

    /**
     * Update group
     */
    @Override
    public void pageSwitched(int page) {
        // Page 0 stores "i" and any other page stores "e", the inverse of the mapping used in
        // onCreateView.
        DataStore.get().gSetLastGroup(page==0?"i":"e");
    }

    /**************************************************GETTERS***********************************************************/

    /**
     * Header
     */
    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public String getHeader() {
        // Returns the four-character text "null", not a null reference.
        return "null";
    }


    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public boolean shiftSegmentUpward() {
        return true;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return true;
    }


}
