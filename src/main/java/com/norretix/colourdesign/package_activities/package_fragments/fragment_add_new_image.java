/*
 * Screen for adding an image to a project. The user names the image, picks interior or exterior on
 * a segment control, and chooses an inspirational image, a gallery picture or a camera photo as
 * the source. The inspirational path saves the typed names and the group into the manager's shared
 * data bundle and moves to another fragment. Gallery and camera launch activities whose results
 * arrive in onActivityResult, where the picture is decoded, rotated and capped at 1439 pixels per
 * side, then stored in DataStore.mTakenPhoto. It is then wrapped in an image object and added to
 * the project held under "project_temp", online when a user is logged in and offline otherwise.
 * attachMaster must run before onViewCreated, which reads the manager's bundle directly.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_custom_views.custom_view_segment_control;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Implements segment_page_listener so the interior/exterior control can report page changes
 * through pageSwitched, which keeps mPage current.
 */
public class fragment_add_new_image extends extended_fragment implements segment_page_listener {

    /**
     * Navigation host and owner of the shared data bundle, set by attachMaster; every screen
     * change and every value passed between fragments goes through it.
     */
    private fragment_master mManager;
    /**
     * Group written into the new image and into the bundle: "i" for page 0 of the switch and "e"
     * for any other page; it starts as "i".
     */
    private String mPage = "i";
    /**
     * Root view inflated in onCreateView; toggle, the listeners and the result handling all look
     * widgets up through it, so they need onCreateView to have run first.
     */
    private View selfView;
    /**
     * Image handed to the offline save thread; it is kept in a field so the anonymous Runnable can
     * reach it.
     */
    private obj_project.obj_project_img mTemp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the XML root are not resolved
        // against the container.
        selfView = inflater.inflate(R.layout.fragment_layout_add_project, null);

        ((EditText)selfView.findViewById(R.id.project_name)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText)selfView.findViewById(R.id.image_name)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText)selfView.findViewById(R.id.project_name)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
        ((EditText)selfView.findViewById(R.id.image_name)).setOnEditorActionListener(view_utils.EditTextOnActionListener);

        ((TextView)selfView.findViewById(R.id.textView42)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_project_details));
        ((TextView)selfView.findViewById(R.id.textView43)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_image_details));

        ((TextView)selfView.findViewById(R.id.textView49)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_inspirational_image));
        ((TextView)selfView.findViewById(R.id.textView53)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_existing_photos));
        ((TextView)selfView.findViewById(R.id.textView54)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_camera));
        ((TextView)selfView.findViewById(R.id.textView55)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_help));

        ((TextView)selfView.findViewById(R.id.add_image_later)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_create_without_image));

        ((TextView)selfView.findViewById(R.id.textView45)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_add_image_source));

        ((custom_view_segment_control)selfView.findViewById(R.id.intext_switcher)).setButtonText(DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_interior), DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_exterior));

        // Opens the help screen in fragment_holder with its back button shown and mFirstSet set to
        // 9.
        selfView.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment_help def = new fragment_help();
                def.showBack = true;
                def.mFirstSet = 9;
                mManager.gotoFragment(def, R.id.fragment_holder);
            }
        });

        return selfView;
    }

    /**
     * Shows the loading overlay when state is true and hides it when false; INVISIBLE still keeps
     * its space in the layout.
     */
    private void toggle(boolean state)
    {
        selfView.findViewById(R.id.loading_view).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden although onCreateView gave it a label, and nothing in this fragment shows it
        // again.
        selfView.findViewById(R.id.add_image_later).setVisibility(View.INVISIBLE);

        ((EditText) selfView.findViewById(R.id.project_name)).setFocusable(false);

        ((EditText) selfView.findViewById(R.id.project_name)).setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Saves the typed names and the current group under "project_name", "image_name" and
        // "intext" before leaving. The next fragment can read them, and onViewCreated restores the
        // project name and group from the same keys on return.
        selfView.findViewById(R.id.inspirations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mManager.getDataBundle().put("project_name", ((EditText) selfView.findViewById(R.id.project_name)).getText().toString());
                mManager.getDataBundle().put("image_name", ((EditText) selfView.findViewById(R.id.image_name)).getText().toString());

                mManager.getDataBundle().put("intext", mPage);
                mManager.gotoFragment(new fragment_choose_inspirational(), R.id.fragment_holder);
            }
        });

        ((EditText) selfView.findViewById(R.id.project_name)).setText((String)mManager.getDataBundle().get("project_name"));
        // Fills the image name with the localized default label, replacing any text. A failing
        // lookup is swallowed and leaves the field as it was.
        try
        {
            ((EditText) selfView.findViewById(R.id.image_name)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_image_name));
        }catch (Exception ex)
        {

        }

        // Restores the earlier group: "i" selects segment 0 and "e" selects segment 1. Any other
        // value leaves the control as laid out. The page listener is attached only after this
        // block.
        if(mManager.getDataBundle()!= null && mManager.getDataBundle().containsKey("intext"))
        {
            switch ((String)mManager.getDataBundle().get("intext"))
            {
                case "i":
                {
                    ((custom_view_segment_control)selfView.findViewById(R.id.intext_switcher)).switchValue(0);
                }break;
                case "e":
                {
                    ((custom_view_segment_control)selfView.findViewById(R.id.intext_switcher)).switchValue(1);
                }break;
            }
        }

        ((custom_view_segment_control)selfView.findViewById(R.id.intext_switcher)).setSegmentPageListener(fragment_add_new_image.this);

        // Request code 88 marks a gallery pick; onActivityResult matches it.
        selfView.findViewById(R.id.existing_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chooseImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                startActivityForResult( chooseImageIntent, 88 );
            }
        });

        // Request code 89 marks a capture from activity_return_photo.
        selfView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newImageIntent = new Intent(getActivity(), activity_return_photo.class);
                startActivityForResult(newImageIntent, 89);
            }
        });
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        // Stays null on the camera path; only case 88 assigns it when it decodes a picked image.
        Bitmap bitmap = null;

        // Case 88 has no break. After decoding, it falls through into the case 89 block, which
        // stores, scales and saves the bitmap the same way as a camera photo.
        switch ( requestCode ) {
            case 88:

                // -1 is Activity.RESULT_OK. A cancelled pick skips decoding but still falls into
                // case 89, whose own result check then skips the rest.
                if ( resultCode == -1 ) {

                    // The overlay is shown before decoding starts and stays up until a save
                    // callback hides it or the screen is left.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggle(true);
                        }
                    });

                    Uri uri = intent.getData();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream in = null;

                    try {
                        in = getActivity().getContentResolver().openInputStream(uri);

                        // getDecodeScale reads from the stream, so a second stream is opened for
                        // the real decode. The returned scale becomes inSampleSize, which divides
                        // each side: 4 turns a 4000x3000 picture into 1000x750.
                        options.inSampleSize = bitmap_utils.getDecodeScale(in);

                        in = getActivity().getContentResolver().openInputStream(uri);

                    } catch (FileNotFoundException e) {
                        // A missing file is only logged; decoding then goes on with whatever
                        // stream was opened.
                        e.printStackTrace();
                    }

                    // Rotation in degrees read for the picked URI; it decides whether the decoded
                    // bitmap is turned below.
                    int orientation = bitmap_utils.getOrientation(getActivity(), uri );

                    bitmap = BitmapFactory.decodeStream(in, null, options);

                    int originalWidth = 0;
                    int originalHeight = 0;

                    if(orientation == 270 || orientation == 90)
                    {
                        originalWidth = options.outHeight;
                        originalHeight = options.outWidth;
                    }
                    else
                    {
                        originalWidth = options.outWidth;
                        originalHeight = options.outHeight;
                    }

                    // A positive orientation rotates the pixels by that many degrees with
                    // filtering. A value of 90 turns a 1000x750 bitmap into 750x1000, so the
                    // stored photo is upright.
                    if(orientation > 0)
                    {
                        Matrix mat = new Matrix();
                        mat.postRotate(orientation);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                    }
                }

            case 89: {

                if (resultCode == -1) {

                    // Shows the overlay again on entry to the save step; this also covers the
                    // camera path, which skipped case 88.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggle(true);
                        }
                    });

                    // The camera activity leaves its photo in DataStore; a picked image replaces it
                    if(bitmap != null)
                    {
                        DataStore.mTakenPhoto = bitmap;
                    }

                    // Caps the longer side at 1439 and scales the other side to keep the aspect
                    // ratio, truncating toward zero. A 2880x1920 image gives aspect 1.5 and
                    // becomes 1439x959, and a 1920x2880 image becomes 959x1439. An image within
                    // 1439 on both sides is kept unscaled.
                    if(DataStore.mTakenPhoto.getWidth() > 1439 || DataStore.mTakenPhoto.getHeight() > 1439) {

                        int w = 1439, h = 1439;

                        if(DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight())
                        {
                            double aspectRatio = ((double) DataStore.mTakenPhoto.getWidth() / (double) DataStore.mTakenPhoto.getHeight());
                            w = 1439;
                            h = (int) ((double) w / aspectRatio);
                        }
                        else
                        {
                            double aspectRatio = ((double) DataStore.mTakenPhoto.getHeight() / (double) DataStore.mTakenPhoto.getWidth());
                            h = 1439;
                            w = (int) ((double) h / aspectRatio);

                            // Reached only for square images, since this else branch handles width
                            // <= height. It recomputes 1439x1439, the same size the lines above
                            // already gave.
                            if(DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight())
                            {
                                aspectRatio = ((double) DataStore.mTakenPhoto.getWidth() / (double) DataStore.mTakenPhoto.getHeight());
                                w = 1439;
                                h = (int) ((double) w / aspectRatio);
                            }
                        }

                        // Filter false scales by nearest neighbour; the scaled copy replaces the
                        // stored photo for both save paths.
                        DataStore.mTakenPhoto = Bitmap.createScaledBitmap( DataStore.mTakenPhoto, w, h, false );
                    }

                    // A logged-in session saves through the online handler by project id.
                    // Otherwise the whole project object goes to the offline handler on a
                    // background thread.
                    if (DataStore.get().getUserSession().isUserLoggedIn()) {

                        // The full and unmodded images share one bitmap, and the mask size and
                        // image size both start as the photo's size. The title comes from the
                        // image name field and the group from mPage.
                        obj_project.obj_project_img obj = new obj_project.obj_project_img();

                        obj.full = DataStore.mTakenPhoto;
                        obj.unmodded = DataStore.mTakenPhoto;
                        obj.mask_width = DataStore.mTakenPhoto.getWidth();
                        obj.mWidth = DataStore.mTakenPhoto.getWidth();
                        obj.mask_height = DataStore.mTakenPhoto.getHeight();
                        obj.mHeight = DataStore.mTakenPhoto.getHeight();
                        obj.mImageGroup = mPage;
                        obj.mTitle = ((EditText)selfView.findViewById(R.id.image_name)).getText().toString();

                        // Records a user-own-image event for the projects screen, posted before
                        // the save starts whatever its outcome.
                        new network_analytics().Builder(getActivity())
                                .setType(network_analytics.StatType.USER_OWN_IMAGE)
                                .setScreen(network_analytics.ScreenName.PROJECTS)
                                .create()
                                .postAnalytic();

                        // Only the id of the project stored under "project_temp" is sent. On
                        // success the overlay is left up while the screen goes back one step. On
                        // error it is hidden so another source can be chosen.
                        data_online_project_handler.add_image_empty(((obj_project) mManager.getDataBundle().get("project_temp")).mProjectId, obj, new data_online_project_handler.project_callbacks() {
                            @Override
                            public void project_event_completed(int event_type, Object... data) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Flags close_and_return only when DataStore is in
                                        // extended mode, before navigating.
                                        if(DataStore.get().isExtended)
                                        {
                                            DataStore.get().close_and_return = true;
                                        }

                                        mManager.goBack(R.id.fragment_holder);
                                    }
                                });
                            }

                            @Override
                            public void project_event_error() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggle(false);
                                    }
                                });
                            }
                        });
                    } else {
                        // Built the same way as the online image, then kept in mTemp for the
                        // worker thread.
                        obj_project.obj_project_img obj = new obj_project.obj_project_img();

                        obj.full = DataStore.mTakenPhoto;
                        obj.unmodded = DataStore.mTakenPhoto;
                        obj.mask_width = DataStore.mTakenPhoto.getWidth();
                        obj.mWidth = DataStore.mTakenPhoto.getWidth();
                        obj.mask_height = DataStore.mTakenPhoto.getHeight();
                        obj.mHeight = DataStore.mTakenPhoto.getHeight();
                        obj.mImageGroup = mPage;
                        obj.mTitle = ((EditText)selfView.findViewById(R.id.image_name)).getText().toString();

                        mTemp = obj;

                        new network_analytics().Builder(getActivity())
                                .setType(network_analytics.StatType.USER_OWN_IMAGE)
                                .setScreen(network_analytics.ScreenName.PROJECTS)
                                .create()
                                .postAnalytic();

                        // The offline save runs on a new thread, and its callback returns to the
                        // UI thread before touching views or navigation.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Receives the whole project from the bundle rather than its
                                    // id. Any exception is only printed.
                                    data_offline_project_handler_json.add_image((obj_project) mManager.getDataBundle().get("project_temp"), mTemp, new data_offline_callbacks() {
                                        @Override
                                        public void completed(Object... obj) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toggle(false);

                                                    if(DataStore.get().isExtended)
                                                    {
                                                        DataStore.get().close_and_return = true;
                                                    }

                                                    // Unlike the online path, this clears the shared
                                                    // bundle and returns to the start, redirecting with
                                                    // 4 instead of going back one step.
                                                    mManager.clearDataBundle();

                                                    mManager.goBackToStartAndRedirect(R.id.fragment_holder, 4);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }break;
        }
    }

    @Override
    public String getHeader() {
        // Title shown by the host for this screen, taken from the language store.
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_screen_title);
    }

    @Override
    public void attachMaster(fragment_master fm) {
        // Called by the host to hand over navigation and the shared bundle; onViewCreated and
        // every listener depend on it.
        this.mManager = fm;
    }

    @Override
    public void pageSwitched(int page) {
        // Maps segment 0 to "i" and any other page to "e"; the value is read when the image is
        // built or the bundle is filled.
        mPage = page == 0 ? "i" : "e";
    }

    @Override
    public boolean showBackButton() {
        // The host shows its back button on this screen.
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        // The host hides its group toggle, since this screen has its own interior/exterior
        // control.
        return false;
    }
}
