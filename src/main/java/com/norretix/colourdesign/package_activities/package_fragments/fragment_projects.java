/*
 * Shows the user's projects as a ListView in which each row holds a horizontal strip of image
 * thumbnails, and sends taps to shopping list, dealer, details, painting and add-image screens
 * through fragment_master. Rows come from DataStore's project store, which is filled from an
 * online cache file on a background thread or from local JSON; the store answers through
 * constructionComplete or project_event_completed, and both rebuild the adapter through init.
 * Rename, copy, share and delete branch on the login state: online calls answer later through
 * mCallRef, and offline calls edit local data and refresh the list at once.
 * setSaveImageIntoExistingProject turns on an adding mode in which the row actions become a save
 * button.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_cache.aggressive_cache;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_projects_image;
import com.norretix.colourdesign.package_custom_views.custom_view_standard_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own bar-button listener, data-construction callback, project-event callback
 * and bitmap callback, so the store, the network loaders and the nav bar all call back into this
 * one instance.
 */
public class fragment_projects extends extended_fragment implements bar_button_listener,data_constructed_callback, data_online_project_handler.project_callbacks, bitmap_list_callback {
    /**
     * Root view kept from setupFragment in onCreateView; toggle, init, onViewCreated and softReset
     * find child views through it, so none of them can run before onCreateView.
     */
    private View selfView;
    /**
     * Set by attachMaster; every navigation and every data-bundle hand-off in this fragment goes
     * through it.
     */
    private fragment_master mManager;

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * False while browsing; setSaveImageIntoExistingProject sets it true, after which rows show a
     * save button in place of the cart, product, image and more actions, image taps are not wired,
     * and the back button is shown.
     */
    private boolean mAdding = false;

    @Override
    public void barButtonShortPressed(View buttonView) {
        // The bar's cart button opens the general shopping list with force_back set and no
        // project, unlike the per-row cart, which sets mProject.
        fragment_shopping_list a = new fragment_shopping_list();
        a.force_back = true;
        mManager.gotoFragment(a, R.id.fragment_holder);
    }

    @Override
    public boolean barButtonLongPressed(View buttonView) {
        return false;
    }

    @Override
    public Integer getAdditionalButton() {
        return R.drawable.images_new_icon_shopping_cart;
    }

    @Override
    public boolean showBackButton() {
        // The back button is tied to adding mode, so it appears only while an image is being saved
        // into an existing project.
        return mAdding;
    }

    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_screen_title);
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        // setupFragment inflates the layout; its root is kept in selfView for every later lookup.
        selfView = setupFragment(R.layout.fragment_layout_my_projects, i);
        // Runs the shared orientation setup for the hosting activity before the button label is
        // set.
        view_utils.orientationSetup(getActivity());
        ((Button)selfView.findViewById(R.id.fragment_project_add_new)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_buttons_add_new_project));
        return getView();
    }

    /**
     * Main list adapter over its own copy of the project store; store changes show only after
     * update() and notifyDataSetChanged(), and init replaces the whole adapter on each rebuild.
     */
    private class adapter extends BaseAdapter {

        /**
         * Snapshot of projects, one row per entry, in sorted order; row positions index straight
         * into this list.
         */
        public ArrayList<obj_project> mData;
        public adapter() {
            mData = new ArrayList<>();
            mData.clear();
            // The HashSet drops entries that are equal under obj_project's equals and hashCode, so
            // a project held twice in the store gets one row.
            HashSet<obj_project> fill = new HashSet<>();
            // Holds the store list's monitor while copying, so any other code that synchronizes on
            // the same list cannot change it during the iteration.
            synchronized (DataStore.get().mProjectStore.mProjects)
            {
                for (obj_project obj : DataStore.get().mProjectStore.mProjects) { fill.add(obj); }

                for (obj_project obj : fill) {
                    mData.add(obj);
                }
            }
            // Rows follow obj_project's own comparison order; the HashSet copy gives no useful
            // order, so this sort is what keeps rows in a stable sequence between rebuilds.
            Collections.sort(mData);
            // Each project's image list is sorted in place, so the lists held by the store's
            // objects are reordered too, and thumbnail positions and the details screen's scroll
            // index match this order.
            for (obj_project obj2 : mData) {
                Collections.sort(obj2.mImages);
            }
        }

        /**
         * Rebuilds mData the same way the constructor does; callers follow it with
         * notifyDataSetChanged on the UI thread so the ListView redraws with the new snapshot.
         */
        public void update()
        {
            mData.clear();
            HashSet<obj_project> fill = new HashSet<>();
            synchronized (DataStore.get().mProjectStore.mProjects)
            {
                for (obj_project obj : DataStore.get().mProjectStore.mProjects) { fill.add(obj); }

                for (obj_project obj : fill) {
                    mData.add(obj);
                }
            }
            Collections.sort(mData);
            for (obj_project obj2 : mData) {
                Collections.sort(obj2.mImages);
            }
        }

        @Override
        public int getCount() {
            // One row more than there are projects: with three projects the count is 4, positions
            // 0 to 2 are projects and position 3 is the spacer.
            return mData.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound straight from mData by position, so getItem and getItemId carry no
            // data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Tag set on each inflated cell so a recycled cell skips inflation; only the name view is
         * cached, and every other child is looked up on each bind.
         */
        private class holder
        {
            public TextView mCellName;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Trailing spacer row after the last project
            if (position == mData.size()) {
                // A new 16dp Space is returned each time with no tag, so if it is later offered
                // back as convertView the tag check fails and a real cell is inflated.
                Space a = new Space(fragment_projects.this.getActivity());
                a.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 16)));
                return a;
            }

            holder hold;

            // Reuse needs both a view and a holder tag; Space spacers fail this test and are never
            // rebound as project cells.
            if (convertView != null && convertView.getTag() != null) {
                hold = (holder) (convertView.getTag());
            }
            else
            {
                convertView = LayoutInflater.from(fragment_projects.this.getActivity()).inflate(R.layout.inflate_my_projects_cell_revamp, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                hold = new holder();
                hold.mCellName = convertView.findViewById(R.id.my_project_cell_name);
                convertView.setTag(hold);
            }

            {
                // The chevron is hidden on every bind and shown again below only when the
                // thumbnails overflow, so a recycled cell does not keep one from its last project.
                convertView.findViewById(R.id.chevron).setVisibility(View.INVISIBLE);
                // Position goes on the button as its tag instead of being captured, so the click
                // reads whichever project the cell shows when it is tapped.
                convertView.findViewById(R.id.shop_cart).setTag(position);

                // Number of shopping-list products stored under this project's id, shown as a
                // badge.
                int shopCount = DataStore.get().getShoppingListStore().get_project_product_count(mData.get(position).mProjectId);

                // The badge is hidden in adding mode even when products exist, and hidden whenever
                // the count is zero.
                if (shopCount > 0 && !mAdding) {
                    convertView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
                    // Counts above 99 show an ellipsis: 150 shows ..., 42 shows 42.
                    if (shopCount > 99) {
                        ((TextView) convertView.findViewById(R.id.badge)).setText("...");
                    } else {
                        ((TextView) convertView.findViewById(R.id.badge)).setText("" + shopCount);
                    }
                }
                else {
                    convertView.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
                }

                // The row cart opens the shopping list for this project only outside adding mode;
                // in adding mode the cart is set to GONE below.
                if (mAdding == false) {
                    convertView.findViewById(R.id.shop_cart).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment_shopping_list a = new fragment_shopping_list();
                            a.mProject = mData.get((int) (v.getTag()));
                            mManager.gotoFragment(a, R.id.fragment_holder);
                        }
                    });
                }

                // Adding mode swaps the row's actions for one save button that files the pending
                // image into this project.
                if (mAdding) {
                    convertView.findViewById(R.id.save_as_new_image).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.save_as_new_image)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_save));
                    // Tagged with the position for the same reason as the cart: the listener reads
                    // the project at click time.
                    convertView.findViewById(R.id.save_as_new_image).setTag(position);
                    convertView.findViewById(R.id.shop_cart).setVisibility(View.GONE);
                    convertView.findViewById(R.id.save_as_new_image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Hands the chosen project and the pending mSaveImage to the saving
                            // screen in mode 1.
                            fragment_saving_colourised_image fr = new fragment_saving_colourised_image();
                            fr.setProject((mData.get((int) (v.getTag()))));
                            fr.setImage(mSaveImage);
                            fr.setMode(1);
                            mManager.gotoFragment(fr, R.id.fragment_holder);
                        }
                    });
                } else {

                    // The add-product action and its label are hidden when getAllAreaCount reports
                    // zero areas for the project.
                    if (DataStore.get().getProjectStore().getAllAreaCount(mData.get(position)) == 0) {
                        convertView.findViewById(R.id.add_new_product).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.product_txt).setVisibility(View.INVISIBLE);
                    } else {
                        convertView.findViewById(R.id.add_new_product).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.product_txt).setVisibility(View.VISIBLE);
                    }
                    // Every action's visibility is set here, so a cell recycled out of adding mode
                    // does not keep the save button.
                    convertView.findViewById(R.id.save_as_new_image).setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.project_more).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.add_new_image).setVisibility(View.VISIBLE);
                    ((TextView) (convertView.findViewById(R.id.image_txt))).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_add_image));
                    ((TextView) (convertView.findViewById(R.id.product_txt))).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_add_product));
                    convertView.findViewById(R.id.more_txt).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.image_txt).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.shop_cart).setVisibility(View.VISIBLE);
                    // The image action reads its project from this tag when tapped.
                    convertView.findViewById(R.id.add_new_image).setTag(position);

                    convertView.findViewById(R.id.add_new_image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Puts the project name, id and object plus mSaveImage into the
                            // master's existing data bundle, so fragment_add_image_to_project can
                            // read them after navigation.
                            HashMap<String, Object> data = mManager.getDataBundle();
                            data.put("project_name", mData.get((int) (v.getTag())).mProjectName);
                            data.put("project_id", mData.get((int) (v.getTag())).mProjectId);
                            data.put("project_temp", mData.get((int) (v.getTag())));
                            data.put("proje", mSaveImage);
                            mManager.setDataBundle(data);

                            final fragment_add_image_to_project add_new_image = new fragment_add_image_to_project();
                            add_new_image.setProject(mData.get((int) (v.getTag())));
                            // Navigation is skipped when the entry at the tagged position is null.
                            if (mData.get((int) (v.getTag())) == null) {
                                return;
                            }
                            mManager.gotoFragment(add_new_image);
                        }
                    });

                    convertView.findViewById(R.id.add_new_product).setTag(position);
                    convertView.findViewById(R.id.add_new_product).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Kept in a fragment field because the sheet's listener runs later and
                            // must know which project was picked.
                            mProjectSelected = (int) (v.getTag());

                            final UIAlertDialogue.BottomScrollSheet four = UIAlertDialogue.getNewScroll(getActivity());
                            ArrayList<String> ar = new ArrayList<>();
                            // The sheet lists the project's image titles in mImages order, so the
                            // picked index also serves as the image index the details screen
                            // scrolls to.
                            for (obj_project.obj_project_img a : mData.get(mProjectSelected).mImages) {
                                ar.add(a.mTitle);
                            }
                            four.getListView().setAdapter(new UIAlertDialogue.BottomSheetScrollAdapter(ar));
                            four.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_add_products));
                            four.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                @Override
                                public void optionSelected(int which) {
                                    fragment_project_details det = new fragment_project_details();
                                    // The details screen opens scrolled to the image picked in the
                                    // sheet.
                                    det.mAutoScoll = which;
                                    det.mProjectStatic = mData.get(mProjectSelected);
                                    mManager.gotoFragment(det, R.id.fragment_holder);
                                }

                                @Override
                                public void dialogueCancelled() {

                                }
                            });
                            four.setup();
                            four.show();
                        }
                    });

                    convertView.findViewById(R.id.project_more).setTag(position);
                    ((TextView) (convertView.findViewById(R.id.more_txt))).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_more));
                    convertView.findViewById(R.id.project_more).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.project_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Kept in a fragment field; every option handler below reads the
                            // project through mProjectSelected.
                            mProjectSelected = (int) (v.getTag());
                            UIAlertDialogue.BottomSheet three = UIAlertDialogue.getNewBottomsheet(getActivity());
                            // Transparent window background and bottom gravity make the options
                            // sit at the bottom of the screen.
                            three.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            three.getWindow().setGravity(android.view.Gravity.BOTTOM);
                            // strings holds the four project actions in order, assign dealer,
                            // rename, copy and delete, which is why which is tested against 0 to
                            // 3.
                            three.addOptions(strings);
                            three.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                @Override
                                public void optionSelected(int which) {

                                    if (which == 0)
                                    {
                                        // Opens the dealer screen with forcedLock set and the
                                        // selected project attached, posted to the UI thread.
                                        fragment_projects.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {


                                                fragment_dealer e = new fragment_dealer();
                                                e.forcedLock = true;
                                                e.mProject = mData.get(mProjectSelected);
                                                mManager.gotoFragment(e,R.id.fragment_holder);
                                            }
                                        });
                                    }
                                    else if (which == 1) {
                                        // Rename dialog, prefilled with the current name, with
                                        // Cancel at index 0 and Done at index 1.
                                        final UIAlertDialogue.AlertInput add = UIAlertDialogue.getNewInput(getActivity());
                                        add.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_rename));
                                        add.setMessage("");
                                        add.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_done));
                                        add.setPreFill(mData.get(mProjectSelected).mProjectName);
                                        add.setListener(new UIAlertDialogue.UIAlertInputListener() {
                                            @Override
                                            public void optionSelected(int which, String input) {
                                                if (which == 1) {

                                                    // An unchanged name sends nothing.
                                                    if (!mData.get(mProjectSelected).mProjectName.equals(input)) {
                                                        try {

                                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                                // The online rename reports back through mCallRef,
                                                                // and project_event_completed decides how the list
                                                                // refreshes; no loader is shown for this call.
                                                                data_online_project_handler.rename_project(input, mData.get(mProjectSelected), mCallRef);

                                                            }
                                                            else
                                                            {
                                                                // Offline rename writes the local JSON, reloads the
                                                                // store from it, then rebuilds the adapter snapshot
                                                                // so the new name shows at once.
                                                                data_offline_project_handler_json.rename_project(mData.get(mProjectSelected).mProjectId, input);
                                                                DataStore.get().getProjectStore().loadProjects();
                                                                mMainAdapter.update();
                                                                mMainAdapter.notifyDataSetChanged();
                                                            }

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void dialogueCancelled() {
                                            }
                                        });
                                        add.setup();
                                        add.show();
                                        // Focus first, then showSoftInput, so the keyboard opens
                                        // on the prefilled box without a tap; the box is found
                                        // through the dialog's window.
                                        add.getEditText().requestFocus();
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(add.getWindow().findViewById(R.id.alert_input_box), InputMethodManager.SHOW_IMPLICIT);
                                    } else if (which == 2) {
                                        if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                            // The copy's name puts the localised copy word after
                                            // the name in left-to-right languages and before it in
                                            // right-to-left ones; for a project named Kitchen with
                                            // the word Copy that gives Kitchen Copy or Copy
                                            // Kitchen.
                                            data_online_project_handler.copy_project(!DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? mData.get(mProjectSelected).mProjectName + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy) :
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy) + " " + mData.get(mProjectSelected).mProjectName,  mData.get(mProjectSelected), mCallRef);
                                            toggleLoading(true);
                                        }
                                        else
                                        {
                                            ///Offline copy required
                                            toggleLoading(true);
                                            // Duplicating and reloading the store run off the UI
                                            // thread; the loader hide and the adapter refresh are
                                            // posted back to the main looper because views may
                                            // only be touched there.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // A failed duplicate is only logged; the store still
                                                        // reloads and the loader is hidden.
                                                        data_offline_project_handler_json.duplicate_project(mData.get(mProjectSelected).mProjectId);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    DataStore.get().getProjectStore().loadProjects();
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            toggleLoading(false);
                                                            mMainAdapter.update();
                                                            mMainAdapter.notifyDataSetChanged();
                                                        }
                                                    });

                                                }
                                            }).start();
                                        }
                                    }
                                    else if (which == 3)
                                    {
                                        // Delete confirmation, rebuilt with the Material light
                                        // alert theme on API 21 and later.
                                        UIAlertDialogue.Alert four = new UIAlertDialogue.Alert(getActivity());

                                        if (Build.VERSION.SDK_INT >= 21)
                                            four = new UIAlertDialogue.Alert(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

                                        four.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_project_title));
                                        four.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_project_msg));
                                        // The options are No then Yes, so index 1 means the delete
                                        // was confirmed.
                                        four.addOptions(
                                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no),
                                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes)
                                        );
                                        four.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                            @Override
                                            public void optionSelected(int which) {
                                                if (which == 1) {

                                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                        // The online delete shows the loader while the
                                                        // request answers through mCallRef.
                                                        data_online_project_handler.delete_project(mData.get(mProjectSelected), mCallRef);
                                                        toggleLoading(true);
                                                    }
                                                    else
                                                    {
                                                        try {
                                                            data_offline_project_handler_json.delete_project(mData.get(mProjectSelected).mProjectId);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Offline delete removes the project from local
                                                        // JSON, reloads the store and refreshes the list; a
                                                        // failed delete is only logged.
                                                        DataStore.get().getProjectStore().loadProjects();
                                                        mMainAdapter.update();
                                                        mMainAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void dialogueCancelled() {

                                            }
                                        });
                                        four.setup();
                                        four.show();
                                    }
                                }

                                @Override
                                public void dialogueCancelled() {

                                }
                            });
                            three.setup();
                            three.show();
                        }
                    });
                }

                // A new thumbnail adapter is made on every bind and set on the row's RecyclerView,
                // so thumbnails never carry state over from a recycled cell's last project.
                cell_adapter a = new cell_adapter();
                if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
                    // Cell width is the card size less 24dp: 192 minus 24 gives 168dp on tablets,
                    // and 160 minus 24 gives 136dp on phones, each converted to pixels.
                    a.width = view_utils.dpToPx(getActivity(), 192) - view_utils.dpToPx(getActivity(), 24);
                } else {
                    a.width = view_utils.dpToPx(getActivity(), 160) - view_utils.dpToPx(getActivity(), 24);
                }
                a.mObjects = mData.get(position).mImages;

                // The chevron shows when the cells would be wider than the padded screen less
                // 16dp; at 2x density a phone cell is 272px, so three images need 816px, above the
                // 688px limit of a 720px-wide screen, and the chevron appears.
                if (a.width * mData.get(position).mImages.size() > (max_width - view_utils.dpToPx(fragment_projects.this.getActivity(), 16))) {

                    convertView.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
                    // The chevron keeps a reference to the row's RecyclerView in its tag.
                    convertView.findViewById(R.id.chevron).setTag(convertView.findViewById(R.id.horizontal_listview));
                    ((ImageView) convertView.findViewById(R.id.chevron)).setImageResource(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? R.drawable.images_chevron_left : R.drawable.images_chevron_right);
                    a.extend = false;
                }

                // Parent project, used for ids in fetches and by the tap and menu actions of each
                // thumbnail.
                a.mParent = mData.get(position);
                {
                    RecyclerView ref = convertView.findViewById(R.id.horizontal_listview);
                    ref.setAdapter(a);
                }
                hold.mCellName.setText(mData.get(position).mProjectName);
            }

            return convertView;
        }

        /**
         * Thumbnail strip for one project; mObjects is that project's own image list and width is
         * the pixel width set on each cell.
         */
        private class cell_adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {

            private ArrayList<obj_project.obj_project_img> mObjects;
            private obj_project mParent;
            private int width;

            private boolean mDelete = false;
            /**
             * When true, getCount adds one blank cell at the end, which onViewCreated sizes like a
             * thumbnail and leaves invisible.
             */
            private boolean extend = false;

            public cell_adapter() {
                super();
                mObjects = new ArrayList<>();
            }

            @Override
            public int getCount() {
                // Thumbnail count plus the optional blank cell: three images give 3, or 4 with
                // extend.
                return mObjects.size() + (extend ? 1 : 0);
            }

            @Override
            public custom_view_horizontal_listview.horizontal_listview_holder getView() {
                // Each holder wraps a new custom_view_projects_image; binding happens in
                // onViewCreated.
                custom_view_projects_image image = new custom_view_projects_image(fragment_projects.this.getActivity());
                viewholder holder = new viewholder(image);

                return holder;
            }

            @Override
            public void onViewCreated(View convertview, final int position) {

                // The trailing blank cell keeps the cell width but hides its image, more button
                // and title.
                if (extend && position == mObjects.size()) {

                    convertview.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));

                    ((custom_view_projects_image) convertview).getImageView().setVisibility(View.INVISIBLE);
                    ((custom_view_projects_image) convertview).getMore().setVisibility(View.INVISIBLE);
                    ((custom_view_projects_image) convertview).getTextView().setVisibility(View.INVISIBLE);
                } else {
                    ((custom_view_projects_image) (convertview)).getImageView().setVisibility(View.VISIBLE);
                    ((custom_view_projects_image) (convertview)).getMore().setVisibility(View.VISIBLE);
                    ((custom_view_projects_image) (convertview)).getTextView().setVisibility(View.VISIBLE);

                    global_static_vars.view_holder view_holder;

                    // An existing view_holder tag is reused; any other tag type, or none, gets a
                    // new holder bound to this cell's image view, so the network load always has a
                    // holder to deliver into.
                    if (convertview.getTag() != null) {
                        if (convertview.getTag() instanceof global_static_vars.view_holder) {
                            view_holder = (global_static_vars.view_holder) convertview.getTag();
                        } else {
                            view_holder = new global_static_vars.view_holder();
                            view_holder.mLoaderImage = ((custom_view_projects_image) convertview).getImageView();
                            view_holder.projImage = null;
                            convertview.setTag(view_holder);
                        }
                    } else {
                        view_holder = new global_static_vars.view_holder();
                        view_holder.mLoaderImage = ((custom_view_projects_image) convertview).getImageView();
                        view_holder.projImage = null;
                        convertview.setTag(view_holder);
                    }

                    // Records in the holder, which goes with the network fetch below, the position
                    // this cell now shows.
                    view_holder.mPosition = position;

                    ((custom_view_projects_image) (convertview)).getImageView().clearImage();

                    ((custom_view_projects_image) (convertview)).getImageView().setTag(position);
                    // The image view's position tag set just above is what getImageFromDisk
                    // compares before it draws.
                    view_holder.projImage = mObjects.get(position);
                    ((custom_view_projects_image) (convertview)).getTextView().setText(view_holder.projImage.mTitle);

                    // Source order: the cached thumbnail file if it exists, else a server
                    // thumbnail fetch when logged in, else the full image decoded from disk at
                    // half size.
                    if (new File(mObjects.get(position).mThumbPath).exists())
                        new getImageFromDisk().execute(((custom_view_projects_image) (convertview)).getImageView(), position, mObjects.get(position).mThumbPath);
                    else if (DataStore.get().getUserSession().isUserLoggedIn()) {
                        // The command string has two %s slots, filled by setProjectImageCommands
                        // with project and image ids; the bitmap arrives at bitmapReceived through
                        // mBmapCallback, and the full and thumb paths travel with the request.
                        new PostFetch(new image_fetch().Builder()
                                .setType("cmd=projectImageGetThumb&projectID=%s&imageID=%s&b64=1")
                                .addHolder(view_holder)
                                .setProjectImageCommands(mParent.mProjectId, mObjects.get(position).mId)
                                .setCallback(mBmapCallback)
                                .setFilepath(mObjects.get(position).mFullPath)
                                .setThumbpath(mObjects.get(position).mThumbPath)
                                .setPosition(position)
                                .create());
                    } else
                        new getImageFromDisk().execute(((custom_view_projects_image) (convertview)).getImageView(), position, mObjects.get(position).mFullPath);


                    // Width comes from the row's tablet or phone value; height fills the strip.
                    convertview.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));

                    // mShowDelete follows mDelete on each bind so a reused view does not keep the
                    // old state.
                    if (mDelete) {
                        ((custom_view_projects_image) (convertview)).mShowDelete = true;
                    } else
                        ((custom_view_projects_image) (convertview)).mShowDelete = false;

                    // Built on each bind from the language store, in the order rename, copy, share
                    // and delete that the sheet listener's tests against 0 to 3 rely on.
                    final String strings[] = {

                            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_rename),
                            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_copy),
                            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_share),
                            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_delete)
                    };

                    ((custom_view_projects_image) (convertview)).getMore().setTag(position);
                    ((custom_view_projects_image) (convertview)).getImageView().setTag(position);

                    // Image tap and more actions are wired only outside adding mode; in adding
                    // mode the more icon is also hidden at the end of this method.
                    if (mAdding == false) {
                        ((custom_view_projects_image) (convertview)).getImageView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Kept in a fragment field because the fetch and processing
                                // callbacks read it after this method has returned.
                                mSelectedImage = mObjects.get((int) (v.getTag()));

                                // Images with no areas go straight to painting; images with areas
                                // open project details scrolled to that image.
                                if (mObjects.get((int) (v.getTag())).mAreas.isEmpty()) {

                                    // The intercept overlay and spinner go up and block touches
                                    // while the image is prepared; onPause hides them.
                                    toggle(true);

                                    // dontReturn makes onResume clear its flags and reload the
                                    // list when the user comes back from painting.
                                    DataStore.get().mEndUserAdding = true;
                                    DataStore.get().dontReturn = true;

                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {

                                        // For a logged-in user whose unmodded file is missing,
                                        // projectImageGetDetails is fetched first, and painting
                                        // starts only in its returned callback.
                                        if (!new File(mSelectedImage.mUnmoddedPath).exists()) {

                                            new cms_calls.projectImageGetDetails(mParent.mProjectId, mSelectedImage.mId, mSelectedImage, new cms_calls.fetched() {
                                                @Override
                                                public void returned() {

                                                    // The fetch callback is moved to the UI thread
                                                    // before DataStore is set and processing starts.
                                                    fragment_projects.this.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            DataStore.get().mEndUserLoadProject = mParent;
                                                            DataStore.get().mEndUserLoadImage = mSelectedImage;
                                                            // Sets the project and image DataStore hands to
                                                            // painting, then decodes the unmodded image and
                                                            // processes it at medium settings; PaintActivity
                                                            // starts only once processing reports done.
                                                            SingletonModel.processPictureForPainting(
                                                                getActivity(),
                                                                BitmapFactory.decodeFile(mSelectedImage.mUnmoddedPath),
                                                                new ImageProcessedForPaintingListener() {
                                                                    @Override
                                                                    public void preImageProcessingForPainting() {

                                                                    }

                                                                    @Override
                                                                    public void onImageProcessedForPainting() {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                // stillInApp is set on the nav centre just before
                                                                                // PaintActivity starts.
                                                                                DataStore.get().mNavCenter.stillInApp = true;
                                                                                final Intent i = new Intent(getActivity(), PaintActivity.class);

                                                                                startActivity(i);
                                                                            }
                                                                        });
                                                                    }
                                                                },
                                                                ProcessSettings.getMediumSettings()
                                                            );

                                                        }
                                                    });
                                                }
                                            }).fetch();
                                        } else {

                                            // Spinner shown again; this branch runs when the
                                            // unmodded file is already on disk.
                                            toggle(true);

                                            try {

                                                // The mask file is JSON with a mask object holding
                                                // width, height and two int arrays under keys 0 and
                                                // 1, which become mask_headers and mask_lengths; any
                                                // failure is ignored and painting starts with the
                                                // mask fields the image already had.
                                                JSONObject holder = new JSONObject(file_utils.readFromFile(mSelectedImage.mMaskDataPath)).getJSONObject("mask");

                                                mSelectedImage.mask_width = holder.getInt("width");
                                                mSelectedImage.mask_height = holder.getInt("height");
                                                mSelectedImage.mask_headers = array_utils.convertJsonToInt(holder.getJSONArray("0"));
                                                mSelectedImage.mask_lengths = array_utils.convertJsonToInt(holder.getJSONArray("1"));
                                            } catch (Exception e) {

                                            }
                                            DataStore.get().mEndUserLoadProject = mParent;
                                            DataStore.get().mEndUserLoadImage = mSelectedImage;
                                            SingletonModel.processPictureForPainting(
                                                getActivity(),
                                                BitmapFactory.decodeFile(mSelectedImage.mUnmoddedPath),
                                                new ImageProcessedForPaintingListener() {
                                                    @Override
                                                    public void preImageProcessingForPainting() {

                                                    }

                                                    @Override
                                                    public void onImageProcessedForPainting() {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                final Intent i = new Intent(getActivity(), PaintActivity.class);

                                                                startActivity(i);
                                                            }
                                                        });
                                                    }
                                                },
                                                ProcessSettings.getMediumSettings()
                                            );
                                        }
                                    } else {

                                        // Offline path reads no mask and calls toggle(false)
                                        // before PaintActivity starts, while the logged-in paths
                                        // leave the spinner up until onPause.
                                        toggle(true);
                                        DataStore.get().mEndUserLoadProject = mParent;
                                        DataStore.get().mEndUserLoadImage = mSelectedImage;
                                        SingletonModel.processPictureForPainting(
                                            getActivity(),
                                            BitmapFactory.decodeFile(mSelectedImage.mUnmoddedPath),
                                            new ImageProcessedForPaintingListener() {
                                                @Override
                                                public void preImageProcessingForPainting() {

                                                }

                                                @Override
                                                public void onImageProcessedForPainting() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            toggle(false);
                                                            final Intent i = new Intent(getActivity(), PaintActivity.class);

                                                            startActivity(i);
                                                        }
                                                    });
                                                }
                                            },
                                            ProcessSettings.getMediumSettings()
                                        );
                                    }
                                } else {

                                    // The details branch replaces the master's data bundle with a
                                    // new map instead of adding to the existing one, as the
                                    // add-image action does.
                                    HashMap<String, Object> data = new HashMap<>();
                                    data.put("image", mObjects.get((int) (v.getTag())));
                                    data.put("project_name", mParent.mProjectName);
                                    data.put("project_id", mParent.mProjectId);
                                    data.put("proje", mParent);
                                    mManager.setDataBundle(data);

                                    fragment_project_details det = new fragment_project_details();
                                    det.mProjectStatic = mParent;
                                    // Scrolls the details screen to the tapped image's index in
                                    // mObjects.
                                    det.mAutoScoll = (int) (v.getTag());
                                    mManager.gotoFragment(det, R.id.fragment_holder);
                                }
                            }
                        });

                        ((custom_view_projects_image) (convertview)).getMore().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Kept in a fragment field for the option handlers, which run
                                // after the sheet closes.
                                mImageSelected = (int) (v.getTag());
                                UIAlertDialogue.BottomSheet three = new UIAlertDialogue.BottomSheet(getActivity());
                                // The bottom sheet uses the Material light alert theme on API 21
                                // and later.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    three = new UIAlertDialogue.BottomSheet(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                                }
                                three.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                three.getWindow().setGravity(android.view.Gravity.BOTTOM);

                                three.addOptions(strings);
                                three.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                    @Override
                                    public void optionSelected(int which) {
                                        if (which == 0) {
                                            // Rename

                                            final UIAlertDialogue.AlertInput add = UIAlertDialogue.getNewInput(getActivity());
                                            add.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_rename));
                                            add.setMessage("");
                                            add.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_done));
                                            add.setPreFill(mObjects.get(mImageSelected).mTitle);
                                            add.setListener(new UIAlertDialogue.UIAlertInputListener() {
                                                @Override
                                                public void optionSelected(int which, String input) {
                                                    if (which == 1) {
                                                        // A title equal to the current one sends nothing.
                                                        if (!mObjects.get(mImageSelected).mTitle.equals(input)) {

                                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                                // The online rename shows the loader and answers
                                                                // through mCallRef.
                                                                data_online_project_handler.rename_image(input, mParent, mObjects.get(mImageSelected), mCallRef);
                                                                toggleLoading(true);
                                                            }
                                                            else
                                                            {
                                                                try {
                                                                    // Offline rename edits local JSON, then reloads the
                                                                    // store and refreshes the list; a failure is only
                                                                    // logged.
                                                                    data_offline_project_handler_json.rename_image(mParent.mProjectId, mObjects.get(mImageSelected).mId, input);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                DataStore.get().getProjectStore().loadProjects();
                                                                mMainAdapter.update();
                                                                mMainAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void dialogueCancelled() {

                                                }
                                            });
                                            add.setup();
                                            add.show();
                                        } else if (which == 1) {
                                            // Copy
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                // The online copy shows the loader while the request
                                                // answers through mCallRef.
                                                data_online_project_handler.copy_image(mParent, mObjects.get(mImageSelected), mCallRef);
                                                toggleLoading(true);
                                            }
                                            else
                                            {
                                                ///offline copy required

                                                fragment_projects.this.toggleLoading(true);
                                                // The offline image copy runs on a new thread; its
                                                // it_done callback moves to the UI thread to hide
                                                // the loader, reload the store and refresh the list.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                                data_offline_project_handler_json.duplicate_image(mParent.mProjectId,  mObjects.get(mImageSelected).mId,
                                                                new it_done() {
                                                                    @Override
                                                                    public void it_done() {
                                                                        fragment_projects.this.getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                toggleLoading(false);
                                                                                DataStore.get().getProjectStore().loadProjects();
                                                                                mMainAdapter.update();
                                                                                mMainAdapter.notifyDataSetChanged();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }
                                        } else if (which == 2)
                                        {
                                            // Share shows the loader on the UI thread, then builds
                                            // the share image on a new thread so the UI stays
                                            // responsive.
                                            fragment_projects.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    DataStore.get().mNavCenter.showLoader(true);
                                                    new Thread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // The share engine returns the path of the generated
                                                                // file through shared, which then returns to the UI
                                                                // thread to send it.
                                                                data_redesign_share_engine.generate_image_share_pre_post(getActivity(), mParent, mObjects.get(mImageSelected), new data_redesign_share_engine.share_callback() {
                                                                    @Override
                                                                    public void shared(final String file) {

                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {

                                                                                DataStore.get().mNavCenter.showLoader(false);
                                                                                Intent share = new Intent(Intent.ACTION_SEND);
                                                                                share.setType("image/jpeg");

                                                                                // From API 24 the file is passed through
                                                                                // FileProvider with an authority made from the
                                                                                // package name plus a fixed suffix, which must match
                                                                                // a provider declared for the app; older versions
                                                                                // pass a plain file URI.
                                                                                if (Build.VERSION.SDK_INT > 23)
                                                                                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName()+".my.package.name.provider", new File(file)));
                                                                                else
                                                                                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));

                                                                                // Opens the system chooser so the user picks the app
                                                                                // that receives the JPEG.
                                                                                getActivity().startActivity(Intent.createChooser(share, "Share Image"));
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    ).start();
                                                }
                                            });

                                        }
                                        else if (which == 3) {
                                            // Delete confirmation for the image, themed on API 21
                                            // and later.
                                            UIAlertDialogue.Alert four = new UIAlertDialogue.Alert(getActivity());

                                            if (Build.VERSION.SDK_INT >= 21)
                                                four = new UIAlertDialogue.Alert(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

                                            four.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_image_title));
                                            four.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_image_msg));
                                            four.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes));
                                            four.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                                @Override
                                                public void optionSelected(int which) {
                                                    // Options are No then Yes, so index 1 confirms the
                                                    // delete.
                                                    if (which == 1) {

                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                                    // The online delete shows the loader and answers
                                                                    // through mCallRef; the offline branch deletes
                                                                    // locally and refreshes at once.
                                                                    data_online_project_handler.delete_image(mParent, mObjects.get(mImageSelected), mCallRef);
                                                                    toggleLoading(true);
                                                                }
                                                                else
                                                                {
                                                                    try {
                                                                        data_offline_project_handler_json.delete_image(mParent.mProjectId, mObjects.get(mImageSelected).mId);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    DataStore.get().getProjectStore().loadProjects();
                                                                    mMainAdapter.update();
                                                                    mMainAdapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void dialogueCancelled() {

                                                }
                                            });

                                            four.setup();
                                            four.show();
                                        }
                                    }

                                    @Override
                                    public void dialogueCancelled() {

                                    }
                                });
                                three.setup();
                                three.show();
                            }
                        });
                    }

                    // In adding mode the more icon is hidden, so a thumbnail offers no image
                    // actions.
                    if (mAdding) {
                        convertview.findViewById(R.id.image_more).setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * Holder that keeps the thumbnail view in mView for the horizontal list.
             */
            private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {

                public viewholder(View itemView) {
                    super(itemView);

                    mView = itemView;
                }
            }
        }
    }

    @Override
    public void attachMaster(fragment_master fm) {
        // Called by the master to hand over itself as the navigation owner.
        mManager = fm;
    }

    /**
     * Nav-level loader; skipped when no nav centre exists.
     */
    private void toggleLoading(boolean a) {
        if (DataStore.get().mNavCenter != null)
            DataStore.get().mNavCenter.showLoader(a);
    }
    /**
     * This fragment's own overlay and spinner; the overlay consumes touches (see onViewCreated),
     * so while shown the list cannot be tapped.
     */
    private void toggle(boolean a) {
        selfView.findViewById(R.id.loading_intercept).setVisibility(a ? View.VISIBLE : View.INVISIBLE);
        selfView.findViewById(R.id.loading_spinner).setVisibility(a ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaced on each init; rename, copy and delete refresh this instance.
     */
    private adapter mMainAdapter;
    /**
     * Image waiting to be saved in adding mode, handed to the save screen and put in the data
     * bundle under proje.
     */
    private obj_project.obj_project_img mSaveImage;
    private obj_project mSaveProject;

    /**
     * Read from the language store when the fragment is built and rebuilt in onResume so the
     * labels follow the current language; the order fixes the indices the project sheet tests.
     */
    private String[] strings = {
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_assign_dealer),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_rename),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_copy),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_delete)
    };

    /**
     * Refreshes the project store; the result arrives through mCallRef when logged in and through
     * constructionComplete when not.
     */
    public void reload()
    {
        // Asks the VM to collect garbage before loading project data.
        System.gc();

        // Returns early once detached, since the cache and store calls need an activity.
        if (getActivity() == null)
            return;

        if (DataStore.get().getUserSession().isUserLoggedIn()) {

            // The logged-in path runs aggressive_cache on a new thread; on success the cache file
            // is parsed by constructFromJson, which answers through mCallRef.
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        aggressive_cache.start(getActivity(), new aggressive_cache.aggressive_callback() {
                            @Override
                            public void on_success() {

                                try {

                                    DataStore.get().getProjectStore().constructFromJson((new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH))), true, mCallRef);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void on_error(String error) {
                                // On error a stale cache file is used if one exists; with no cache
                                // file, init builds the list from whatever the store already
                                // holds. The error is logged either way.
                                if ((new File(aggressive_cache.CACHE_FILE_PATH)).exists())
                                {
                                    try {
                                        DataStore.get().getProjectStore().constructFromJson((new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH))), true, mCallRef);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                    init();

                                Log.e("Error", error);
                            }
                        });
                    }
                }
            ).start();
        } else {
            // Offline, loadProjects reads local data and calls this fragment back through
            // constructionComplete.
            DataStore.get().getProjectStore().loadProjects(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The overlay consumes every touch, which is how toggle(true) blocks the list.
        selfView.findViewById(R.id.loading_intercept).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Measured before reload so getView's overflow test has a width; until then max_width is
        // 0.
        max_width = view_utils.getWidthOfPaddedScreen(getActivity());

        // Cleared on each new view so onResume may forward to a project's details once more.
        pushed = false;
        // Loader goes up before loading; constructionComplete or project event 0 takes it down.
        toggleLoading(true);
        reload();
    }

    @Override
    public void constructionComplete(int key) {

        // Store is ready: rebuild the list, hide the loader and clear out the shopping list store.
        init();
        toggleLoading(false);
        DataStore.get().getShoppingListStore().clearOut();
    }

    /**
     * Wires the add button and attaches a new adapter built from the store; it touches views, so
     * it must run on the UI thread.
     */
    public void init()
    {
        ((Button)selfView.findViewById(R.id.fragment_project_add_new)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding mode creates a new project with the image, otherwise an empty project; in
                // adding mode this listener is replaced below.
                if (mAdding) {
                    fragment_add_new_project_with_image b = new fragment_add_new_project_with_image();
                    mManager.gotoFragment(b, R.id.fragment_holder);
                }
                else
                {
                    mManager.gotoFragment(new fragment_empty_project(), R.id.fragment_holder);
                }
            }
        });

        if (mAdding) {
            ((TextView) selfView.findViewById(R.id.fragment_project_add_new)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_projects_buttons_save_as_new_project));
            // Clones the current constraints so one margin can change without rebuilding the
            // layout.
            ConstraintSet c = new ConstraintSet();
            c.clone(((ConstraintLayout) selfView.findViewById(R.id.constr)));

            try {
                // A null or differently typed mAct throws here and is ignored, leaving the extra
                // button as it was.
                activity_extended_fragment_temp_holder new_fragment = (activity_extended_fragment_temp_holder)activity_extended_fragment_temp_holder.mAct;

                new_fragment.setAdditionalButtonVisibility(View.INVISIBLE);
            } catch (Exception e)
            {

            }

            // Sets one margin of the add-new button to zero in the cloned set, applies the set
            // back to the layout, then hides the button.
            c.setMargin(R.id.fragment_project_add_new, 3, 0);
            c.applyTo((ConstraintLayout) selfView.findViewById(R.id.constr));
            selfView.findViewById(R.id.fragment_project_add_new).setVisibility(View.INVISIBLE);

            ((TextView) selfView.findViewById(R.id.fragment_project_add_new)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bundle is replaced with a map holding only the pending image under proje
                    // before the new-project screen opens.
                    HashMap<String, Object> gather = new HashMap<>();
                    gather.put("proje", mSaveImage);
                    mManager.setDataBundle(gather);

                    fragment_add_new_project_with_image b = new fragment_add_new_project_with_image();
                    mManager.gotoFragment(b, R.id.fragment_holder);
                }
            });
        } else {
            // Outside adding mode the nav's extra button, the cart, is shown.
            DataStore.get().mNavCenter.additionalButtonVisibility(View.VISIBLE);
        }
        // A new adapter takes a fresh snapshot of the store.
        mMainAdapter = new adapter();
        ((ListView)selfView.findViewById(R.id.my_projects_list)).setAdapter(mMainAdapter);

        // Page colours are set through the nav centre only when the temp holder activity has no
        // mAct.
        if (activity_extended_fragment_temp_holder.mAct == null)
            DataStore.get().mNavCenter.setPageColours();
    }

    /**
     * Set once a forward to project details has been posted, so a later resume on the same view
     * does not post it again.
     */
    private boolean pushed = false;

    @Override
    public void onResume() {
        super.onResume();

        // Clears the save style and preset project and name on each resume, so a painting session
        // started from here begins with defaults.
        DataStore.get().mSaveStyle = SingletonModel.SaveStyle.NORMAL;
        DataStore.get().mPresetProject = null;
        DataStore.get().mPresetImageName = "";
        // Rebuilds the project action labels so a language change made elsewhere shows here.
        strings = new String[] {
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_assign_dealer),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_rename),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_copy),
            DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_delete)
        };

        // close_and_return finishes the hosting activity.
        if (DataStore.get().close_and_return)
        {
            getActivity().finish();
        }

        // dontReturn is set before painting starts; coming back clears it and did_save and reloads
        // so the edits show.
        if (DataStore.get().dontReturn) {
            DataStore.get().dontReturn = false;
            DataStore.get().did_save = false;
            reload();
        }

        // did_save is cleared on each resume.
        if (DataStore.get().did_save) {
            DataStore.get().did_save = false;
        }

        // A non-empty mForwardProjectId opens that project's details 10ms later; the delayed
        // runnable returns if the fragment has detached by then.
        if (!DataStore.get().mForwardProjectId.equals("")) {
            if (!pushed)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (fragment_projects.this.getActivity() == null)
                        return;

                    fragment_projects.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("Project Id", "set");
                            pushed = true;
                            fragment_project_details det = new fragment_project_details();
                            det.refresh = true;

                            // Scroll index comes from the store's getCountOfId for the forwarded
                            // id.
                            det.mAutoScoll = DataStore.get().getProjectStore().getCountOfId(DataStore.get().mForwardProjectId);
                            det.mProjectStatic = DataStore.get().getProjectStore().getProjectById(DataStore.get().mForwardProjectId);
                            det.mProjectStaticId = DataStore.get().mForwardProjectId;
                            Log.e("Forward ID", DataStore.get().mForwardProjectId);
                            // Forwarding skips the transition animation.
                            mManager.gotoFragmentNoAnim(det, R.id.fragment_holder);

                            Log.e("Initiated Details", "True");
                        }
                    });
                }
            }, 10);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the overlay and spinner so a return to this screen does not find the list blocked.
        toggle(false);
    }

    /**
     * Callback handed to network thumbnail fetches, which deliver into bitmapReceived.
     */
    private bitmap_list_callback mBmapCallback = this;

    /**
     * Sets a fetched thumbnail on the holder's image view on the UI thread; dropped once detached.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder h, final Bitmap in) {
        if (getActivity() == null)
            return;

         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                h.mLoaderImage.setImageBitmap(in);
            }
        });
    }

    /**
     * Decodes a thumbnail off the UI thread; execute takes the image view, the position as an
     * Integer and the file path, in that order.
     */
    private class getImageFromDisk extends AsyncTask<Object, Void, Bitmap> {

        private custom_view_standard_loader_imageview mImageView;
        private int mPosition;

        @Override
        protected Bitmap doInBackground(Object... params) {

            mImageView = (custom_view_standard_loader_imageview)params[0];
            mPosition = (Integer)params[1];

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inSampleSize 2 halves each side: a 2000 by 1500 file decodes to 1000 by 750, a
            // quarter of the pixels.
            opt.inSampleSize = 2;

            // BitmapFactory returns null when the file cannot be decoded, and the null then
            // reaches onPostExecute.
            return BitmapFactory.decodeFile((String)params[2], opt);
        }

        @Override
        protected void onPostExecute(Bitmap a) {

            // Skip if the view has been recycled for another position
            if ((Integer)mImageView.getTag() == mPosition)
                mImageView.setImageBitmap(a);
        }
    }

    @Override
    public void softReset()
    {
        // Posts detach, loader and reload to the UI thread; the NullPointerException thrown when
        // no activity is attached is ignored.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((ListView)selfView.findViewById(R.id.my_projects_list)).setAdapter(null);
                    // Adapter is removed first, so the old rows are gone while the store reloads.
                    toggleLoading(true);
                    reload();
                }
            });
        }
        catch (NullPointerException e) {

        }
    }


    /**
     * Image tapped last; the painting paths read it from their async callbacks.
     */
    private obj_project.obj_project_img mSelectedImage;
    private obj_project mSelectedProject;
    /**
     * Index into the tapped strip's mObjects; -1 until a more button is tapped.
     */
    private int mImageSelected = -1;
    /**
     * Index into mMainAdapter's mData; -1 until a row action is tapped.
     */
    private int mProjectSelected = -1;

    /**
     * Turns on adding mode; init and getView read mAdding and mSaveImage when they next run.
     */
    public void setSaveImageIntoExistingProject(obj_project save_project, obj_project.obj_project_img save_image) {
        mSaveProject = save_project;
        mSaveImage = save_image;
        mAdding = true;
    }

    /**
     * Does nothing, so a failed construction leaves the list as it was.
     */
    @Override
    public void constructionError(int key) {

    }

    ///Part reserved for dealing with project interactions

    private data_online_project_handler.project_callbacks mCallRef = this;

    /**
     * Event 0 does on the UI thread what constructionComplete does; 8 and 9 reload on the calling
     * thread; 10 posts the reload to the UI thread. Other event types are ignored.
     */
    @Override
    public void project_event_completed(int event_type, Object... params) {
        switch (event_type) {
            case 0:
                // Needs an attached activity; a detached fragment throws here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        init();
                        toggleLoading(false);
                        DataStore.get().getShoppingListStore().clearOut();
                    }
                });
                break;
            case 8:
            case 9:
                reload();
                break;
            case 10:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
                break;
        }
    }

    @Override
    public void project_event_error() {

    }

    /**
     * Padded screen width in pixels, set in onViewCreated and compared in getView to decide when a
     * row's chevron shows.
     */
    private int max_width = 0;

    public int lastCell = -1;
    public int lastY = -1;
}
