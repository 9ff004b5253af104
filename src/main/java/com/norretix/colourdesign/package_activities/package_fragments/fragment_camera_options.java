/*
 * Offers two image sources, the gallery or the camera, and sends the chosen image down one of
 * three flows picked by mType, which attachMaster reads from the manager's data bundle. With mType
 * 0 both buttons open fragment_manual_color_detection and pass "type" 0 or 1 in the bundle. With
 * mType 1 the picker (request 0) or activity_return_photo (request 100) supplies an image that is
 * sampled, rotated, adjusted, cached as a JPEG and processed through SingletonModel before
 * PaintActivity opens (request 999). Any other mType uses requests 88 and 89, which leave the
 * image in the static DataStore.mTakenPhoto and go back to the previous fragment.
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
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.image_utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The dominant-colour listener callback turns a colour list from image_utils into a move to
 * fragment_view_colours.
 */
public class fragment_camera_options extends extended_fragment implements image_utils.dominant_colour_listener {

    /**
     * Null until attachMaster runs; every screen change in the click handlers and result branches
     * goes through it.
     */
    private fragment_master mManager;

    private View selfView;
    /**
     * Selects the flow both buttons start: 0 is manual detection, 1 is the painting flow on
     * requests 0 and 100, and any other value is the return-photo flow on requests 88 and 89.
     */
    private int mType = 0;

    /**
     * Labels are read from the language store, not the layout, so they follow the current language
     * each time the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = inflater.inflate(R.layout.fragment_layout_camera_options, null);

        ((TextView)selfView.findViewById(R.id.textView16)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_use_image_from));
        ((TextView)selfView.findViewById(R.id.textView17)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_image_type));
        ((TextView)selfView.findViewById(R.id.textView18)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_existing_photos));
        ((TextView)selfView.findViewById(R.id.textView19)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_camera));
        ((TextView)selfView.findViewById(R.id.textView21)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_help));

        return selfView;
    }

    /**
     * Sets the category heading, using the interior string when gSetLastGroup is "i" and the
     * exterior string for any other value, then clears the manual-detection statics and wires the
     * three buttons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView)selfView.findViewById(R.id.colour_detection_from)).setText(DataStore.get().getLanguageStore().getString(DataStore.get().gSetLastGroup().equals("i") ? global_language_keys.string_general_common_category_interior : global_language_keys.string_general_common_category_exterior));

        //Clear old image from manual colour detection
        if(fragment_manual_color_detection.mBmap!=null && !fragment_manual_color_detection.mBmap.isRecycled()){
            fragment_manual_color_detection.mBmap.recycle();
            fragment_manual_color_detection.mBmap = null;
        }
        else if(fragment_manual_color_detection.mBmap!=null){
            fragment_manual_color_detection.mBmap = null;
        }

        // Manual detection starts with an empty colour list and its circle position reset to -1 on
        // both axes, so nothing from an earlier visit carries over.
        fragment_manual_color_detection.mColours = new LinkedList<>();
        fragment_manual_color_detection.CircX = -1;
        fragment_manual_color_detection.CircY = -1;

        selfView.findViewById(R.id.camera_options_pick_from_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with mType 0 this button stores "type" 0 and the camera button stores
                // "type" 1; the bundle is set before gotoFragment so that it is there when the new
                // fragment is attached.
                if(mType==0) {
                    HashMap<String, Object> dataPackage = new HashMap<>();
                    dataPackage.put("type", 0);
                    mManager.setDataBundle(dataPackage);

                    mManager.gotoFragment(new fragment_manual_color_detection(), R.id.fragment_holder);
                }
                else if(mType==1) {
                    // Gallery pick for the painting flow, handled in onActivityResult under
                    // request 0.
                    Intent photoPickerIntent = new Intent(
                            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 0);
                }
                else{
                    // Same picker, but request 88 sends the decoded image back to the previous
                    // fragment and does not paint it.
                    Intent photoPickerIntent = new Intent(
                            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 88);
                }
            }
        });

        selfView.findViewById(R.id.camera_options_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mType==0){
                    HashMap<String, Object> dataPackage = new HashMap<>();
                    dataPackage.put("type", 1);
                    mManager.setDataBundle(dataPackage);

                    mManager.gotoFragment(new fragment_manual_color_detection(), R.id.fragment_holder);
                }
                else if(mType==1) {
                    // Capture for the painting flow, handled under request 100.
                    Intent showActivity = new Intent(getActivity(), activity_return_photo.class);
                    startActivityForResult(showActivity, 100);
                }
                else{
                    // Capture under request 89, which on success only goes back.
                    Intent showActivity = new Intent(getActivity(), activity_return_photo.class);
                    startActivityForResult(showActivity, 89);
                }
            }
        });

        selfView.findViewById(R.id.show_me_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // showBack and mFirstSet are set before gotoFragment so the help screen is
                // configured when it is attached.
                fragment_help frag = new fragment_help();
                frag.showBack = true;
                frag.mFirstSet = 9;
                mManager.gotoFragment(frag, R.id.fragment_holder);
            }
        });
    }


    /**
     * Requests 0 and 100 feed PaintActivity, 999 is PaintActivity's own result, and 88 and 89
     * return to the previous fragment. Only case 88 fills returnedBitmap, which reaches case 89
     * through fall-through.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap returnedBitmap = null;

        switch(requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    // The loader stays up until the processing callback hides it on the main
                    // thread; while it shows, hasBackOverride reports true.
                    DataStore.get().mNavCenter.showLoader(true);

                    Uri selectedImage = data.getData();
                    InputStream imageStream = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The stream given to getDecodeScale is not reused; the URI is opened again so
                    // that decoding starts from the beginning of the image.
                    try {
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        int scale = bitmap_utils.getDecodeScale(imageStream);

                        // inSampleSize shrinks the decode, so a scale of 4 turns a 4000x3000 image
                        // into about 1000x750.
                        options.inSampleSize = scale;

                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // BitmapFactory does not apply a photo's stored orientation, so the angle is
                    // read from the URI and applied below.
                    int rotation = bitmap_utils.getOrientation(getActivity(), selectedImage);
                    Bitmap prepareBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    int width, height;

                    if(rotation==90 || rotation==270) {
                        height = options.outHeight;
                        width = options.outWidth;
                    }
                    else {
                        width = options.outWidth;
                        height = options.outHeight;
                    }

                    // Example: a rotation of 90 on a 1000x750 decode gives a 750x1000 copy, and 0
                    // skips the copy; filtering is on to smooth the rotated pixels.
                    if (rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);

                        prepareBitmap = Bitmap.createBitmap(prepareBitmap, 0, 0, prepareBitmap.getWidth(), prepareBitmap.getHeight(), matrix, true);
                    }

                    // The size is recorded after the adjustment, so mOriginalImageSize matches the
                    // bitmap that is cached and processed.
                    prepareBitmap = bitmap_utils.getColouriseUpAdjustBitmap(prepareBitmap);
                    SingletonModel singletonModel = SingletonModel.getInstance(getActivity());
                    singletonModel.mOriginalImageSize = new Point(prepareBitmap.getWidth(), prepareBitmap.getHeight());

                    try {
                        // Writes a full-quality JPEG named colourise_temp.jpg to the image cache
                        // path; a write failure is only logged and processing still goes ahead.
                        prepareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "colourise_temp.jpg"));
                        Log.e("[ COLOURISE ]", "temp image cached");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Records that the user supplied an own image from the home screen.
                    new network_analytics()
                            .Builder(getActivity())
                            .setType(network_analytics.StatType.USER_OWN_IMAGE)
                            .setScreen(network_analytics.ScreenName.HOME)
                            .create()
                            .postAnalytic();

                    Bitmap finalBitmap = prepareBitmap;

                    // Runs the painting preprocessing with the medium settings; the pre-processing
                    // hook is left empty.
                    SingletonModel.processPictureForPainting(getActivity(), Bitmap.createBitmap(finalBitmap), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                        }

                        @Override
                        public void onImageProcessedForPainting() {

                            if(DataStore.mTakenPhoto!=null && !DataStore.mTakenPhoto.isRecycled()){
                            }

                            // runOnUiThread posts the loader hide and the PaintActivity start to
                            // the main thread, whichever thread delivers the callback; request 999
                            // brings PaintActivity's result back to case 999.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);

                                    Intent showActivity = new Intent(getActivity(), PaintActivity.class);
                                    startActivityForResult(showActivity, 999);
                                }
                            });
                        }
                    }, ProcessSettings.getMediumSettings());
                }

                break;
            }

            case 100:{
                if (resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    // The camera branch takes its photo from DataStore.mTakenPhoto, not from the
                    // Intent, and adjusts it before processing.
                    final Bitmap bitmap = bitmap_utils.getColouriseUpAdjustBitmap(DataStore.mTakenPhoto);

                    new network_analytics()
                            .Builder(getActivity())
                            .setType(network_analytics.StatType.USER_OWN_IMAGE)
                            .setScreen(network_analytics.ScreenName.HOME)
                            .create()
                            .postAnalytic();

                    Bitmap finalBitmap = bitmap;

                    SingletonModel.processPictureForPainting(getActivity(), Bitmap.createBitmap(finalBitmap), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            // Here the original size and the cached JPEG come from the unadjusted
                            // DataStore.mTakenPhoto, and only while it exists and has not been
                            // recycled.
                            if(DataStore.mTakenPhoto!=null && !DataStore.mTakenPhoto.isRecycled()){

                                SingletonModel singletonModel = SingletonModel.getInstance(getActivity());
                                singletonModel.mOriginalImageSize = new Point(DataStore.mTakenPhoto.getWidth(), DataStore.mTakenPhoto.getHeight());

                                try {
                                    DataStore.mTakenPhoto.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "colourise_temp.jpg"));
                                    Log.e("[ COLOURISE ]", "temp image cached");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);

                                    Intent showActivity = new Intent(getActivity(), PaintActivity.class);
                                    startActivityForResult(showActivity, 999);
                                }
                            });
                        }
                    }, ProcessSettings.getMediumSettings());
                }
            }
            // Ends case 100 so it does not run on into case 999.
            break;

            case 999:{
                if(resultCode==Activity.RESULT_OK) {
                    // Only an OK result from PaintActivity redirects; any other result leaves this
                    // screen in place.
                    mManager.goBackToStartAndRedirect(R.id.fragment_holder, 4);
                }
                break;
            }

            // Decodes like case 0, with the same two-stream sampling, but skips the orientation
            // step and the caching; the adjusted result is kept in returnedBitmap.
            case 88:{
                if (resultCode == Activity.RESULT_OK) {
                    DataStore.get().mNavCenter.showLoader(true);

                    Uri selectedImage = data.getData();
                    InputStream imageStream = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    try {
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        int scale = bitmap_utils.getDecodeScale(imageStream);

                        options.inSampleSize = scale;

                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    Bitmap prepareBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    returnedBitmap = bitmap_utils.getColouriseUpAdjustBitmap(prepareBitmap);
                }
                // falls through to hand the image back
            }

            // When entered directly from the capture activity, returnedBitmap is still null, so
            // DataStore.mTakenPhoto keeps its value and only the goBack runs. When entered from
            // case 88, the decoded image is stored first.
            case 89:{
                if (resultCode == Activity.RESULT_OK) {
                    if (returnedBitmap != null) {
                        DataStore.mTakenPhoto = returnedBitmap;
                    }
                    mManager.goBack(R.id.fragment_holder);
                }
            }
        }
    }

    @Override
    public void attachMaster(fragment_master master){
        mManager = master;

        try{
            // A missing key gives null, which cannot be unboxed to int, and a non-Integer value
            // fails the cast; either exception is swallowed and mType keeps its value, which is 0
            // on the first attach.
            mType = (int)master.getDataBundle().get("type");
        }catch (Exception ignored){}
    };

    @Override
    public boolean showGroupToggle(){
        return false;
    }
    @Override
    public boolean showBackButton(){
        return true;
    }
    @Override
    public boolean shiftBarUpward(){
        return true;
    }
    @Override
    public String getHeader() {return DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_screen_title);}

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    /**
     * Reports an override only while the loader shows, which pairs with the empty onBack below
     * during image processing.
     */
    @Override
    public boolean hasBackOverride(){return DataStore.get().mNavCenter.loaderShowing();}
    @Override
    public void onBack() {
    }

    /**
     * The list and a "nosearch" flag of true go into the bundle before navigation, so
     * fragment_view_colours finds them when it is attached.
     */
    @Override
    public void dominantColoursReturned(LinkedList<obj_colour> list) {
        Log.e("[ DOM/COL LISTENER ]", "RETURNED");

        fragment_view_colours view = new fragment_view_colours();

        HashMap<String, Object> dataPackage = new HashMap<>();
        dataPackage.put("list", list);
        dataPackage.put("nosearch", true);

        mManager.setDataBundle(dataPackage);

        mManager.gotoFragment(view, R.id.fragment_holder);
    }
}
