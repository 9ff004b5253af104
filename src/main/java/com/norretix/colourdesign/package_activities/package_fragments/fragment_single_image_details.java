/*
 * Shows the details of one project image as a scrolling list and sends the user from it to area
 * estimates, finish and product selection, the painting screens, the shopping list and sharing.
 * Rows live in mCurrentData as pairs of a type string and a payload. setupData or the reload in
 * onResume fills that list, and the inner adapter turns each pair into a cell by switching on the
 * type. The project, the image and the decoded main_bitmap are shared by the cells, and each area
 * cell crops its own picture from main_bitmap in a background task. onPause and onResume use the
 * reset and sharing flags to decide when the list is torn down and rebuilt.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_standard_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_data.data_share_engine;
import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dc;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.rect_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Serves as its own bitmap_list_callback for product thumbnails and as the listener for the
 * navigation bar's extra share button.
 */
public class fragment_single_image_details extends extended_fragment implements bitmap_list_callback, bar_button_listener {

    /**
     * Inflated once and handed back on later onCreateView calls, so state and listeners set on it
     * survive the fragment's view being recreated.
     */
    private View selfview;
    /**
     * Set through attachMaster. It supplies the shared data bundle read at create and resume time
     * and performs every fragment navigation here, so it must be attached before onViewCreated
     * runs.
     */
    private fragment_master Manager;
    /**
     * Full image decoded from mImage.mFullPath. The header row shows it, and each area cell crops
     * its picture from it.
     */
    private Bitmap main_bitmap;
    /**
     * Row model for the list. Each pair holds a row type (header, spc, img, addwo, send) and a
     * payload; the adapter reads the payload only for img rows, where it is an area object.
     */
    private ArrayList<dual_container<String, Object>> mCurrentData = new ArrayList<>();
    private adapter mAdapter;
    private obj_project mProject;
    private obj_project.obj_project_img mImage;
    private String project_name;
    private String project_id;
    /**
     * Passed to product image requests so that their bitmaps come back through this fragment's
     * bitmapReceived.
     */
    private bitmap_list_callback mRef = this;
    /**
     * Filled with the display size in onViewCreated and again in onResume after a reset.
     */
    private Point mSize = new Point();
    /**
     * Set by onPause unless a share is in progress. onResume then re-reads the bundle, rebuilds
     * the rows and reloads the image data, and clears the flag at the end.
     */
    private boolean reset = false;
    private ArrayList<Bitmap> mSoftRefs = new ArrayList<>();
    /**
     * True from the share button press until the next onResume. It stops onPause from tearing the
     * list down while the share flow has the screen.
     */
    private boolean sharing = false;

    /**
     * Clears the global saved flag and any pending project load, so the first onResume refetches
     * only if a save is reported after this fragment is built.
     */
    public fragment_single_image_details() {
        if (DataStore.get().did_save) {
            DataStore.get().did_save = false;
        }
        DataStore.get().mProjectLoad = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls return the same view. The sneaky_block view
        // starts hidden and is shown only while a share runs.
        if (selfview == null) {
            selfview = inflater.inflate(R.layout.fragment_layout_single_image_details, null);
            selfview.findViewById(R.id.sneaky_block).setVisibility(View.INVISIBLE);
        }


        return selfview;
    }

    @Override
    public void onPause() {

        // Leaving for anything other than a share marks the screen for a full rebuild and detaches
        // the adapter, so no cell binds against data that onResume is about to replace.
        if (!sharing) {
            reset = true;
            ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
            lv.setAdapter(null);
            selfview.findViewById(R.id.sneaky_block).setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the bundle keys project_name, proje and image. mImage must be non-null here
        // because its path and areas are read a few lines later.
        project_name = (String) Manager.getDataBundle().get("project_name");
        mProject = (obj_project) Manager.getDataBundle().get("proje");
        mImage = (obj_project.obj_project_img) Manager.getDataBundle().get("image");

        mAdapter = new adapter();
        // Swallow touches while the loading overlay is shown
        selfview.findViewById(R.id.loading_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, and
        // main_bitmap is then null for the header and for the area crops.
        main_bitmap = BitmapFactory.decodeFile(mImage.mFullPath);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(mSize);

        // Builds the rows synchronously and attaches the adapter, so the list appears without
        // waiting for any network or file reload.
        setupData();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Any share has ended once the fragment resumes, so the flag and the share overlay are
        // cleared here.
        sharing = false;
        selfview.findViewById(R.id.sneaky_block).setVisibility(View.INVISIBLE);
        // After a non-share pause this repeats the onViewCreated setup with a fresh adapter and
        // freshly read bundle values, because onPause detached the previous adapter.
        if (reset) {

            project_name = (String) Manager.getDataBundle().get("project_name");
            mProject = (obj_project) Manager.getDataBundle().get("proje");
            mImage = (obj_project.obj_project_img) Manager.getDataBundle().get("image");

            mAdapter = new adapter();
            selfview.findViewById(R.id.loading_layout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            main_bitmap = BitmapFactory.decodeFile(mImage.mFullPath);

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(mSize);

            setupData();
        }

        // Reloads the image from its source when a save was reported or the screen was reset. The
        // adapter is detached and the global loader shown first, so the list does not read
        // mCurrentData while a background thread rewrites it.
        if (DataStore.get().did_save || reset) {
            ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
            lv.setAdapter(null);
            DataStore.get().mNavCenter.showLoader(true);
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                // Logged-in path: the image's details are fetched from the CMS and the first entry
                // of the data array is merged into mImage. The thumbnail is requested next, and
                // the rows are rebuilt only after that second request answers.
                new cms_calls.projectImageGetDetailsAndReturn(mProject.mProjectId, mImage.mId, mImage, new cms_calls.fetched_data() {
                    @Override
                    public void returned(JSONObject object) {
                        // A malformed or empty response is only logged. The thumbnail request
                        // still runs, and the list is rebuilt from whatever mImage already held.
                        try {
                            mImage.push_data(object.getJSONArray("data").getJSONObject(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new image_fetch().Builder().setType("cmd=projectImageGetThumb&projectID=%s&imageID=%s&b64=1").addHolder(null).setProjectImageCommands(mProject.mProjectId, mImage.mId).setCallback(new bitmap_list_callback() {
                            @Override
                            public void bitmapReceived(global_static_vars.view_holder holder, Bitmap bmap) {
                                // The delivered holder and bitmap are ignored; the header image is
                                // decoded again from mImage.mFullPath.
                                main_bitmap = BitmapFactory.decodeFile(mImage.mFullPath);

                                // Same row layout as setupData: header and spacer, an img row and
                                // spacer for each visible top-level area, an addwo row and spacer
                                // for non-inspirational images, send, then three trailing spacers.
                                mCurrentData.clear();

                                mCurrentData.add(new dual_container("header", "Single Image Name"));
                                mCurrentData.add(new dual_container("spc", ""));
                                for (obj_project.obj_project_img_area i : mImage.mAreas) {

                                    // Only areas with parent_id -1 and flags other than 1 get
                                    // their own cell. For inspirational images, child areas appear
                                    // inside their parent's cropped picture.
                                    if (i.parent_id == -1 && i.flags != 1) {
                                        mCurrentData.add(new dual_container("img", i));
                                        mCurrentData.add(new dual_container("spc", ""));
                                    }

                                    // The offline store receives each area's associated product
                                    // id, or an empty string when there is none. This covers every
                                    // area, child and flagged ones included, and a failure for one
                                    // area is logged while the loop goes on.
                                    try {
                                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                                            data_offline_project_handler_json.update_area(mProject.mProjectId, mImage.mId, i.a_id, new dc<String, Object>("__assoc_product_id", i.mAssocProduct != null ? i.mAssocProduct.getId() : ""));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!mImage.mInspirational) {
                                    mCurrentData.add(new dual_container("addwo", ""));
                                    mCurrentData.add(new dual_container("spc", ""));
                                }

                                mCurrentData.add(new dual_container("send", ""));

                                mCurrentData.add(new dual_container("spc", ""));
                                mCurrentData.add(new dual_container("spc", ""));
                                mCurrentData.add(new dual_container("spc", ""));

                                // The rows are rebuilt on the callback's thread, so attaching the
                                // adapter and hiding the loader are posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
                                        lv.setAdapter(mAdapter);
                                        DataStore.get().mNavCenter.showLoader(false);
                                    }
                                });
                            }
                        }).setFilepath(mImage.mFullPath).setThumbpath(mImage.mThumbPath).setPosition(-1).create().post();
                    }

                }).fetch();
            } else {
                // Offline path: a worker thread reloads the image record from the offline JSON
                // store and rebuilds the rows from it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Replaces mImage with the stored copy, so the cells and click
                            // handlers bound afterwards see the reloaded record instead of the one
                            // from the bundle.
                            mImage = data_offline_project_handler_json.get_project_image(mProject.mProjectId, mImage.mId);
                            main_bitmap = BitmapFactory.decodeFile(mImage.mFullPath);

                            mCurrentData.clear();

                            mCurrentData.add(new dual_container("header", "Single Image Name"));
                            mCurrentData.add(new dual_container("spc", ""));
                            for (obj_project.obj_project_img_area i : mImage.mAreas) {

                                if (i.parent_id == -1 && i.flags != 1) {
                                    mCurrentData.add(new dual_container("img", i));
                                    mCurrentData.add(new dual_container("spc", ""));
                                }

                                try {
                                    if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                                        data_offline_project_handler_json.update_area(mProject.mProjectId, mImage.mId, i.a_id, new dc<String, Object>("__assoc_product_id", i.mAssocProduct != null ? i.mAssocProduct.getId() : ""));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!mImage.mInspirational) {
                                mCurrentData.add(new dual_container("addwo", ""));
                                mCurrentData.add(new dual_container("spc", ""));
                            }

                            mCurrentData.add(new dual_container("send", ""));

                            mCurrentData.add(new dual_container("spc", ""));
                            mCurrentData.add(new dual_container("spc", ""));
                            mCurrentData.add(new dual_container("spc", ""));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
                                    lv.setAdapter(mAdapter);
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });
                        } catch (Exception e) {
                            // On any failure the existing adapter is still reattached and the
                            // loader hidden, so the screen is not left blocked. The rows may be
                            // only partly rebuilt in that case.
                            e.printStackTrace();
                            DataStore.get().mNavCenter.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
                                    lv.setAdapter(mAdapter);
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        // reset is cleared only after both blocks above have read it, because each of them depends
        // on it.
        if (reset) {
            reset = false;
        }
    }

    /**
     * Fills mCurrentData for the current mImage and attaches mAdapter on the calling thread, so it
     * must run on the UI thread after mImage and mProject are set. Example: a non-inspirational
     * image with two visible top-level areas gives header, spc, img, spc, img, spc, addwo, spc,
     * send, spc, spc, spc, which is twelve rows.
     */
    private void setupData() {
        mCurrentData.clear();

        mCurrentData.add(new dual_container("header", "Single Image Name"));
        mCurrentData.add(new dual_container("spc", ""));
        for (obj_project.obj_project_img_area i : mImage.mAreas) {
            if (i.parent_id == -1 && i.flags != 1) {
                mCurrentData.add(new dual_container("img", i));
                mCurrentData.add(new dual_container("spc", ""));
            }
            try {
                // For logged-out users, each area's product link is written back to the offline
                // store. A failure is logged and does not stop the loop.
                if (!DataStore.get().getUserSession().isUserLoggedIn()) data_offline_project_handler_json.update_area(mProject.mProjectId, mImage.mId, i.a_id, new dc<String, Object>("__assoc_product_id", i.mAssocProduct != null ? i.mAssocProduct.getId() : ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Inspirational images get no add-wall-or-object row.
        if (!mImage.mInspirational) {
            mCurrentData.add(new dual_container("addwo", ""));
            mCurrentData.add(new dual_container("spc", ""));
        }
        mCurrentData.add(new dual_container("send", ""));
        mCurrentData.add(new dual_container("spc", ""));
        mCurrentData.add(new dual_container("spc", ""));
        mCurrentData.add(new dual_container("spc", ""));

        ListView lv = (ListView) selfview.findViewById(R.id.single_image_listview);
        lv.setAdapter(mAdapter);
    }

    @Override
    public void attachMaster(fragment_master fm) {
        Manager = fm;
    }

    @Override
    public String getHeader() {

        return "null";
    }

    @Override
    public int getBarColour() {

        return 0;
    }

    @Override
    public boolean showBackButton() {

        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * Receives the product thumbnails requested with mRef. The bitmap is applied on the UI thread:
     * on the loader image when the holder has one, and on the plain image view otherwise.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder.mLoaderImage == null) {
                    holder.mImage.setImageBitmap(bmap);
                } else {
                    holder.mLoaderImage.setImageBitmap(bmap);
                }
            }
        });
    }

    /**
     * Builds each row fresh from mCurrentData according to its type string. convertView is never
     * returned; the only use of it is to clear its old loader image. getItem and getItemId return
     * fixed placeholder values.
     */
    private class adapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mCurrentData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View inner = convertView;

            // A new holder is made on each bind, so an area-crop task updates only the cell it was
            // started for.
            final global_static_vars.view_holder holder = new global_static_vars.view_holder();

            String type = mCurrentData.get(position).getObject1();
            switch (type) {
                case "img":
                    final obj_project.obj_project_img_area s = (obj_project.obj_project_img_area) mCurrentData.get(position).getObject2();
                    // Looks up the primary shopping list item for this project, image and area. If
                    // one exists, the cell uses the slider layout with a chosen product; if not,
                    // the plain layout with a select-finish button.
                    final data_shopping_list_store.obj_shopping_list_item item = DataStore.get().getShoppingListStore().primary_present_and_get(mProject.mProjectId, mImage.mId, s.a_id, true);
                    final obj_project hold = mProject;
                    final obj_project.obj_project_img img = mImage;

                    // Clears a recycled cell's previous area picture so it does not linger, even
                    // though a new view is inflated below.
                    if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof global_static_vars.view_holder && ((global_static_vars.view_holder) convertView.getTag()).mLoaderImage != null) {
                        ((global_static_vars.view_holder) convertView.getTag()).mLoaderImage.clearImage();
                        Log.e("[ CLEARED ]", "confirmed");
                    }
                    if (item != null) {
                        inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_project_area_detail_with_slider, null);
                        // The related-products caption is hidden only when the chosen product is
                        // known and has no related products. An unknown product id leaves it
                        // visible.
                        if(DataStore.get().getProductStore().getProductById(item.mProductID) != null && DataStore.get().getProductStore().getProductById(item.mProductID).getRelatedProducts().isEmpty()){
                            inner.findViewById(R.id.subtext).setVisibility(View.INVISIBLE);
                        } else {
                            inner.findViewById(R.id.subtext).setVisibility(View.VISIBLE);
                        }
                    } else {
                        inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_project_area_detail, null);
                    }

                    // The colour found by the area's colourid sets the cell's name, code, text
                    // contrast and background tint.
                    obj_colour colour = DataStore.get().getColourStore().getColourById(s.colourid);
                    ((TextView) inner.findViewById(R.id.c_name)).setText(colour.mName);
                    ((TextView) inner.findViewById(R.id.c_code)).setText(colour.mDisplayCode);
                    // Textured colours get a specialty rendering in texture_layer, sized to the
                    // padded screen width by 56dp.
                    if (colour.isTexture()) {
                        new cell_utils().getSpecialtyColour(position, getActivity(), colour, ((ImageView) inner.findViewById(R.id.texture_layer)), new Point(view_utils.getWidthOfPaddedScreen(getActivity()), view_utils.dpToPx(getActivity(), 56)));
                    }
                    // Light colours get charcoal text and dark colours get white, so the name and
                    // code stay readable on the tinted background.
                    if (colour.isLight) {
                        ((TextView) inner.findViewById(R.id.c_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView) inner.findViewById(R.id.c_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((TextView) inner.findViewById(R.id.c_name)).setTextColor(Color.WHITE);
                        ((TextView) inner.findViewById(R.id.c_code)).setTextColor(Color.WHITE);
                    }
                    ((TextView) inner.findViewById(R.id.area_text)).setText(s.estimatedArea + DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_calc_area_meters_square));
                    ((ImageView) inner.findViewById(R.id.background_layer)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.SRC_ATOP));
                    ((TextView) inner.findViewById(R.id.area_name_view)).setText(s.name);
                    // The holder records the position before the crop task starts, and the task
                    // checks that position before setting its bitmap.
                    holder.mLoaderImage = (custom_view_standard_loader_imageview) inner.findViewById(R.id.main_image);
                    holder.mPosition = position;
                    inner.setTag(holder);
                    // The crop runs as an AsyncTask whose two parameters are main_bitmap and the
                    // area, in the order doInBackground reads them.
                    new generateAreaImage(holder, position).execute(main_bitmap, s);
                    (inner.findViewById(R.id.area_text)).setTag(position);
                    // The tapped row's position, kept in area_text's tag, selects the area. That
                    // area goes to the estimate screen with the project and image, under the
                    // bundle keys project, image and area.
                    inner.findViewById(R.id.area_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (Integer) v.getTag();
                            HashMap<String, Object> bundle = Manager.getDataBundle();
                            bundle.put("project", mProject);
                            bundle.put("image", mImage);
                            bundle.put("area", mCurrentData.get(position).getObject2());
                            Manager.setDataBundle(bundle);
                            Manager.gotoFragment(new fragment_estimate_area(), R.id.fragment_holder);
                        }
                    });
                    ((TextView) inner.findViewById(R.id.editmask)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_edit_mask));
                    // Edit mask has two flows. Inspirational images reopen the colourise activity;
                    // user images are processed for painting and then open PaintActivity.
                    inner.findViewById(R.id.editmask).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For inspirational images and a logged-in user, the HS3 file at
                            // mHS3Path must exist before the colourise activity opens. When it is
                            // missing, the overlay blocks touches while it is requested, and the
                            // launch waits for the request's callback.
                            if (mImage.mInspirational) {
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    if (new File((mImage.mHS3Path)).exists()) {
                                        // Sets the shared DataStore load state (bundle, project,
                                        // image, editing flag) before the colourise activity
                                        // starts. The same four assignments come before each
                                        // launch in this handler.
                                        DataStore.get().mDataBundle = Manager.getDataBundle();
                                        DataStore.get().mProjectLoad = (obj_project) Manager.getDataBundle().get("proje");
                                        DataStore.get().mImageLoad = mImage;
                                        DataStore.get().mEditing = true;

                                        Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                        getActivity().startActivity(intent);
                                    } else {
                                        toggle(true);
                                        // Requests the HS3 data for this project and image with
                                        // mHS3Path as its path. The overlay is hidden and the
                                        // activity started only inside the callback.
                                        new cms_calls.getProjectHs3(((obj_project) Manager.getDataBundle().get("proje")).mProjectId, mImage.mId, mImage.mHS3Path, new cms_calls.fetched() {
                                            @Override
                                            public void returned() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toggle(false);
                                                        DataStore.get().mDataBundle = Manager.getDataBundle();
                                                        DataStore.get().mProjectLoad = (obj_project) Manager.getDataBundle().get("proje");
                                                        DataStore.get().mImageLoad = mImage;
                                                        DataStore.get().mEditing = true;

                                                        Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                                        getActivity().startActivity(intent);
                                                    }
                                                });
                                            }
                                        }).fetch();
                                    }
                                } else {
                                    DataStore.get().mDataBundle = Manager.getDataBundle();
                                    DataStore.get().mProjectLoad = (obj_project) Manager.getDataBundle().get("proje");
                                    DataStore.get().mImageLoad = mImage;
                                    DataStore.get().mEditing = true;

                                    Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                    getActivity().startActivity(intent);
                                }
                            } else {
                                // For user images, mEndUserAdding is set before any branch. When
                                // the user is logged in and the unmodified photo is not on disk,
                                // the image details are fetched first, and the photo is decoded
                                // only after they return.
                                DataStore.get().mEndUserAdding = true;
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    if (!new File(mImage.mUnmoddedPath).exists()) {
                                        toggle(true);
                                        new cms_calls.projectImageGetDetails(((obj_project) Manager.getDataBundle().get("proje")).mProjectId, mImage.mId, mImage, new cms_calls.fetched() {
                                            @Override
                                            public void returned() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().mEndUserLoadProject = mProject;
                                                        DataStore.get().mEndUserLoadImage = mImage;
                                                        // Processing uses the medium settings. PaintActivity
                                                        // starts from the completion callback on the UI
                                                        // thread, after the overlay is hidden.
                                                        SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                                            @Override
                                                            public void onImageProcessedForPainting() {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        toggle(false);
                                                                        Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void preImageProcessingForPainting() {

                                                            }
                                                        }, ProcessSettings.getMediumSettings());
                                                    }
                                                });
                                            }
                                        }).fetch();
                                    } else {
                                        toggle(true);
                                        try {
                                            // The mask comes from mImage.mMaskDataPath: the mask
                                            // object's width and height, plus arrays 0 and 1 as
                                            // headers and lengths. Any read or parse error is
                                            // swallowed, so painting goes ahead with whatever mask
                                            // fields mImage already had.
                                            JSONObject object = new JSONObject(file_utils.readFromFile(mImage.mMaskDataPath)).getJSONObject("mask");
                                            mImage.mask_width = object.getInt("width");
                                            mImage.mask_height = object.getInt("height");
                                            mImage.mask_headers = array_utils.convertJsonToInt(object.getJSONArray("0"));
                                            mImage.mask_lengths = array_utils.convertJsonToInt(object.getJSONArray("1"));
                                        } catch (Exception e) {

                                        }
                                        // The project and image are placed on DataStore before
                                        // processing starts, ahead of the PaintActivity launch.
                                        DataStore.get().mEndUserLoadProject = mProject;
                                        DataStore.get().mEndUserLoadImage = mImage;
                                        SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                            @Override
                                            public void onImageProcessedForPainting() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toggle(false);
                                                        Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void preImageProcessingForPainting() {

                                            }
                                        }, ProcessSettings.getMediumSettings());
                                    }
                                } else {
                                    // Logged-out users skip the details fetch and use the local
                                    // mask file and photo.
                                    toggle(true);
                                    try {
                                        JSONObject object = new JSONObject(file_utils.readFromFile(mImage.mMaskDataPath)).getJSONObject("mask");
                                        mImage.mask_width = object.getInt("width");
                                        mImage.mask_height = object.getInt("height");
                                        mImage.mask_headers = array_utils.convertJsonToInt(object.getJSONArray("0"));
                                        mImage.mask_lengths = array_utils.convertJsonToInt(object.getJSONArray("1"));
                                    } catch (Exception e) {

                                    }
                                    DataStore.get().mEndUserLoadProject = mProject;
                                    DataStore.get().mEndUserLoadImage = mImage;
                                    SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                        @Override
                                        public void onImageProcessedForPainting() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toggle(false);
                                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                        }

                                        @Override
                                        public void preImageProcessingForPainting() {

                                        }
                                    }, ProcessSettings.getMediumSettings());
                                }
                            }
                        }
                    });

                    // No product chosen yet: the select-finish button carries the area in its tag
                    // and starts product selection for it.
                    if (item == null) {
                        ((TextView) inner.findViewById(R.id.please_select_finish).findViewById(R.id.finish_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_select_finish));
                        (inner.findViewById(R.id.please_select_finish)).setTag(s);
                        (inner.findViewById(R.id.please_select_finish)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                obj_project.obj_project_img_area access = (obj_project.obj_project_img_area) v.getTag();
                                // The shared bundle receives the colour's compatible products for
                                // the image group, the group, the area, a freshly decoded full
                                // image under oomage, and an info array of project id, image id
                                // and area id.
                                HashMap<String, Object> data = Manager.getDataBundle();
                                data.put("products", DataStore.get().getColourStore().getColourById(access.colourid).getCompatibleProducts(mImage.mImageGroup));
                                data.put("group", mImage.mImageGroup);
                                data.put("area", access);
                                data.put("oomage", BitmapFactory.decodeFile(mImage.mFullPath));
                                data.put("info", new String[]{mProject.mProjectId, mImage.mId, access.a_id});

                                // The wizard is used only when the manifest enables it and the
                                // group's empty override is false.
                                if (DataStore.get().getManifestStore().getCurrentManifest().productWizardEnabled() && !DataStore.get().mProductWizard.mEmptyOverride.get(mImage.mImageGroup)) {
                                    ArrayList<data_product_wizard.product_wizard_attribute> attribs = new ArrayList<>();
                                    // Only the first question of the group decides whether the wizard is shown
                                    Integer fu = DataStore.get().mProductWizard.mQuestionGroups.get(mImage.mImageGroup).get(0);
                                    // Keeps each attribute of that first question for which the
                                    // product store has at least one possible product. Example:
                                    // three attributes, of which only two have candidate products,
                                    // leave two entries.
                                    for (data_product_wizard.product_wizard_attribute attrib : DataStore.get().mProductWizard.mQuestions.get(fu).Attributes) {
                                        if (DataStore.get().getProductStore().getPossiblesForQuestion("" + DataStore.get().mProductWizard.mQuestions.get(fu).mAttributeId, "" + attrib.mId).size() > 0) {
                                            attribs.add(attrib);
                                        }
                                    }

                                    // With no answerable attribute, or no compatible product, the
                                    // wizard is skipped in favour of the plain product list. That
                                    // list opens only when allow finds a brand with a compatible
                                    // product.
                                    if (attribs.isEmpty() || DataStore.get().getColourStore().getColourById(access.colourid).getCompatibleProducts(mImage.mImageGroup).isEmpty()) {
                                        if (allow(DataStore.get().getColourStore().getColourById(access.colourid), mImage.mImageGroup)) {
                                            data.put("adding", true);
                                            data.put("colour", access.colourid);
                                            data.put("intext", mImage.mImageGroup);
                                            Manager.setDataBundle(data);
                                            Manager.gotoFragment(new fragment_products(), R.id.fragment_holder);
                                        }
                                    } else {
                                        Manager.setDataBundle(data);
                                        // The wizard gets its own decoded copy of the full image
                                        // to use as its header.
                                        fragment_product_wizard Pwiz = new fragment_product_wizard();
                                        Pwiz.mHeaderMap = BitmapFactory.decodeFile(mImage.mFullPath);
                                        Manager.gotoFragment(Pwiz, R.id.fragment_holder);
                                    }
                                } else {
                                    if (allow(DataStore.get().getColourStore().getColourById(access.colourid), mImage.mImageGroup)) {
                                        data.put("adding", true);
                                        data.put("colour", access.colourid);
                                        data.put("intext", mImage.mImageGroup);
                                        Manager.setDataBundle(data);
                                        Manager.gotoFragment(new fragment_products(), R.id.fragment_holder);
                                    }
                                }
                            }
                        });
                    } else {
                        // Product chosen: a product cell is built into product_hole, and a
                        // horizontal list below it is filled with the product's related products.
                        final global_static_vars.view_holder mProductHolder = new global_static_vars.view_holder();
                        View add_product = list_utils.getView(getActivity(), 7, null);
                        mProductHolder.nameTag = "product";
                        mProductHolder.mLoaderImage = (custom_view_loader_imageview) add_product.findViewById(R.id.cell_image);
                        add_product.setTag(mProductHolder);
                        add_product.findViewById(R.id.product_toggle_add).setTag(s);
                        // Tapping the toggle removes this area's primary shopping list item. On
                        // success the whole list is refreshed, so this row binds again with the
                        // plain layout and the select-finish button.
                        add_product.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                obj_project.obj_project_img_area access = (obj_project.obj_project_img_area) v.getTag();
                                data_shopping_list_store.obj_shopping_list_item item = DataStore.get().getShoppingListStore().primary_present_and_get(mProject.mProjectId, mImage.mId, access.a_id, true);
                                DataStore.get().getShoppingListStore().remove_item(item, new data_shopping_list_store.shopping_list_callback() {
                                    @Override
                                    public void __sl_item_removed() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void __sl_item_added() {

                                    }

                                    @Override
                                    public void __sl_item_error() {

                                    }
                                });
                            }
                        });
                        // From here on, the cell's tag is a pair whose first element is the
                        // holder; the image request below reads the holder back out of it.
                        add_product.setTag(new dual_container(mProductHolder, DataStore.get().getProductStore().getProductById(item.mId)));
                        ((global_static_vars.view_holder) ((dual_container) add_product.getTag()).getObject1()).mLoaderImage = (custom_view_loader_imageview) add_product.findViewById(R.id.cell_image);
                        // Image, title and sell points are bound only when the product id resolves
                        // in the product store. Each of the three sell points gets a ▪ prefix
                        // unless it is empty, so Durable, an empty string and Washable show as "▪
                        // Durable", a blank line and "▪ Washable". getSellPoints must return at
                        // least three entries.
                        if (DataStore.get().getProductStore().getProductById(item.mProductID) != null) {
                            new cms_calls.getListProductImage(getResources(), 0, (global_static_vars.view_holder) ((dual_container) add_product.getTag()).getObject1(), mRef, DataStore.get().getProductStore().getProductById(item.mProductID).getPromoImage(), true);
                            ((TextView) add_product.findViewById(R.id.product_cell_header)).setText(DataStore.get().getProductStore().getProductById(item.mProductID).getTitle());
                            ((TextView) add_product.findViewById(R.id.product_cell_sellpoint1)).setText(DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[0].equals("") ? "" : "▪ " + DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[0]);
                            ((TextView) add_product.findViewById(R.id.product_cell_sellpoint2)).setText(DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[1].equals("") ? "" : "▪ " + DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[1]);
                            ((TextView) add_product.findViewById(R.id.product_cell_sellpoint3)).setText(DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[2].equals("") ? "" : "▪ " + DataStore.get().getProductStore().getProductById(item.mProductID).getSellPoints()[2]);
                        }
                        add_product.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        ((RelativeLayout) inner.findViewById(R.id.product_hole)).addView(add_product);

                        cell_adapter cAdapter = new cell_adapter();

                        // Each related product becomes an obj_item tied to this row's area, so
                        // toggling it in the scroller records it against the right project, image
                        // and area.
                        if(DataStore.get().getProductStore().getProductById(item.mProductID) != null) {
                            for (obj_product product : DataStore.get().getProductStore().getProductById(item.mProductID).getRelatedProducts()) {
                                obj_item oi = new obj_item();
                                oi.mProduct = product;
                                oi.mProjectName = mProject.mProjectName;
                                oi.mImageName = mImage.mTitle;
                                oi.mImageId = mImage.mId;
                                oi.mArea = s;
                                cAdapter.mObjects.add(oi);
                            }
                            ((custom_view_horizontal_listview) inner.findViewById(R.id.scroller)).setAdapter(cAdapter);
                        }
                    }
                    break;
                case "img_2":
                    inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_project_area_detail_with_slider, null);
                    break;
                // The header row shows main_bitmap and the title from mImage; its payload string
                // is never read.
                case "header":
                    inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_single_image_detail_cell, null);

                    ((custom_view_standard_loader_imageview) inner.findViewById(R.id.main_image)).setImageBitmap(main_bitmap);
                    ((TextView) inner.findViewById(R.id.img_name)).setText(mImage.mTitle);

                    inner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;
                // Spacer rows are fixed 16dp gaps.
                case "spc":

                    inner = new Space(getActivity());
                    ((Space) inner).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 16)));
                    break;
                case "addwo":
                    // Binding this row sets mEndUserAdding every time the row is shown, not only
                    // when it is clicked.
                    DataStore.get().mEndUserAdding = true;
                    inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_add_wall_cell, null);
                    ((TextView) inner.findViewById(R.id.wall_or_obj_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_add_wall_or_object));
                    // Opens the painting flow for a new wall or object, with the same steps as
                    // editing a user image's mask.
                    inner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                if (!new File(mImage.mUnmoddedPath).exists()) {
                                    toggle(true);
                                    // Logged-in users without the unmodified photo on disk fetch
                                    // the image details before the photo is decoded and processed.
                                    new cms_calls.projectImageGetDetails(((obj_project) Manager.getDataBundle().get("proje")).mProjectId, mImage.mId, mImage, new cms_calls.fetched() {
                                        @Override
                                        public void returned() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mEndUserLoadProject = mProject;
                                                    DataStore.get().mEndUserLoadImage = mImage;
                                                    SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                                        @Override
                                                        public void onImageProcessedForPainting() {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    toggle(false);
                                                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void preImageProcessingForPainting() {

                                                        }
                                                    }, ProcessSettings.getMediumSettings());
                                                }
                                            });
                                        }
                                    }).fetch();
                                } else {
                                    toggle(true);
                                    try {
                                        JSONObject object = new JSONObject(file_utils.readFromFile(mImage.mMaskDataPath)).getJSONObject("mask");
                                        mImage.mask_width = object.getInt("width");
                                        mImage.mask_height = object.getInt("height");
                                        mImage.mask_headers = array_utils.convertJsonToInt(object.getJSONArray("0"));
                                        mImage.mask_lengths = array_utils.convertJsonToInt(object.getJSONArray("1"));
                                    } catch (Exception e) {

                                    }
                                    DataStore.get().mEndUserLoadProject = mProject;
                                    DataStore.get().mEndUserLoadImage = mImage;
                                    SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                        @Override
                                        public void onImageProcessedForPainting() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toggle(false);
                                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                        }

                                        @Override
                                        public void preImageProcessingForPainting() {

                                        }
                                    }, ProcessSettings.getMediumSettings());
                                }
                            } else {
                                // In this branch, a failure to read the mask file is logged before
                                // painting goes ahead.
                                toggle(true);
                                try {
                                    JSONObject object = new JSONObject(file_utils.readFromFile(mImage.mMaskDataPath)).getJSONObject("mask");
                                    mImage.mask_width = object.getInt("width");
                                    mImage.mask_height = object.getInt("height");
                                    mImage.mask_headers = array_utils.convertJsonToInt(object.getJSONArray("0"));
                                    mImage.mask_lengths = array_utils.convertJsonToInt(object.getJSONArray("1"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                DataStore.get().mEndUserLoadProject = mProject;
                                DataStore.get().mEndUserLoadImage = mImage;
                                SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                    @Override
                                    public void onImageProcessedForPainting() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggle(false);
                                                Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void preImageProcessingForPainting() {

                                    }
                                }, ProcessSettings.getMediumSettings());
                            }
                        }
                    });
                    // The row gets a fixed height of 128dp.
                    inner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 128)));
                    break;
                case "send":
                    inner = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_send_button, null);
                    ((TextView) inner.findViewById(R.id.send_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_send));
                    inner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Goes to the shopping list with a keys entry holding one pair: this
                            // project's id and name.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> data = Manager.getDataBundle();
                                    ArrayList<dual_container<String, Object>> msg = new ArrayList<>();
                                    msg.add(new dual_container<String, Object>(mProject.mProjectId, mProject.mProjectName));

                                    data.put("keys", msg);
                                    Manager.setDataBundle(data);
                                    Manager.gotoFragment(new fragment_shopping_list(), R.id.fragment_holder);
                                }
                            });
                        }
                    });
                    inner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;
            }

            return inner;
        }
    }

    @Override
    public Integer getAdditionalButton() {
        // Supplies the share icon for the bar's extra button, whose presses are handled in
        // barButtonShortPressed.
        return R.drawable.spectrum_images_drawable_share_icon;
    }

    @Override
    public void barButtonShortPressed(View v) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sharing is set first, so the pause caused by the share flow keeps the list. The
                // sneaky_block view is made visible and passed to the share engine along with a
                // fresh decode of the full image.
                sharing = true;
                DataStore.get().mNavCenter.showLoader(true);
                selfview.findViewById(R.id.sneaky_block).setVisibility(View.VISIBLE);
                new data_share_engine().generate_image_share(getActivity(), getResources(), BitmapFactory.decodeFile(mImage.mFullPath), mImage, selfview.findViewById(R.id.sneaky_block));
            }
        });
    }

    @Override
    public boolean barButtonLongPressed(View v) {
        return false;
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * Shows or hides the touch-swallowing loading overlay used during the painting preparation and
     * the HS3 download.
     */
    private void toggle(boolean toggle) {
        selfview.findViewById(R.id.loading_layout).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Counts the brands in the group's product group that have at least one product compatible
     * with the colour. A count of zero shows a no-products alert on the UI thread and returns
     * false, so callers skip navigation. Example: three brands where only the second has a
     * compatible product give a count of one, and navigation goes ahead.
     */
    private boolean allow(obj_colour item, String group) {
        ArrayList<dual_container<String, Object>> dat = new ArrayList<>();
        int count = 0;
        dat.add(new dual_container<String, Object>("space", ""));
        for (obj_product_brand brand : ((obj_product_group) DataStore.get().getProductGroupStore().getProductGroups().get(group)).getBrands()) {
            boolean broke = false;
            for (obj_product product : brand.getProducts()) {
                if (item.getCompatibleProducts(group).contains(product)) {
                    broke = true;
                }
            }

            if (broke) {
                count++;
            }
        }

        if (count == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert alertty = UIAlertDialogue.getNewAlert(getActivity());
                    alertty.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_title));
                    alertty.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_msg));
                    alertty.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                    alertty.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void dialogueCancelled() {

                        }

                        @Override
                        public void optionSelected(int index) {

                        }
                    });
                    alertty.setup();
                    alertty.show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Payload for one related-product cell: the product, plus the area, image and project it would
     * be added against.
     */
    private class obj_item {
        public String mProjectName;
        public obj_project.obj_project_img_area mArea;
        public String mImageName;
        public obj_product mProduct;
        public String mImageId;
    }

    /**
     * Crops an area's picture from the full bitmap off the UI thread. It is given the bitmap
     * first, then the area.
     */
    private class generateAreaImage extends AsyncTask<Object, Void, Bitmap> {

        private global_static_vars.view_holder mHolder;
        private int mPosition;

        public generateAreaImage(global_static_vars.view_holder bitmapHolder, int position) {
            mHolder = bitmapHolder;
            mPosition = position;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap map = (Bitmap) params[0];
            obj_project.obj_project_img_area item = (obj_project.obj_project_img_area) params[1];
            // Inspirational areas are shown together with their children. Each area whose
            // parent_id equals this area's a_id, read as an integer, adds its bounds, and these
            // are combined with the area's own rect. a_id must therefore parse as an integer.
            if (mImage.mInspirational) {
                ArrayList<Rect> bounds = new ArrayList<>();

                for (obj_project.obj_project_img_area i : mImage.mAreas) {
                    if (i.parent_id == Integer.parseInt(item.a_id)) {
                        bounds.add(bitmap_utils.getRectFromInt(i.bounds));
                    }
                }
                Rect[] temps = new Rect[bounds.size()];
                bounds.toArray(temps);

                Rect bound = rect_utils.merge_rects(bitmap_utils.getRectFromInt(item.bounds), temps);
                // When the combined rect is empty, this falls back to the area's own bounds, and
                // then to the whole bitmap.
                if (bound.width() > 0 && bound.height() > 0) {
                    return Bitmap.createBitmap(map, bound.left, bound.top, bound.width(), bound.height());
                } else {
                    // bounds is read as x, y, width, height, so [10, 20, 100, 50] crops a 100 by
                    // 50 region whose top-left corner is at (10, 20). createBitmap requires the
                    // region to lie inside the bitmap.
                    if (item.bounds[2] > 0 && item.bounds[3] > 0)
                        return Bitmap.createBitmap(map, item.bounds[0], item.bounds[1], item.bounds[2], item.bounds[3]);
                    else {
                        return map;
                    }
                }
            } else {
                // For user images, any failure, such as bounds outside the bitmap or a null
                // bitmap, gives null instead of a crop.
                try {
                    return Bitmap.createBitmap(map, item.bounds[0], item.bounds[1], item.bounds[2], item.bounds[3]);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is applied only while the holder still reports the position the task was
            // created for. Both setSource and setImageBitmap receive it, even when it is null.
            if (mHolder.mPosition == mPosition) {
                mHolder.mLoaderImage.setSource(bitmap);
                mHolder.mLoaderImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Feeds the horizontal related-products scroller. Each cell toggles its product in the
     * shopping list for the row's area.
     */
    private class cell_adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {

        private LinkedList<obj_item> mObjects = new LinkedList<>();

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            // Each cell view comes from list_utils and is wrapped in the holder type the
            // horizontal list requires.
            View mView = list_utils.getView(getActivity(), 7, null);

            return new viewholder(mView);
        }

        @Override
        public void onViewCreated(View convertview, int position) {
            convertview.setBackgroundColor(Color.TRANSPARENT);
            final obj_item tag = mObjects.get(position);
            final global_static_vars.view_holder holder = new global_static_vars.view_holder();
            holder.mLoaderImage = (custom_view_loader_imageview) convertview.findViewById(R.id.cell_image);
            holder.TAG = tag;
            convertview.setTag(holder);
            convertview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    obj_item second = (obj_item) ((global_static_vars.view_holder) v.getTag()).TAG;
                    // Uses the non-primary lookup for project, product, image and area. If the
                    // item is absent the product is added; if present it is removed. After either
                    // succeeds the cells bind again, so the cart icon flips.
                    data_shopping_list_store.obj_shopping_list_item item = DataStore.get().getShoppingListStore().item_present_and_get(mProject.mProjectId, second.mProduct.getId(), mImage.mId, second.mArea.a_id, false);
                    if (item == null) {
                        DataStore.get().getShoppingListStore().add_item(mProject.mProjectId, second.mProduct.getId(), mImage.mId, second.mArea.a_id, false, new data_shopping_list_store.shopping_list_callback() {
                            @Override
                            public void __sl_item_added() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void __sl_item_removed() {

                            }

                            @Override
                            public void __sl_item_error() {

                            }
                        });
                    } else {
                        DataStore.get().getShoppingListStore().remove_item(item, new data_shopping_list_store.shopping_list_callback() {
                            @Override
                            public void __sl_item_added() {

                            }

                            @Override
                            public void __sl_item_removed() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void __sl_item_error() {

                            }
                        });
                    }
                }
            });
            // The position is stored on the holder before the image request that uses the holder.
            holder.mPosition = position;
            // The promo image request answers through mRef, so the fragment's bitmapReceived sets
            // the image on this holder.
            new cms_calls.getListProductImage(getResources(), 0, holder, mRef, mObjects.get(position).mProduct.getPromoImage(), true);
            ((TextView) convertview.findViewById(R.id.product_cell_header)).setText(mObjects.get(position).mProduct.getTitle());
            // The cart icon shows remove when the product is already listed for this area, and add
            // otherwise.
            if (DataStore.get().getShoppingListStore().item_present(mProject.mProjectId, tag.mProduct.getId(), mImage.mId, tag.mArea.a_id, false)) {
                ((ImageView) convertview.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_new_icon_remove_shopping_cart);
            } else {
                ((ImageView) convertview.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_new_icon_add_shopping_cart);
            }
            ((TextView) convertview.findViewById(R.id.product_cell_sellpoint1)).setText(mObjects.get(position).mProduct.getSellPoints()[0].equals("") ? "" : "▪ " + mObjects.get(position).mProduct.getSellPoints()[0]);
            ((TextView) convertview.findViewById(R.id.product_cell_sellpoint2)).setText(mObjects.get(position).mProduct.getSellPoints()[1].equals("") ? "" : "▪ " + mObjects.get(position).mProduct.getSellPoints()[1]);
            ((TextView) convertview.findViewById(R.id.product_cell_sellpoint3)).setText(mObjects.get(position).mProduct.getSellPoints()[2].equals("") ? "" : "▪ " + mObjects.get(position).mProduct.getSellPoints()[2]);
            // Cells fill their slot, and toplayer gets 8dp of padding at the start and end.
            convertview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ((RelativeLayout) convertview.findViewById(R.id.toplayer)).setPaddingRelative(view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8), 0);
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {

            public viewholder(View inner) {
                super(inner);
                // Keeps the cell view in mView after the base constructor runs.
                mView = inner;
            }
        }
    }
}
