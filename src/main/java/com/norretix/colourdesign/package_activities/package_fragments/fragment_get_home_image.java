/*
 * Lets the user take a camera photo or pick an existing image, then acts on it according to a
 * static mode that must be set through setMode before the view is created. onViewCreated wires the
 * camera and existing-photo buttons for that mode: mode 0 navigates to
 * fragment_manual_color_detection, and modes 1 to 3 start another activity with a mode-specific
 * request code. onActivityResult dispatches on that code: some codes process the image and open
 * PaintActivity, while others store the bitmap in DataStore.mTakenPhoto and go back. State is
 * shared through the DataStore singleton, its static mTakenPhoto and the static mMode.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.Range;
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.bitmap_utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implementing segment_page_listener lets the segment control report page changes through
 * pageSwitched, which records the selected group for singleSide and onCreateView to read back.
 */
public class fragment_get_home_image extends extended_fragment implements segment_page_listener {
    public fragment_get_home_image() {

    }

    /**
     * Returned by singleSegment; false unless a caller sets it.
     */
    public boolean single = false;

    /**
     * Static, so a mode set on one instance applies to every instance; -1 means setMode has not
     * been called, and onViewCreated throws on it.
     */
    private static int mMode = -1;

    public boolean singleSegment() {
        return this.single;
    }

    /**
     * Starts at 1 when the stored group is "i" and 0 otherwise, then flips the bit for
     * right-to-left languages; for example "i" under an RTL language gives 1 ^ 1 = 0.
     */
    public int singleSide() {
        int side = 0;

        if (DataStore.get().gSetLastGroup().equals("i"))
            side = 1;

        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
            side = side ^ 1;

        return side;
    }

    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public void pageSwitched(int page) {
        // Page 0 stores "i" and any other page stores "e".
        DataStore.get().gSetLastGroup(page == 0 ? "i" : "e");
    }

    public String getHeader() {
        // Returns the four-character text "null", not a null reference.
        return "null";
    }

    public boolean showBackButton() {
        return true;
    }

    public void setMode(int v) {
        // A value rejected by Range.within throws before mMode is assigned, so the previous mode
        // stays in place.
        if(!Range.within(0,3 , v, true))
            throw new IllegalArgumentException("Mode out of range 0-3");

        //0 = colour detection
        //1 = colourise
        //2, 3 = take / pick a photo and go back
        fragment_get_home_image.mMode = v;
    }

    public boolean showGroupToggle() {
        return true;
    }

    public boolean shiftSegmentUpward() {
        return true;
    }

    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The rest of this method and onViewCreated read widgets through getView(), so the layout
        // must be set up first.
        setupFragment(R.layout.projects_get_image_home, LayoutInflater.from(getActivity()));

        // Selects segment 0 for group "i" and 1 otherwise. If that throws a NullPointerException,
        // it falls back to segment 0 and stores "i". If that also fails, it tries to leave the
        // screen, and any exception from goBack is swallowed.
        try {
            DataStore.get().mNavCenter.mSegmentControl.forceValue(DataStore.get().gSetLastGroup().equals("i") ? 0 : 1);
        } catch (NullPointerException ne) {
            try {
                DataStore.get().mNavCenter.mSegmentControl.forceValue(0);
                DataStore.get().gSetLastGroup("i");
            } catch (NullPointerException nex) {
                try {
                    getMaster().goBack(R.id.fragment_holder);
                } catch (Exception e) {
                }
            }
        }

        //apply language...
        ((TextView)getView().findViewById(R.id.use_image_from_txt)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_use_image_from));
        ((TextView)getView().findViewById(R.id.existing_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_existing_photos));
        ((TextView)getView().findViewById(R.id.camera_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_camera));
        ((TextView)getView().findViewById(R.id.show_me)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_help));
        // Returns the view prepared by setupFragment rather than inflating one from the inflater
        // argument.
        return getView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        // Each mode installs its own pair of click listeners; modes 1 to 3 differ only in the
        // request codes they pass, which decide the onActivityResult branch that runs.
        switch(fragment_get_home_image.mMode) {
            case -1:
                throw new IllegalArgumentException("Mode out of range 0-3");
            case 0:
                //colour detection
                DataStore.get().mNavCenter.enableSegment(false);
                getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> bundle = new HashMap<>();
                        // The camera button passes type 1 and the existing button type 0; the
                        // bundle is set on the master before navigating, so it is in place when
                        // the new fragment is shown.
                        bundle.put("type", 1);
                        getMaster().setDataBundle(bundle);

                        getMaster().gotoFragment(new fragment_manual_color_detection(), R.id.fragment_holder);
                    }
                });

                getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> bundle = new HashMap<>();
                        bundle.put("type", 0);
                        getMaster().setDataBundle(bundle);

                        getMaster().gotoFragment(new fragment_manual_color_detection(), R.id.fragment_holder);
                    }
                });
                break;
            case 1:
                //colourise
                getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every launch of an outside activity in modes 1 to 3 sets this flag
                        // first.
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent takePictureIntent = new Intent(getActivity(), activity_return_photo.class);
                        // Code 100 leads to a branch that reads the photo from
                        // DataStore.mTakenPhoto, not from the result Intent.
                        startActivityForResult(takePictureIntent, 100);
                    }
                });

                getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Code 0 leads to a branch that reads the chosen image's Uri from the
                        // result Intent.
                        startActivityForResult(photoPickerIntent, 0);
                    }
                });

                break;
            case 2:
                getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent takePictureIntent = new Intent(getActivity(), activity_return_photo.class);
                        // Code 89 uses the photo already held in DataStore.mTakenPhoto as the
                        // result.
                        startActivityForResult(takePictureIntent, 89);
                    }
                });

                getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Code 88 decodes the picked image and then falls through into the 89
                        // handling.
                        startActivityForResult(photoPickerIntent, 88);
                    }
                });

                break;
            case 3:
               getView().findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent takePictureIntent = new Intent(getActivity(), activity_return_photo.class);
                        // Code 23 rescales DataStore.mTakenPhoto in place and goes back.
                        startActivityForResult(takePictureIntent, 23);
                    }
                });

                getView().findViewById(R.id.existing_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Code 22 decodes, rotates and rescales the picked image before going
                        // back.
                        startActivityForResult(photoPickerIntent, 22);
                    }
                });
                break;
        }


        // The help button is wired the same way in every mode and opens fragment_help with its
        // back button shown and mFirstSet 9.
        getView().findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment_help help = new fragment_help();
                help.showBack = true;
                help.mFirstSet = 9;
                getMaster().gotoFragment(help, R.id.fragment_holder);
            }
        });
    }

    /**
     * Handles results for every request code started from this fragment; each branch acts only on
     * RESULT_OK, and codes not listed fall to default and are ignored.
     */
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        //set by the 88 branch, or taken from the stored camera photo for 89
        Bitmap pickedBitmap = requestCode == 89 ? DataStore.mTakenPhoto : null;

        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The loader is hidden again only inside the runnable that opens
                    // PaintActivity.
                    DataStore.get().mNavCenter.showLoader(true);

                    Uri uri = data.getData();

                    InputStream is = null;
                    BitmapFactory.Options opt = new BitmapFactory.Options();

                    try {
                        is = getActivity().getContentResolver().openInputStream(uri);
                        // The first stream is read by getDecodeScale to choose inSampleSize, so a
                        // fresh stream is opened for the real decode. An exception is only
                        // printed, and decoding continues with whatever stream is held.
                        opt.inSampleSize = bitmap_utils.getDecodeScale(is);
                        is = getActivity().getContentResolver().openInputStream(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The orientation is in degrees; 90 and 270 swap width and height below.
                    int requiredOrientation = bitmap_utils.getOrientation(getActivity(), uri);

                    Bitmap original = BitmapFactory.decodeStream(is, null, opt);

                    int origW;
                    int origH;

                    // For example, a decode of 800x600 with orientation 90 gives origW 600 and
                    // origH 800.
                    if (requiredOrientation == 90 || requiredOrientation == 270) {
                        origW = opt.outHeight;
                        origH = opt.outWidth;
                    } else {
                        origW = opt.outWidth;
                        origH = opt.outHeight;
                    }

                    // The rotation is skipped for orientation 0 or a failed decode; createBitmap
                    // with a rotate Matrix and filtering on returns the rotated copy.
                    if(requiredOrientation > 0 && original != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(requiredOrientation);
                        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    }

                    // A failed decode ends the handler here without starting any processing.
                    if(original == null)
                        return;

                    Bitmap scaled = bitmap_utils.getColouriseUpAdjustBitmap(original);

                    // The model is given the scaled size before processing starts.
                    SingletonModel.getInstance(getActivity()).mOriginalImageSize = new Point(scaled.getWidth(), scaled.getHeight());
                    try {
                        // The scaled image is cached as a quality-100 JPEG under a fixed name, so
                        // each run overwrites the previous file. A write failure is printed, and
                        // processing still goes ahead.
                        scaled.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "colourise_temp.jpg"));
                        Log.e("[ COLOURISE ]", "temp image cached");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    new network_analytics().Builder(getActivity()).setType(network_analytics.StatType.USER_OWN_IMAGE).setScreen(network_analytics.ScreenName.HOME).create().postAnalytic();

                    // Processing uses medium settings; when it completes, the listener opens
                    // PaintActivity with code 999.
                    SingletonModel.processPictureForPainting(getActivity(), Bitmap.createBitmap(scaled), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {

                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            if (DataStore.mTakenPhoto != null) {
                                DataStore.mTakenPhoto.isRecycled();
                            }

                            // If the fragment has lost its activity by completion time, the launch
                            // is skipped.
                            if (getActivity() != null) {
                                // The activity launch and loader change are posted to the UI
                                // thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.stillInApp = true;
                                        DataStore.get().mNavCenter.showLoader(false);
                                        Intent takePictureIntent = new Intent(getActivity(), PaintActivity.class);
                                        startActivityForResult(takePictureIntent, 999);
                                    }
                                });
                            }
                        }
                    }, ProcessSettings.getMediumSettings());
                }
                break;
            case 100: //taken photo
                if (resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    // The camera photo arrives through DataStore.mTakenPhoto. Unlike code 0, the
                    // stored size and the cached JPEG are taken from mTakenPhoto itself, not from
                    // the scaled bitmap.
                    Bitmap original = bitmap_utils.getColouriseUpAdjustBitmap(DataStore.mTakenPhoto);
                    new network_analytics().Builder(getActivity()).setType(network_analytics.StatType.USER_OWN_IMAGE).setScreen(network_analytics.ScreenName.HOME).create().postAnalytic();

                    SingletonModel.processPictureForPainting(getActivity(), Bitmap.createBitmap(original), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {

                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            // The cache write is skipped when mTakenPhoto is null or already
                            // recycled, but PaintActivity is still opened.
                            if (DataStore.mTakenPhoto != null && !DataStore.mTakenPhoto.isRecycled()) {
                                SingletonModel.getInstance(getActivity()).mOriginalImageSize = new Point(DataStore.mTakenPhoto.getWidth(), DataStore.mTakenPhoto.getHeight());
                                try {
                                    DataStore.mTakenPhoto.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "colourise_temp.jpg"));
                                    Log.e("[ COLOURISE ]", "temp image cached");
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }

                            // A NullPointerException from a detached fragment is swallowed, so
                            // PaintActivity is simply not opened.
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.stillInApp = true;
                                        DataStore.get().mNavCenter.showLoader(false);
                                        Intent takePictureIntent = new Intent(getActivity(), PaintActivity.class);
                                        startActivityForResult(takePictureIntent, 999);
                                    }
                                });
                            } catch (NullPointerException ne) {

                            }
                        }
                    }, ProcessSettings.getMediumSettings());
                }
                break;
            case 999: //painting activity return
                if(resultCode == Activity.RESULT_OK) {
                    // A successful return from painting sends the master back to its start with
                    // redirect value 4.
                    getMaster().goBackToStartAndRedirect(R.id.fragment_holder, 4);
                }
                break;
            // The decoded and scaled image goes into pickedBitmap, and control falls into the 89
            // branch to store it. A non-OK result skips both blocks because the 89 branch checks
            // resultCode again.
            case 88: //existing colr detect
                if(resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    Uri imageUri = data.getData();

                    InputStream is = null;
                    BitmapFactory.Options opt = new BitmapFactory.Options();

                    try {
                        is = getActivity().getContentResolver().openInputStream(imageUri);
                        // As in the code 0 branch, the stream read for the scale is replaced by a
                        // new one for decoding; only FileNotFoundException is caught here.
                        opt.inSampleSize = bitmap_utils.getDecodeScale(is);
                        is = getActivity().getContentResolver().openInputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    pickedBitmap = bitmap_utils.getColouriseUpAdjustBitmap(BitmapFactory.decodeStream(is, null, opt));
                }
                // falls through
            case 89: //photo colr detect
                if(resultCode == Activity.RESULT_OK) {
                    // A missing bitmap (a failed decode, or no stored camera photo for 89) still
                    // goes back, but leaves mTakenPhoto unchanged.
                    if(pickedBitmap == null) {
                        getMaster().goBack(R.id.fragment_holder);
                        break;
                    }

                    // For code 89 this stores back the same bitmap that was read at the start of
                    // the method.
                    DataStore.mTakenPhoto = pickedBitmap;
                    getMaster().goBack(R.id.fragment_holder);
                }
                break;
            // Decodes like code 0, but instead of painting it stores the result in mTakenPhoto,
            // sets favPhotoTaken and goes back.
            case 22:
                if(resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    Uri uri = data.getData();

                    InputStream is = null;
                    BitmapFactory.Options opt = new BitmapFactory.Options();

                    try {
                        is = getActivity().getContentResolver().openInputStream(uri);
                        opt.inSampleSize = bitmap_utils.getDecodeScale(is);
                        is = getActivity().getContentResolver().openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    int requiredOrientation = bitmap_utils.getOrientation(getActivity(), uri);
                    Bitmap original = BitmapFactory.decodeStream(is, null, opt);

                    int origW;
                    int origH;

                    // For example, a decode of 1024x768 with orientation 270 gives origW 768 and
                    // origH 1024.
                    if(requiredOrientation == 90 || requiredOrientation == 270) {
                        origW = opt.outHeight;
                        origH = opt.outWidth;
                    } else {
                        origW = opt.outWidth;
                        origH = opt.outHeight;
                    }

                    if(requiredOrientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(requiredOrientation);
                        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    }

                    Bitmap mBitmap = bitmap_utils.getColouriseUpAdjustBitmap(original);

                    DataStore.mTakenPhoto = mBitmap;
                    // The flag and the back navigation run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().favPhotoTaken = true;
                            getMaster().goBack(R.id.fragment_holder);
                        }
                    });
                }
                break;
            case 23:
                if(resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    // Replaces the stored camera photo with its scaled version before going back.
                    final Bitmap mBitmap = bitmap_utils.getColouriseUpAdjustBitmap(DataStore.mTakenPhoto);
                    DataStore.mTakenPhoto = mBitmap;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the same flag as the code 22 branch, so callers see either path
                            // as a photo taken.
                            DataStore.get().favPhotoTaken = true;
                            getMaster().goBack(R.id.fragment_holder);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
