/*
 * Lets the user name a new image for an already chosen project and pick where the image comes
 * from: the gallery, a separate camera activity, or an inspirational-image screen, with a help
 * screen also reachable. A gallery result is decoded at reduced size, turned upright and placed in
 * DataStore.mTakenPhoto, where a camera result is expected to be already. Either image is capped
 * to 1439 pixels on its longer side and handed to SingletonModel for processing, and PaintActivity
 * starts once that finishes. setProject must run before the view is created, and onResume backs
 * out of this screen once DataStore reports a save.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class fragment_add_image_to_project extends extended_fragment implements segment_page_listener {

    /**
     * Own copy of the project made by setProject; stays null if setProject was never called, which
     * disables the whole screen in onViewCreated.
     */
    private obj_project mProject = null;

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setupFragment(R.layout.projects_add_new_image, LayoutInflater.from(getActivity()));

        try {
            // Restores the segment from the stored last group: "i" selects index 0, any other
            // value selects 1. Any exception, such as a null group or an unset nav center, is
            // swallowed and the segment is left as it was.
            DataStore.get().mNavCenter.mSegmentControl.forceValue(DataStore.get().gSetLastGroup().equals("i") ? 0 : 1);
        } catch (Exception e) {}

        ((TextView)getView().findViewById(R.id.use_image_from_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_use_image_from));
        ((TextView)getView().findViewById(R.id.existing_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_existing_photos));
        ((TextView)getView().findViewById(R.id.inspirational_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_inspirational_image));
        ((TextView)getView().findViewById(R.id.camera_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_camera));
        ((TextView)getView().findViewById(R.id.show_me)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_help));

        ((EditText)getView().findViewById(R.id.project_name_input)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name));
        ((EditText)getView().findViewById(R.id.image_name_input)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_image_name));

        return getView();
    }

    private obj_project.obj_project_img mTemp = null;

    @Override
    public void onViewCreated(View view, final Bundle inState) {
        // Without a project no buttons get listeners, so the screen shows but does nothing.
        if (mProject == null) {
            Log.e("Exception Occured", "Project Lost");
            return;
        }

        ((EditText)getView().findViewById(R.id.project_name_input)).setText(mProject.mProjectName);
        ((EditText)getView().findViewById(R.id.project_name_input)).setClickable(false);
        ((EditText)getView().findViewById(R.id.project_name_input)).setFocusable(false);
        ((EditText)getView().findViewById(R.id.project_name_input)).setTextColor(Color.parseColor("#DDDDDD"));

        ((EditText)getView().findViewById(R.id.image_name_input)).setTag(getActivity());
        ((EditText)getView().findViewById(R.id.image_name_input)).setOnFocusChangeListener(view_utils.EditTextFocusChangeListener);
        ((EditText)getView().findViewById(R.id.image_name_input)).requestFocus();

        getView().findViewById(R.id.inspirational_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each source button first checks the image name field, so no source can be chosen
                // while the name is empty.
                if (!view_utils.isEmpty((EditText)fragment_add_image_to_project.this.getView().findViewById(R.id.image_name_input))) {
                    gotoInspirations();
                }
            }
        });

        getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!view_utils.isEmpty((EditText)fragment_add_image_to_project.this.getView().findViewById(R.id.image_name_input))) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    onResult = true;
                    try {
                        // Request code 0 marks the gallery pick in onActivityResult; if no app can
                        // handle the pick, only a log entry is written.
                        startActivityForResult(pickPhoto, 0);
                    } catch (ActivityNotFoundException anfe) {
                        Log.e("Exception Occured", "No Whey.");
                    }
                }
            }
        });

        getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!view_utils.isEmpty((EditText)fragment_add_image_to_project.this.getView().findViewById(R.id.image_name_input))) {
                    final Intent intent = new Intent(fragment_add_image_to_project.this.getActivity(), activity_return_photo.class);
                    onResult = true;
                    // Request code 1 marks the camera activity; onActivityResult decodes nothing
                    // for it and uses whatever is already in DataStore.mTakenPhoto.
                    startActivityForResult(intent, 1);
                }
            }
        });

        getView().findViewById(R.id.show_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final fragment_help frag = new fragment_help();
                frag.showBack = true;
                // Opens help at set 9 with its back button shown.
                frag.mFirstSet = 9;
                getMaster().gotoFragment(frag, R.id.fragment_holder);
            }
        });
    }

    private boolean onResult = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap tempImg = null;

        // Code 0 decodes the picked image, code 1 decodes nothing, and any other code returns
        // before the shared processing below.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK){

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().mNavCenter.showLoader(true);
                        }
                    });


                    Uri selectedImage = data.getData();
                    tempImg = null;
                    InputStream imageStream = null;

                    // These options carry the sample size into the decode and afterwards report
                    // the source dimensions in outWidth and outHeight.
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();

                    try {
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        // getDecodeScale reads the first stream to choose the sample size; if
                        // either open fails, imageStream is left null or stale and the decode
                        // below returns null.
                        onlyBoundsOptions.inSampleSize = bitmap_utils.getDecodeScale(imageStream);

                        // the first stream is consumed by the scale check, so reopen it for decoding
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Rotation in degrees for the picked image; 0 means no turn is applied.
                    int orientation = bitmap_utils.getOrientation(getActivity(), selectedImage);

                    tempImg = BitmapFactory.decodeStream(imageStream, null, onlyBoundsOptions);

                    // A failed decode hides the loader and returns, so nothing is processed and no
                    // screen opens.
                    if (tempImg == null) {
                        DataStore.get().mNavCenter.showLoader(false);
                        return;
                    }

                    final int originalWidth = (orientation == 90 || orientation == 270) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
                    final int originalHeight = (orientation == 90 || orientation == 270) ? onlyBoundsOptions.outWidth : onlyBoundsOptions.outHeight;

                    // Rotates the decoded bitmap so it is upright, with filtering on; for 90 or
                    // 270 the width and height swap.
                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        tempImg = Bitmap.createBitmap(tempImg , 0, 0, tempImg.getWidth(), tempImg.getHeight(), matrix, true);
                    }

                }
                break;

            case 1:
                break;

            default:
                return;
        }

        // Shared path for both request codes once the result is OK.
        if (resultCode == Activity.RESULT_OK) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataStore.get().mNavCenter.showLoader(true);
                }
            });

            // Only a successful gallery decode replaces the stored photo; for the camera code the
            // existing DataStore.mTakenPhoto is used unchanged.
            if (tempImg != null) {
                DataStore.mTakenPhoto = tempImg;
            }

            // limit the longer side to 1439 pixels, keeping the aspect ratio
            if (DataStore.mTakenPhoto.getWidth() > 1439 || DataStore.mTakenPhoto.getHeight() > 1439) {

                int w = 0;
                int h = 0;

                // For 3000x2000 the width wins: w = 1439 and h = (int)(1439 / 1.5) = 959. For
                // 2000x3000, w = (int)(1439 / 1.5) = 959 and h = 1439. A square 2000x2000 gives
                // 1439x1439, because ratio 1 passes through both branches.
                if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()) {
                    w = 1439;
                } else {
                    double oldRatio = DataStore.mTakenPhoto.getHeight() / (double)DataStore.mTakenPhoto.getWidth();
                    w = (int) (1439 / oldRatio);
                }

                if (DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight()) {
                    double oldRatio = DataStore.mTakenPhoto.getWidth() / (double)DataStore.mTakenPhoto.getHeight();
                    h = (int) (1439 / oldRatio);
                } else {
                    h = 1439;
                }

                // Filter is off, so the downscale uses nearest-neighbour sampling.
                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, w, h, false);

            }

            // These presets tell the later save step to add the painted image to this project
            // under the typed name.
            DataStore.get().mSaveStyle = SingletonModel.SaveStyle.PRESET_PROJECT;
            DataStore.get().mPresetProject = mProject;
            DataStore.get().mPresetImageName = ((EditText)getView().findViewById(R.id.image_name_input)).getText().toString();
            // The loader is hidden and PaintActivity started only once processing reports it is
            // done, both on the UI thread; the pre-processing hook does nothing.
            SingletonModel.processPictureForPainting(getActivity(), DataStore.mTakenPhoto, new ImageProcessedForPaintingListener() {

                @Override
                public void preImageProcessingForPainting() {}

                @Override
                public void onImageProcessedForPainting() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().mNavCenter.showLoader(false);
                            Intent intent = new Intent(getActivity(), PaintActivity.class);
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }, ProcessSettings.getMediumSettings());
        }
    }

    public void setProject(obj_project mP) {
        // Fills a new obj_project from mP via copyInto, so the fragment keeps its own instance
        // rather than the caller's.
        mP.copyInto(mProject = new obj_project());
    }

    private void gotoInspirations() {
        // The inspirational screen receives the project, the image name and the current group
        // through the master's data bundle, which must be filled before switching fragments.
        getMaster().getDataBundle().put("project_name", mProject.mProjectName);
        getMaster().getDataBundle().put("project_id", mProject.mProjectId);
        getMaster().getDataBundle().put("project_temp", mProject);
        getMaster().getDataBundle().put("image_name", ((EditText)getView().findViewById(R.id.image_name_input)).getText().toString());
        getMaster().getDataBundle().put("intext", DataStore.get().gSetLastGroup());
        getMaster().gotoFragment(new fragment_choose_inspirational(), R.id.fragment_holder);
    }



    @Override
    public void pageSwitched(int index) {
        // Stores the group with the same mapping onCreateView reads back: index 0 is "i", any
        // other index is "e".
        DataStore.get().gSetLastGroup(index == 0 ? "i" : "e");
    }



    @Override
    public boolean showGroupToggle() {
        return true;
    }

    @Override
    public boolean shiftSegmentUpward() { return true; }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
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
    public void onResume() {
        super.onResume();


        // Once a save has happened, coming back here pops this fragment and resets the preset save
        // state so later saves behave normally; did_save itself is not cleared here.
        if (DataStore.get().did_save) {
            getMaster().goBack(R.id.fragment_holder);
            DataStore.get().mSaveStyle = SingletonModel.SaveStyle.NORMAL;
            DataStore.get().mPresetProject = null;
            DataStore.get().mPresetImageName = "";
        }
    }
}
