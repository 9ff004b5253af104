/*
 * Lets the user create a new project, either blank or with a first image taken from the gallery,
 * from the camera activity, or from the inspirational-image screen. onCreateView inflates and
 * localises the layout, and onViewCreated wires the buttons and prefills the name fields.
 * onActivityResult takes the returned photo, downscales it into DataStore.mTakenPhoto and saves
 * the project online when the user session is logged in, or offline through the JSON handler on a
 * background thread. The interior/exterior choice arrives through pageSwitched, is held in mPage
 * and is written into the image group. All navigation goes through mManager, so attachMaster must
 * run before any click handler or getHeader.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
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
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class fragment_add_new_project extends extended_fragment implements segment_page_listener {
    /**
     * Root view inflated in onCreateView; every later lookup of fields and buttons goes through
     * it, so it must be set before onViewCreated or onActivityResult runs.
     */
    private View selfView;
    /**
     * Master fragment that owns navigation and the shared data bundle; it is null until
     * attachMaster is called.
     */
    private fragment_master mManager;
    // "i" = interior, "e" = exterior
    private String mPage = "i";
    private obj_project mTemp;
    private obj_project mProjectTemp;
    private obj_project.obj_project_img mImageTemp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout is not attached here; the returned view is
        // handed to the framework.
        selfView = inflater.inflate(R.layout.fragment_layout_add_project, null);

        ( (EditText) selfView.findViewById(R.id.project_name) ).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ( (EditText) selfView.findViewById(R.id.image_name) ).setImeOptions(EditorInfo.IME_ACTION_DONE);

        ( (EditText) selfView.findViewById(R.id.project_name) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);
        ( (EditText) selfView.findViewById(R.id.image_name) ).setOnEditorActionListener(view_utils.EditTextOnActionListener);

        ( (TextView) selfView.findViewById(R.id.textView42) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_project_details) );
        ( (TextView) selfView.findViewById(R.id.textView43) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_image_details) );
        ( (TextView) selfView.findViewById(R.id.textView49) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_inspirational_image) );
        ( (TextView) selfView.findViewById(R.id.textView53) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_existing_photos) );
        ( (TextView) selfView.findViewById(R.id.textView54) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_camera) );
        ( (TextView) selfView.findViewById(R.id.textView55) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_choose_external_image_source_type_help) );
        ( (TextView) selfView.findViewById(R.id.add_image_later) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_create_without_image) );
        ( (TextView) selfView.findViewById(R.id.textView45) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_button_add_image_source) );

        ( (custom_view_segment_control) selfView.findViewById(R.id.intext_switcher) )
          .setButtonText(DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_interior), DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_exterior));

        selfView.findViewById(R.id.help).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the help screen inside the same holder, with its back button enabled.
                fragment_help mFragment = new fragment_help();
                mFragment.showBack   = true;
                mFragment.mFirstSet  = 9;
                mManager.gotoFragment(mFragment, R.id.fragment_holder);
            }
        });

        return selfView;
    }

    /**
     * Shows or hides the loading overlay; true makes it visible and false leaves it invisible but
     * still taking up layout space.
     */
    private void toggle(boolean toggle) {
        selfView.findViewById(R.id.loading_view).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        selfView.findViewById(R.id.inspirations).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The names and the interior/exterior group go into the shared data bundle so the
                // inspirational screen can read them after navigation.
                mManager.getDataBundle().put("project_name", ( (EditText) selfView.findViewById(R.id.project_name) ).getText().toString());
                mManager.getDataBundle().put("image_name", ( (EditText) selfView.findViewById(R.id.image_name) ).getText().toString());
                mManager.getDataBundle().put("flag_override", "");
                mManager.getDataBundle().put("intext", mPage);

                mManager.gotoFragment(new fragment_choose_inspirational(), R.id.fragment_holder);
            }
        });

        selfView.findViewById(R.id.existing_picture).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gallery pick over external images; request code 88 is the gallery branch in
                // onActivityResult.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(photoPickerIntent, 88);
            }
        });

        selfView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Camera capture runs in a separate activity under request code 89; for that code
                // no bitmap is decoded here, so the code relies on DataStore.mTakenPhoto already
                // holding the picture.
                Intent mintent = new Intent(getActivity(), activity_return_photo.class);
                startActivityForResult(mintent, 89);
            }
        });

        selfView.findViewById(R.id.add_image_later).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A logged-in user gets the blank project created through the online handler;
                // otherwise it is written by the offline JSON handler.
                if ( DataStore.get().getUserSession().isUserLoggedIn() )
                {
                    obj_project mProject = new obj_project();
                                mProject.mProjectName = ( (EditText) selfView.findViewById(R.id.project_name) ).getText().toString();

                    data_online_project_handler.create_blank_project(mProject, new data_online_project_handler.project_callbacks()
                    {
                        @Override
                        public void project_event_completed(int event_type, Object... obj)
                        {
                            // The completion callback may not run on the main thread, so
                            // navigation back is posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    mManager.goBack(R.id.fragment_holder);
                                }
                            });
                        }

                        @Override
                        public void project_event_error()
                        {
                        }
                    });
                }
                else
                {
                    try
                    {
                        // The offline blank project is created synchronously; if it throws, goBack
                        // is skipped and the user stays on this screen.
                        data_offline_project_handler_json.create_blank_project( ( (EditText) selfView.findViewById(R.id.project_name) ).getText().toString() );
                        mManager.goBack(R.id.fragment_holder);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        });

        // The project name field is prefilled with the localised default name; in the offline
        // branch any exception from this is ignored.
        if ( DataStore.get().getUserSession().isUserLoggedIn() )
        {
            ((EditText) selfView.findViewById(R.id.project_name)).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name) );
        }
        else
        {
            try
            {
                ( (EditText) selfView.findViewById(R.id.project_name) ).setText( DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_project_name) );
            }
            catch (Exception e)
            {

            }
        }

        ( (EditText) selfView.findViewById(R.id.image_name) ).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_new_fields_image_name) );
        ( (custom_view_segment_control) selfView.findViewById(R.id.intext_switcher) ).setSegmentPageListener(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 88 = photo gallery, 89 = camera
        switch (requestCode)
        {
            // Only the gallery (88) and camera (89) codes continue; any other request code returns
            // at once.
            case 88:
            case 89: break;

            default: return;
        }

        Bitmap photo = null;

        // Only the gallery branch decodes a bitmap here, and only when the pick succeeded.
        if (requestCode == 88)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                DataStore.get().mNavCenter.showLoader(true);

                Uri chosenPhoto = data.getData();
                BitmapFactory.Options options = new BitmapFactory.Options();

                InputStream stream0 = null;

                try
                {
                    // The first stream is only used by getDecodeScale to choose a sample size, so
                    // that a large image is shrunk while it is decoded.
                    stream0 = getActivity().getContentResolver().openInputStream(chosenPhoto);

                    options.inSampleSize = bitmap_utils.getDecodeScale(stream0);

                    // A fresh stream is opened for the real decode so it does not depend on how
                    // far getDecodeScale read the first one; if opening fails the stack trace is
                    // printed and decoding runs on whatever stream is left.
                    stream0 = getActivity().getContentResolver().openInputStream(chosenPhoto);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                // Orientation of the chosen image in degrees; any value above zero triggers a
                // rotation below.
                int rotation = bitmap_utils.getOrientation(getActivity(), chosenPhoto);

                photo = BitmapFactory.decodeStream(stream0, null, options);

                // For 90 or 270 degrees the decoded width and height are swapped to give the
                // upright size; for example a 4000 by 3000 decode rotated 90 degrees gives width
                // 3000 and height 4000.
                int width  = ( rotation == 90 ||  rotation == 270 ) ? options.outHeight : options.outWidth;
                int height = ( rotation == 90 ||  rotation == 270 ) ? options.outWidth  : options.outHeight;

                if ( rotation > 0 )
                {
                    Matrix mat = new Matrix();
                    mat.postRotate(rotation);

                    // Builds a new bitmap rotated by the matrix, with filtering turned on, in
                    // place of the decoded one.
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true);
                }

            }
        }

        if (resultCode == Activity.RESULT_OK)
        {
            // The loader is shown for both the gallery and camera paths; every branch below is
            // meant to hide it again on completion or error.
            DataStore.get().mNavCenter.showLoader(true);

            if ( photo != null )
            {
                // A decoded gallery photo replaces the shared DataStore.mTakenPhoto, which every
                // later step reads instead of the local variable.
                DataStore.mTakenPhoto = photo;
            }
            else if ( requestCode == 88 )
            {
                // A gallery pick that produced no bitmap hides the loader and stops without
                // creating a project.
                DataStore.get().mNavCenter.showLoader(false);
                return;
            }

            // Scale down so that the longer side is at most 1439 pixels, keeping the aspect ratio
            if (DataStore.mTakenPhoto.getWidth() > 1439 || DataStore.mTakenPhoto.getHeight() > 1439)
            {
                // Worked example for a 3000 by 2000 landscape photo: rw is 1439 and rh is
                // (int)(1439 / 1.5) = 959. For 2000 by 3000 portrait, rw is 959 and rh is 1439. A
                // square 2000 by 2000 gives 1439 by 1439, since the width > height and width >=
                // height tests split the tie between the two lines.
                int rw = DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight() ? 1439 : (int) (1439.0 / ( (double) DataStore.mTakenPhoto.getHeight() / (double) DataStore.mTakenPhoto.getWidth() ));
                int rh = DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight() ? (int) (1439.0 / ( (double) DataStore.mTakenPhoto.getWidth() / (double) DataStore.mTakenPhoto.getHeight() )) : 1439;

                // The last argument turns filtering off, so the downscale uses nearest-neighbour
                // sampling.
                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, rw, rh, false);
            }

            if ( DataStore.get().getUserSession().isUserLoggedIn() )
            {
                obj_project pr = new obj_project();
                            pr.mProjectName = ( (EditText) selfView.findViewById(R.id.project_name) ).getText().toString();

                obj_project.obj_project_img img = new obj_project.obj_project_img();
                                                 // full and unmodded point at the same bitmap, and
                                                 // the mask size equals the already scaled photo
                                                 // size.
                                                 img.full       = DataStore.mTakenPhoto;
                                                 img.unmodded   = DataStore.mTakenPhoto;
                                                 img.mask_width  = DataStore.mTakenPhoto.getWidth();
                                                 img.mask_height = DataStore.mTakenPhoto.getHeight();
                                                 // The image group is the current interior/exterior
                                                 // value, i or e, taken from mPage.
                                                 img.mImageGroup = mPage;
                                                 img.mTitle      = ( (EditText) selfView.findViewById(R.id.image_name) ).getText().toString();

                pr.mImages.add(img);

                // An analytics event for a user's own image is posted before the project is
                // uploaded.
                new network_analytics()
                        .Builder(getActivity())
                        .setType(network_analytics.StatType.USER_OWN_IMAGE)
                        .setScreen(network_analytics.ScreenName.PROJECTS)
                        .create()
                        .postAnalytic();

                // On success the loader is hidden and navigation returns to the previous screen;
                // on error only the loader is hidden, so the user stays here and can retry.
                data_online_project_handler.create_project_enduser(pr, new data_online_project_handler.project_callbacks()
                {
                    @Override
                    public void project_event_completed(int event_type, Object... obj)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                DataStore.get().mNavCenter.showLoader(false);
                                mManager.goBack(R.id.fragment_holder);
                            }
                        });
                    }

                    @Override
                    public void project_event_error()
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                DataStore.get().mNavCenter.showLoader(false);
                            }
                        });
                    }
                }, true);
            }
            else
            {
                obj_project pr  = new obj_project();
                pr.mProjectName = ((EditText) selfView.findViewById(R.id.project_name)).getText().toString();

                obj_project.obj_project_img img = new obj_project.obj_project_img();

                img.full        = DataStore.mTakenPhoto;
                img.unmodded    = DataStore.mTakenPhoto;
                img.mask_width  = DataStore.mTakenPhoto.getWidth();
                img.mask_height = DataStore.mTakenPhoto.getHeight();
                img.mImageGroup = mPage;
                img.mTitle      = ((EditText) selfView.findViewById(R.id.image_name)).getText().toString();

                pr.mImages.add(img);

                // The project is held in the field mTemp, which the background thread below reads
                // when it saves.
                mTemp = pr;

                new network_analytics()
                        .Builder(getActivity())
                        .setType(network_analytics.StatType.USER_OWN_IMAGE)
                        .setScreen(network_analytics.ScreenName.PROJECTS)
                        .create()
                        .postAnalytic();

                // The offline save runs on a new thread so the UI thread is not blocked; the
                // completion callback posts its UI work back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            data_offline_project_handler_json.create_project(mTemp, new data_offline_callbacks()
                            {
                                @Override
                                public void completed(Object... obj)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // The shared bundle is cleared, the loader hidden, and
                                            // navigation returns to the start of the holder before
                                            // redirecting with the given value.
                                            mManager.clearDataBundle();
                                            DataStore.get().mNavCenter.showLoader(false);
                                            mManager.goBackToStartAndRedirect(R.id.fragment_holder, 4);
                                        }
                                    });

                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // A failed offline save only prints the stack trace; the loader stays
                            // visible and no navigation happens.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void attachMaster(fragment_master fm)
    {
        // Must be called before the view is used, because click handlers and getHeader dereference
        // mManager.
        mManager = fm;
    }

    @Override
    public String getHeader()
    {
        // A "custom" entry in the shared bundle overrides the screen title; if reading or casting
        // it throws, the localised projects title is used instead.
        if ( mManager.getDataBundle() != null )
        {
            try
            {
                return (String) mManager.getDataBundle().get("custom");
            }
            catch (Exception e)
            {

            }
        }

        return DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_screen_title);
    }

    @Override
    public int getBarColour()
    {
        // The header bar uses the shared solid header colour from global_static_vars.
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public void pageSwitched(int page)
    {
        // Page 0 maps to interior and any other page index maps to exterior.
        mPage = (page == 0) ? "i" : "e";
    }

    @Override
    public boolean showBackButton()
    {
        // The back button is shown and the group toggle hidden on this screen, and the bar is not
        // shifted upward.
        return true;
    }

    @Override
    public boolean showGroupToggle()
    {
        return false;
    }

    @Override
    public boolean shiftBarUpward()
    {
        return false;
    }
}
