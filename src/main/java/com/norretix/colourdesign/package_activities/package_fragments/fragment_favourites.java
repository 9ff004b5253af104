/*
 * Shows the user's saved favourites for the current group as one list, with each row built
 * according to its item type: colours, palettes of several kinds, library images, products, brands
 * and the user's own photos. The favourites live in DataStore's user favourites and are keyed by
 * the group string from gSetLastGroup. Every adapter call, row click and removal reads that store
 * afresh, so a page switch only has to change the group and refresh the adapter. Favourites load
 * from the CMS when a user is logged in and from the locally cached JSON otherwise, and both paths
 * end in it_done or constructionComplete, which refresh the list and hide the loading layout. A
 * photo flagged by DataStore.favPhotoTaken or returned to onActivityResult is scaled to 1439
 * pixels or less on its long side. It is then either uploaded or saved to disk as a local
 * favourite.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_square_chip_layout_with_text;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_static_image;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * The fragment is its own listener for several roles: image loads call bitmapReceived, group page
 * changes call pageSwitched, bar button presses call barButtonShortPressed, and finished loads
 * call it_done or constructionComplete.
 */
@SuppressWarnings("ALL")
public class fragment_favourites extends extended_fragment implements bitmap_list_callback, segment_page_listener, bar_button_listener, network_callback, it_done, data_constructed_callback {

    /**
     * The adapter's row 0 is a fixed spacer, so list row n shows the favourite at index n - 1 of
     * the current group. The item click handler and getView both apply this offset.
     */
    private favourites_adapter mAdapter;
    /**
     * Set through attachMaster and used for every fragment change and data bundle handoff. It must
     * be attached before any row or bar button is clicked, because those handlers dereference it
     * without a check.
     */
    private fragment_master mManager;
    /**
     * Chip width and height are computed once in onViewCreated and reused by handlePromoColours
     * for every promo colour chip.
     */
    private int mChipWidth;
    private int mChipHeight;
    /**
     * These are the widths of the non-scrolling chip row for one, two and three chips: n chip
     * widths plus one 4dp gap. If dpToPx returned 58 and 4, they would be 62, 120 and 178.
     */
    private int mSingleSize;
    private int mDoubleSize;
    private int mTripleSize;
    /**
     * Inside an anonymous listener class, this refers to the listener object rather than the
     * fragment. These fields let the nested callbacks pass the fragment in its role as bitmap,
     * network, completion or construction callback.
     */
    private bitmap_list_callback mCallbackRef = this;
    private network_callback mNetworkRef = this;
    private it_done mItDone = this;
    private data_constructed_callback mConstruct = this;
    /**
     * Root view returned by setupFragment. Every findViewById in this fragment and its adapter
     * goes through it.
     */
    private View selfView;
    /**
     * Holds the user image whose cell was tapped last. The bottom-sheet runnables read it later,
     * so a second tap before an option is chosen replaces the image they act on.
     */
    private obj_static_image mSelectedStatic;
    private boolean refresh = false;

    /**
     * Inflates the layout through the base class and sets its layout direction from the current
     * language before returning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        // Return the inflated view
        selfView = super.setupFragment(R.layout.fragment_layout_favourites, inflater);
        // Left-to-right is the default and is switched to right-to-left only when the current
        // language reports isRtl.
        int direction = View.LAYOUT_DIRECTION_LTR;
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            direction = View.LAYOUT_DIRECTION_RTL;
        }
        getView().setLayoutDirection(direction);
        return getView();
    }

    /**
     * Computes the chip sizes, wires up the list and its adapter, and starts the favourites load
     * unless a photo is waiting, in which case onResume handles it. It then hooks up the
     * remove-all dialog and the row click routing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sizes are converted from dp once here. handlePromoColours uses them for every
        // library image row, so they have to be set before the adapter draws any row.
        mChipWidth = view_utils.dpToPx(getActivity(), 58);
        mChipHeight = view_utils.dpToPx(getActivity(), 72);
        mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 4);
        mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 4);
        mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 4);
        // getView below builds every row itself and never calls the superclass. The layout id
        // passed here therefore only satisfies the ArrayAdapter constructor.
        mAdapter = new favourites_adapter(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) selfView.findViewById(R.id.favourites_list)).setAdapter(mAdapter);
        ((ListView) selfView.findViewById(R.id.favourites_list)).setItemsCanFocus(true);
        // if from camera
        if (DataStore.get().favPhotoTaken == false) {
            // When logged in, the CMS fetch is started with no listener passed from here.
            // Otherwise the cached JSON is parsed with this fragment as the construction callback,
            // so constructionComplete refreshes the list once it is built.
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                // CALL THE CMS
                new cms_calls.getUserFavourites();
            } else {
                // Any exception while reading or parsing the local favourites is swallowed, and
                // the list keeps whatever the store already held.
                try {
                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), this);
                } catch (Exception e) {

                }
            }
            // Runs straight after the load is started and writes out the favourites store. A
            // JSONException from it is ignored.
            try {
                DataStore.get().getCacheManager().storeFavourites();
            } catch (JSONException e) {

            }
        }

        // Labels come from the language store, so they follow the current language rather than
        // fixed layout text.
        initStrings();
        ((Button) selfView.findViewById(R.id.favourites_remove_all)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog has an empty title. Only the message and the two button
                // labels are localised.
                UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(getActivity());
                newAlert.setTitle("");
                newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_remove_all_msg));
                // No is added first and Yes second. The listener below acts only on option 1, the
                // second label.
                newAlert.addOptions(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes));
                newAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int option) {
                        // Any other option, and a cancelled dialog, leave the favourites
                        // untouched.
                        if (option == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The remote removal and the local clear both target the group
                                    // current at the moment of the tap, so both sides drop the
                                    // same set. The remote call gets mNetworkRef, and this
                                    // fragment's networkObjectReturned does nothing.
                                    new cms_calls().removeAllFavourites(DataStore.get().gSetLastGroup(), mNetworkRef);
                                    // The in-memory store is cleared at once, without waiting for
                                    // the CMS reply, so the list empties immediately on
                                    // notifyDataSetChanged.
                                    DataStore.get().getUserFavourites().clearAllFavourites(DataStore.get().gSetLastGroup());
                                    // The cached local favourites file is cleared only when a user
                                    // is logged in. Signed-out favourites keep their cached copy.
                                    if (DataStore.get().getUserSession().isUserLoggedIn())
                                        DataStore.get().getCacheManager().clearLocalFavourites();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void dialogueCancelled() {

                    }

                });
                newAlert.setup();
                newAlert.show();
            }
        });
        ((ListView) selfView.findViewById(R.id.favourites_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is the spacer from getView and opens nothing.
                if (i == 0) return;
                // The favourite is looked up again by i - 1 in the current group. The type code
                // selects the target screen: 0 colour, 1 palette, 2 library image, 3 product, 4
                // brand. Type 5 user images have no case here because their cells carry their own
                // click listener.
                switch (DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1).favGetType()) {
                    case 0:
                        // The colour is handed over by setting mColour directly on the new
                        // fragment rather than through the data bundle.
                        fragment_colour_selected selected = new fragment_colour_selected();
                        selected.mColour = (obj_colour) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1);
                        mManager.gotoFragment(selected, R.id.fragment_holder);
                        break;
                    case 1:
                        // The palette's type string decides which screen opens and what goes in
                        // the data bundle. A type outside the five cases listed opens nothing.
                        obj_palette palette = (obj_palette) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1);
                        switch (palette.getType()) {
                            case "leftpal":
                                // Only this branch attaches the master to the new fragment before
                                // navigating to it.
                                fragment_palette_selected paletteSelected = new fragment_palette_selected();
                                paletteSelected.attachMaster(mManager);
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("palette", palette);
                                mManager.setDataBundle(map);
                                mManager.gotoFragment(paletteSelected, R.id.fragment_holder);
                                break;
                            case "fav":
                                // The favourites-palette screen receives only the "fav" marker and
                                // no palette object; the header text is the palette title.
                                fragment_view_colours viewFav = new fragment_view_colours();
                                viewFav.header = palette.getTitle();
                                HashMap<String, Object> favMap = new HashMap<>();
                                favMap.put("fav", "true");
                                mManager.setDataBundle(favMap);
                                mManager.gotoFragment(viewFav, R.id.fragment_holder);
                                break;
                            case "all":
                                // The whole palette is passed under "palette", and the header is
                                // its title.
                                fragment_view_colours viewColours = new fragment_view_colours();
                                viewColours.header = palette.getTitle();
                                HashMap<String, Object> allPalsMap = new HashMap<>();
                                allPalsMap.put("palette", palette);
                                mManager.setDataBundle(allPalsMap);
                                mManager.gotoFragment(viewColours, R.id.fragment_holder);
                                break;
                            case "user":
                                // Like the "fav" case, only a "user" marker is passed, together
                                // with the title as header.
                                fragment_view_colours viewUser = new fragment_view_colours();
                                viewUser.header = palette.getTitle();
                                HashMap<String, Object> userMap = new HashMap<>();
                                userMap.put("user", "true");
                                mManager.setDataBundle(userMap);
                                mManager.gotoFragment(viewUser, R.id.fragment_holder);
                                break;
                            case "trend":
                                // The palette goes under "palette", but unlike the other
                                // view_colours cases no header is set.
                                fragment_view_colours viewTrend = new fragment_view_colours();
                                HashMap<String, Object> trendMap = new HashMap<>();
                                trendMap.put("palette", palette);
                                mManager.setDataBundle(trendMap);
                                mManager.gotoFragment(viewTrend, R.id.fragment_holder);
                                break;
                        }
                        break;
                    case 3:
                        // Products travel under the "product" key to fragment_product_selected.
                        HashMap<String, Object> productBundle = new HashMap<>();
                        productBundle.put("product", DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1));
                        mManager.setDataBundle(productBundle);
                        mManager.gotoFragment(new fragment_product_selected(), R.id.fragment_holder);
                        break;
                    case 4:
                        // Brands also travel under the "product" key, but go to
                        // fragment_product_brand_opened.
                        HashMap<String, Object> brandBundle = new HashMap<>();
                        brandBundle.put("product", DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1));
                        mManager.setDataBundle(brandBundle);
                        mManager.gotoFragment(new fragment_product_brand_opened(), R.id.fragment_holder);
                        break;
                    case 2:
                        // Library images leave this fragment for a new activity, so the hand-off
                        // goes through DataStore.mDataBundle instead of the master's bundle.
                        // mProjectLoad is cleared so the next screen starts from the image and not
                        // from a saved project.
                        HashMap<String, Object> imageMap = new HashMap<>();
                        imageMap.put("image", DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(i - 1));
                        DataStore.get().mDataBundle = imageMap;
                        DataStore.get().mProjectLoad = null;
                        // Marks the navigation as staying inside the app before the colourise
                        // activity starts.
                        DataStore.get().mNavCenter.stillInApp = true;
                        Intent codeIntent = new Intent(getActivity(), activity_home_colourise.class);
                        getActivity().startActivity(codeIntent);
                        break;
                }
            }
        });
    }

    /**
     * Fills the empty-list message and the remove-all button label from the language store.
     */
    private void initStrings() {
        ((TextView) selfView.findViewById(R.id.no_fav_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_no_items));
        ((Button) selfView.findViewById(R.id.favourites_remove_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_button_remove_all));
    }

    /**
     * Re-applies the layout direction for the current language, then reloads the current
     * favourites with the loading layout shown.
     */
    @Override
    public void softReset() {
        int direction = View.LAYOUT_DIRECTION_LTR;
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
            direction = View.LAYOUT_DIRECTION_RTL;
        selfView.setLayoutDirection(direction);
        try {
            // When logged in, the store is emptied first and refilled by the CMS fetch, which
            // reports back through it_done. Signed out, the cached JSON is rebuilt and reports
            // back through constructionComplete. Either callback hides the loading layout again.
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                DataStore.get().getUserFavourites().clearAllFavourites();
                new cms_calls.getUserFavourites(this);
            } else {
                // A parse failure here is swallowed, and the loading layout that was just shown is
                // left visible.
                try {
                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), this);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            // Any exception from the outer block, such as a missing view, only refreshes the
            // adapter from whatever the store currently holds.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void attachMaster(fragment_master mn) {
        // Stores the master that performs all navigation for this fragment.
        mManager = mn;
    }

    @Override
    public String getHeader() {
        // The screen title is resolved from the language store on each call, so a language change
        // shows on the next request.
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_screen_title);
    }

    @Override
    public Integer getAdditionalButton() {
        // Supplies the camera drawable for the additional bar button.
        return R.drawable.images_ios_camera;
    }

    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Holders that have a loader image view get the bitmap there, and all others
                    // fall back to mImage.
                    if (holder.mLoaderImage != null)
                        holder.mLoaderImage.setImageBitmap(bmap);
                    else
                        holder.mImage.setImageBitmap(bmap);
                }

            });
        } catch (Exception e) {
            // An exception, for example when the fragment has no activity any more, is only
            // printed and the bitmap is dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void pageSwitched(int page) {
        DataStore.get().gSetLastGroup(page == 0 ? "i" : "e");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void barButtonShortPressed(View view) {
        fragment_get_home_image getImage = new fragment_get_home_image();
        getImage.setMode(3);
        mManager.gotoFragment(getImage);
    }

    @Override
    public boolean barButtonLongPressed(View view) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The ratio is the long side over the short side. A 4000x3000 photo gives 1.333.
            double ratio = DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight() ? (double) DataStore.mTakenPhoto.getWidth() / DataStore.mTakenPhoto.getHeight() : (double) DataStore.mTakenPhoto.getHeight() / DataStore.mTakenPhoto.getWidth();
            // The long side is always set to this limit, so smaller photos are scaled up as well
            // as larger ones scaled down. With 4000x3000, the result is 1439 by (int)(1439 /
            // 1.333) = 1079.
            int limit = 1439;
            // Landscape photos keep width as the long side. Portrait and square photos go to the
            // else branch: 3000x4000 becomes 1079x1439 and a square stays 1439x1439.
            if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()) {
                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, limit, (int) (limit / ratio), false);
            } else {
                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, (int) (limit / ratio), limit, false);
            }
            // The loading layout is shown and navigation is locked here. it_done or
            // constructionComplete later undo both.
            selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
            DataStore.get().mNavCenter.setInteractable(false);
            // When logged in, the upload to the current group finishes the job and the local save
            // path below is skipped.
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                new cms_calls.uploadStaticImage(getActivity(), 0, DataStore.get().gSetLastGroup(), DataStore.mTakenPhoto, this);
                return;
            }
            // The group is read once so the id lookup and the file name use the same group.
            String t = DataStore.get().gSetLastGroup();
            obj_static_image image = new obj_static_image();
            // The cache manager supplies the next free favourite id for this group. The same id
            // names the JPEG file below, which ties the favourite entry to its image file.
            image.mId = DataStore.get().getCacheManager().getNextFavId(t);
            // The add pod's listener is empty, so the outcome of the add is not acted on here.
            data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), image, DataStore.get().gSetLastGroup());
            pod.setListener(new data_favourite_pod.favourite_listener() {
                @Override
                public void onSuccess(HashMap<String, Object> items) {

                }

                @Override
                public void onFailure() {

                }
            });
            pod.call();
            try {
                // The photo is written as a quality 100 JPEG named from the id and group. For id 7
                // in group "i", the name is user_7_i.jpg under imageCachePath.
                DataStore.mTakenPhoto.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "user_" + image.mId + "_" + t + ".jpg"));
                // Rebuilding from the local JSON shows the new entry and, via
                // constructionComplete, unlocks the screen. Any exception, including one from
                // opening the file, is only printed.
                DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getBarColour() {
        // The bar uses the shared header colour from global_static_vars.
        return global_static_vars.mHeaderColour;
    }

    @Override
    public boolean shiftBarUpward() {
        // Returns true for this screen's bar.
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        // This screen asks for the group toggle, whose page changes arrive at pageSwitched.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a save, navigation jumps to screen 4. The flag is reset only if that call does not
        // throw IllegalStateException, so a failed jump is tried again on the next resume.
        if (DataStore.get().did_save) {
            try {
                DataStore.get().mNavCenter.gotoScreen(4);
                DataStore.get().did_save = false;
            } catch (IllegalStateException e) {

            }
        }
        if (DataStore.get().favPhotoTaken) {
            // The flag is cleared before the photo is handled, so each photo is processed once
            // even if a later step fails.
            DataStore.get().favPhotoTaken = false;
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                // Unlike onActivityResult, this path only scales down, and only when a side
                // exceeds 1439. A 1200x900 photo is left as it is.
                int limit = 1439;
                if (DataStore.mTakenPhoto.getWidth() > limit || DataStore.mTakenPhoto.getHeight() > limit) {
                    int newWidth = 0;
                    // Height starts at the limit for portrait photos. Width is derived below, and
                    // height is recomputed only when width is at least height.
                    int newHeight = limit; // default
                    if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()) {
                        // Landscape photos take the limit as their width. For 4000x3000, the width
                        // becomes 1439.
                        newWidth = limit;
                    } else {
                        // Portrait and square photos derive their width from height over width.
                        // For 3000x4000, (int)(1439 / 1.333) = 1079, and the height stays 1439.
                        newWidth = (int) (limit / ((double) DataStore.mTakenPhoto.getHeight() / (double) DataStore.mTakenPhoto.getWidth()));
                    }
                    // This uses >= rather than >, so a square photo also lands here. A 2000x2000
                    // photo gets width 1439 above and height 1439 here.
                    if (DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight()) {
                        newHeight = (int) (limit / ((double) DataStore.mTakenPhoto.getWidth() / (double) DataStore.mTakenPhoto.getHeight()));
                    }
                    DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, newWidth, newHeight, false);
                }
                // The scaled photo is uploaded to the current group with the fragment as callback.
                // The local save branch is skipped.
                new cms_calls.uploadStaticImage(getActivity(), 0, DataStore.get().gSetLastGroup(), DataStore.mTakenPhoto, this);
            } else {
                // The new favourite's id is taken from the cache manager before the add pod runs,
                // and the same id names the saved file.
                obj_static_image image = new obj_static_image();
                image.mId = DataStore.get().getCacheManager().getNextFavId(DataStore.get().gSetLastGroup());
                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), image, DataStore.get().gSetLastGroup());
                pod.setListener(new data_favourite_pod.favourite_listener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> items) {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
                pod.call();
                // Same down-scaling as the logged-in branch: sides above 1439 are brought to 1439
                // on the long side, and smaller photos are untouched.
                int limit = 1439;
                if (DataStore.mTakenPhoto.getWidth() > limit || DataStore.mTakenPhoto.getHeight() > limit) {
                    int newWidth = 0;
                    int newHeight = limit; // default
                    if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()) {
                        newWidth = limit;
                    } else {
                        newWidth = (int) (limit / ((double) DataStore.mTakenPhoto.getHeight() / (double) DataStore.mTakenPhoto.getWidth()));
                    }
                    if (DataStore.mTakenPhoto.getWidth() >= DataStore.mTakenPhoto.getHeight()) {
                        newHeight = (int) (limit / ((double) DataStore.mTakenPhoto.getWidth() / (double) DataStore.mTakenPhoto.getHeight()));
                    }
                    DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, newWidth, newHeight, false);
                }
                try {
                    // The file name joins the id and the current group, for example user_7_e.jpg.
                    // The list is then rebuilt from the local JSON, and any failure is only
                    // printed.
                    DataStore.mTakenPhoto.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "user_" + image.mId + "_" + DataStore.get().gSetLastGroup() + ".jpg"));
                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void networkObjectReturned(int type, Object object, int position) {

    }

    @Override
    public void errorCodeReturned(network_error_codes error, network_activity_requester requester) {

    }

    @Override
    public void networkError(int error, String message) {

    }

    @Override
    public void it_done() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.INVISIBLE);
                DataStore.get().mNavCenter.showLoader(false);
                DataStore.get().mNavCenter.setInteractable(true);
            }
        });
    }

    @Override
    public void constructionComplete(int index) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.INVISIBLE);
                DataStore.get().mNavCenter.showLoader(false);
                DataStore.get().mNavCenter.setInteractable(true);
            }
        });
    }

    @Override
    public void constructionError(int index) {

    }

    /**
     * Builds each row fresh from the current group's favourites on every call, with row 0 a fixed
     * spacer. Each removal button carries its favourite in a view tag, and after a successful
     * removal the whole list is reloaded.
     */
    private class favourites_adapter extends ArrayAdapter {

        public favourites_adapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            int actualPos = pos;
            // Row 0 is a 96dp empty Space that pushes the first favourite below the top. It gets
            // an empty view_holder tag so it carries a tag like the other rows.
            if (pos == 0) { // offset
                Space view = new Space(getActivity());
                view.setTag(new global_static_vars.view_holder());
                view.setLayoutParams(new ListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
                return view;
            } else {
                // From here on, actualPos indexes the favourites list of the current group.
                actualPos = pos - 1;
            }
            try {
                // Type codes map to the casts below: 0 colour, 1 palette, 2 library image, 3
                // product, 4 brand, 5 user photo.
                int type = DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos).favGetType();
                View view;
                global_static_vars.view_holder holder;
                switch (type) {
                    case 0:
                        // Colour rows show the colour's name and display code on a tinted
                        // background, with a filled favourite button that removes the colour.
                        final obj_colour colour = (obj_colour) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_colour_block, null);
                        try {
                            // The holder rides on the favourite button as its tag, so the click
                            // handler reads the favourite from the tapped button rather than from
                            // a captured position.
                            holder = new global_static_vars.view_holder();
                            holder.mCellName = (TextView) view.findViewById(R.id.cell_name);
                            holder.mCellCode = (TextView) view.findViewById(R.id.cell_code);
                            holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                            view.findViewById(R.id.cell_fav_button).setTag(holder);
                            holder.mCellName.setText(colour.mName);
                            holder.mCellCode.setText(colour.mDisplayCode);
                            // Light colours get charcoal text and icon, and dark colours get
                            // white, so the text stays readable on the swatch.
                            if (colour.isLight) {
                                ((ImageView) view.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                                ((TextView) view.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                                ((TextView) view.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                            } else {
                                ((ImageView) view.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                ((TextView) view.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                                ((TextView) view.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                            }
                            ((ImageView) view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                            ((RelativeLayout) view.findViewById(R.id.cell_parent)).getBackground().setColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.MULTIPLY);
                            // Removal runs through a data_favourite_pod for the current group. Its
                            // success listener reloads the whole list instead of editing the
                            // adapter directly.
                            view.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> items) {
                                            // When logged in, the list is refetched from the CMS
                                            // and it_done hides the loading layout. Otherwise the
                                            // local JSON is rebuilt and constructionComplete does
                                            // the same. mItDone and mConstruct stand in for this
                                            // inside the anonymous listener.
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                new cms_calls.getUserFavourites(mItDone);
                                            } else {
                                                try {
                                                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }
                            });
                        } catch (Exception e) {
                            // A failure partway through returns the partly filled row instead of
                            // the fallback.
                            return view;
                        }

                        return view;
                    case 1:
                        // Palette rows pick their layout and fill from the palette's type string.
                        // A type string outside the four cases handled reaches the break after
                        // this switch.
                        obj_palette palette = (obj_palette) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        int style;
                        switch (palette.getType()) {
                            case "leftpal":  // left pal
                                // An empty mTopPalId means the palette's own display type is used.
                                // Otherwise the type is looked up on the palette it refers to in
                                // the palette store.
                                if (palette.mTopPalId.equals("")) {
                                    style = palette.mDisplayType;
                                } else {
                                    style = DataStore.get().getPaletteStore().getPaletteById(palette.mTopPalId).mDisplayType;
                                }
                                // Every display style currently maps to the same eight-cell layout
                                // through the default case.
                                switch (style) {
                                    default:
                                        view = View.inflate(getActivity(), R.layout.inflate_leftpal_8_cell, null);
                                        break;
                                }
                                try {
                                    // The count label shows the number of colours in the palette,
                                    // and the first eight become swatches in populateLeftPal.
                                    holder = new global_static_vars.view_holder();
                                    ((TextView) view.findViewById(R.id.leftpal_cell_title)).setText(palette.getTitle());
                                    ((TextView) view.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + palette.getColours().size()));
                                    ((ImageView) view.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                                    populateLeftPal(view, palette);
                                    view.setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    // As with colour rows, the favourite travels in the holder
                                    // tagged onto the button that removes it.
                                    holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                                    view.findViewById(R.id.palette_fav_button).setTag(holder);
                                    view.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                            pod.setListener(new data_favourite_pod.favourite_listener() {
                                                @Override
                                                public void onSuccess(HashMap<String, Object> items) {
                                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                        selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                        new cms_calls.getUserFavourites(mItDone);
                                                    } else {
                                                        try {
                                                            selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                            DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            });
                                            pod.call();
                                        }
                                    });
                                } catch (Exception e) {
                                    return view;
                                }
                                return view;
                            case "fav":  // user palette
                                // The "fav" palette shows the popular favourites of type 0 in the
                                // current group's palette group, not the palette's own colours.
                                // Each of them is cast to obj_colour in the loop below.
                                LinkedList<obj_interface_favourable> favourables = DataStore.get().getUserFavourites().getPopularOfType(0, DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).getGroup());
                                LinkedList<obj_colour> colours = new LinkedList<>();
                                for (obj_interface_favourable f : favourables) {
                                    colours.add((obj_colour) f);
                                }
                                view = View.inflate(getActivity(), R.layout.inflate_leftpal_8_cell, null);
                                try {
                                    holder = new global_static_vars.view_holder();
                                    ((TextView) view.findViewById(R.id.leftpal_cell_title)).setText(palette.getTitle());
                                    ((TextView) view.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + colours.size()));
                                    ((ImageView) view.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                                    // The overload taking an explicit list draws these colours
                                    // instead of palette.getColours().
                                    populateLeftPal(view, palette, colours);
                                    view.setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                                    view.findViewById(R.id.palette_fav_button).setTag(holder);
                                    view.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                            pod.setListener(new data_favourite_pod.favourite_listener() {
                                                @Override
                                                public void onSuccess(HashMap<String, Object> items) {
                                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                        selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                        new cms_calls.getUserFavourites(mItDone);
                                                    } else {
                                                        try {
                                                            selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                            DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            });
                                            pod.call();
                                        }
                                    });
                                } catch (Exception e) {
                                    return view;
                                }
                                return view;
                            case "all":
                                // The "all" row previews the first ten colours of the current
                                // group's palette group, and its count is that group's full colour
                                // total.
                                view = View.inflate(getContext(), R.layout.inflate_allcolours_cell, null);
                                try {
                                    holder = new global_static_vars.view_holder();
                                    ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection,
                                            "" + DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).getColours().size()));
                                    ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(palette.getTitle());
                                    // applyAllColours reads the group by the same key, so the
                                    // preview and the count come from one group.
                                    applyAllColours(view, DataStore.get().gSetLastGroup());
                                    holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                                    view.setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    ((ImageView) view.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                                    view.findViewById(R.id.all_trend_fav_button).setTag(holder);
                                    view.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                            pod.setListener(new data_favourite_pod.favourite_listener() {
                                                @Override
                                                public void onSuccess(HashMap<String, Object> items) {
                                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                        selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                        new cms_calls.getUserFavourites(mItDone);
                                                    } else {
                                                        try {
                                                            selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                            DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            });
                                            pod.call();
                                        }
                                    });
                                } catch (Exception e) {
                                    return view;
                                }
                                return view;

                            case "trend":
                                // Trend palettes may keep their colours on their first
                                // sub-palette. When the palette's own list is empty, both the
                                // count and the preview use getPalettes().get(0).getColours().
                                view = View.inflate(getContext(), R.layout.inflate_allcolours_cell, null);
                                try {
                                    holder = new global_static_vars.view_holder();
                                    ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" +
                                            (palette.getColours().isEmpty() ? palette.getPalettes().get(0).getColours() : palette.getColours()).size()));
                                    ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(palette.getTitle());
                                    // For a trend palette with no colours of its own and 12
                                    // colours in its first sub-palette, the count reads 12 and the
                                    // first ten colours fill the chips.
                                    applyTrendColours(view, (palette.getColours().isEmpty() ? palette.getPalettes().get(0).getColours() : palette.getColours()));
                                    view.setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                                    ((ImageView) view.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                                    view.findViewById(R.id.all_trend_fav_button).setTag(holder);
                                    view.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                            pod.setListener(new data_favourite_pod.favourite_listener() {
                                                @Override
                                                public void onSuccess(HashMap<String, Object> items) {
                                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                        selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                        new cms_calls.getUserFavourites(mItDone);
                                                    } else {
                                                        try {
                                                            selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                            DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            });
                                            pod.call();
                                        }
                                    });
                                } catch (Exception e) {
                                    return view;
                                }
                                return view;
                        }
                        // Unknown palette types end here without returning, so the fallback Space
                        // or convertView is used for that row.
                        break;
                    case 2:
                        // Library image rows show the image's palette title, a painted-with line,
                        // eight swatches and a promo chip row. The preview image loads
                        // asynchronously.
                        final obj_library_image image = (obj_library_image) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_home_cell, null);
                        try {
                            holder = new global_static_vars.view_holder();
                            holder.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.main_image);
                            holder.mCellPaintedWith = (TextView) view.findViewById(R.id.painted_width);
                            holder.mHeader = (TextView) view.findViewById(R.id.img_name);
                            view.setTag(holder);
                            view.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The heart icon is filled only if the current group's favourites map
                            // entry contains this image, and otherwise the open icon is shown.
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(image)) {
                                ((ImageView) view.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                            } else {
                                ((ImageView) view.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                            }
                            // The icon tint follows the image's isLight flag: charcoal for light
                            // images, white otherwise.
                            if (image.isLight) {
                                ((ImageView) view.findViewById(R.id.fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                ((ImageView) view.findViewById(R.id.fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            }
                            // Unlike the other rows, this button's tag is the image itself, which
                            // the click handler passes straight to the remove pod.
                            view.findViewById(R.id.fav_button).setTag(image);
                            ((ImageView) view.findViewById(R.id.fav_button)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) view.getTag(), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> items) {
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                new cms_calls.getUserFavourites(mItDone);
                                            } else {
                                                try {
                                                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }
                            });
                            // The whole-cell click reads mPosition from this holder to look the
                            // favourite up again in the current group.
                            holder.mPosition = actualPos;
                            holder.mHeader.setText(image.getPalette().getTitle());
                            populateSwatches(view, image.getPalette());
                            handlePromoColours(view, image.getPromoColours());
                            // The painted-with line names the palette found by the image palette's
                            // top relation. If that lookup throws, the line keeps its layout text.
                            try {
                                holder.mCellPaintedWith.setText("Painted with " + DataStore.get().getPaletteStore().getPaletteById(image.getPalette().getTopPalRelation()).getTitle());
                            } catch (Exception e) {

                            }
                            int screenWidth = getResources().getBoolean(R.bool.isTablet) ? view_utils.getWidthOfPaddedScreen(getActivity()) : view_utils.getScreenWidth(getActivity());
                            // Backslashes in the preview path become underscores to form the cache
                            // file name, so a path of rooms\kitchen.jpg is cached as
                            // rooms_kitchen.jpg under imageCachePath.
                            String newPath = image.getPreviewPath().replace("\\", "_");
                            holder.mGroup = image.getId();
                            // The fetch carries the holder and position, and the bitmap comes back
                            // through mCallbackRef to bitmapReceived, which draws it into
                            // holder.mLoaderImage.
                            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(image.getPreviewPath()).setCallback(mCallbackRef).addHolder(holder).setPosition(actualPos).setFilepath(DataStore.get().getCacheManager().imageCachePath + newPath).create().post();
                            // The cell click mirrors the type 2 branch of the list's item click,
                            // but does not set stillInApp.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HashMap<String, Object> imageMap = new HashMap<>();
                                    imageMap.put("image", DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(((global_static_vars.view_holder) view.getTag()).mPosition));
                                    DataStore.get().mDataBundle = imageMap;
                                    DataStore.get().mProjectLoad = null;
                                    Intent codeIntent = new Intent(getActivity(), activity_home_colourise.class);
                                    getActivity().startActivity(codeIntent);
                                }
                            });
                        } catch (Exception e) {
                            return view;
                        }
                        return view;
                    case 3:
                        // Product rows are built by list_utils with layout code 4 and a selectable
                        // outlined background. The promo image loads into the holder's loader
                        // image.
                        final obj_product product = (obj_product) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        view = list_utils.getView(getActivity(), 4, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                        try {
                            holder = new global_static_vars.view_holder();
                            holder.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.cell_image);
                            // The position and favourite are stored on the holder tagged onto the
                            // favourite button, which the removal handler reads back.
                            holder.mPosition = actualPos;
                            holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                            view.findViewById(R.id.product_toggle_add).setTag(holder);
                            // create the image fetch
                            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").
                                    setCommands(product.getPromoImage()).setCallback(mCallbackRef).addHolder(holder).setPosition(actualPos).setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + product.getId() + ".jpg").create().post();
                            ((ImageView) view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                            ((TextView) view.findViewById(R.id.product_cell_header)).setText(product.getTitle());
                            ((TextView) view.findViewById(R.id.product_cell_sellpoint1)).setText(product.getSellPoints()[0].equals("") ? "" : "\u25AA " + product.getSellPoints()[0]);
                            ((TextView) view.findViewById(R.id.product_cell_sellpoint2)).setText(product.getSellPoints()[1].equals("") ? "" : "\u25AA " + product.getSellPoints()[1]);
                            ((TextView) view.findViewById(R.id.product_cell_sellpoint3)).setText(product.getSellPoints()[2].equals("") ? "" : "\u25AA " + product.getSellPoints()[2]);
                            view.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            view.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> items) {
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                new cms_calls.getUserFavourites(mItDone);
                                            } else {
                                                try {
                                                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }
                            });
                        } catch (Exception e) {
                            return view;
                        }
                        return view;
                    case 4:
                        // Brand rows show the brand title and its list image, which is requested
                        // through getListProductImage with the holder and reported back to
                        // bitmapReceived.
                        final obj_product_brand brand = (obj_product_brand) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        view = LayoutInflater.from(getContext()).inflate(R.layout.inflate_product_brand_cell, null);
                        try {
                            view.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            ((TextView) view.findViewById(R.id.cell_header)).setText(brand.getTitle());
                            view.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            holder = new global_static_vars.view_holder();
                            holder.mHeader = (TextView) view.findViewById(R.id.cell_header);
                            holder.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.cell_image);
                            holder.mPosition = actualPos;
                            holder.mFavourable = (obj_interface_favourable) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                            view.findViewById(R.id.cell_fav_button).setTag(holder);
                            ((ImageView) view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                            // The image request is made with actualPos and the holder, so the
                            // returned bitmap lands in that row's loader image.
                            new cms_calls.getListProductImage(getResources(), actualPos, holder, mCallbackRef, brand.getListImage(), false);
                            view.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), ((global_static_vars.view_holder) view.getTag()).mFavourable, DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> items) {
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                new cms_calls.getUserFavourites(mItDone);
                                            } else {
                                                try {
                                                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }
                            });
                        } catch (Exception e) {

                        }
                        return view;
                    case 5:
                        // User photo rows show a stored photo of the user, with a favourite button
                        // that removes it and a cell click that opens a bottom sheet of actions.
                        final obj_static_image userImage = (obj_static_image) DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).get(actualPos);
                        view = LayoutInflater.from(getContext()).inflate(R.layout.inflate_user_image, null);
                        try {
                            // The image is tagged on both the cell and the button, so each click
                            // handler reads its own image from the tapped view.
                            view.setTag(userImage);
                            view.findViewById(R.id.user_fav_button).setTag(userImage);
                            view.findViewById(R.id.user_fav_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final obj_static_image mBtnImage = (obj_static_image) view.getTag();
                                    // The remote static image removal is started before the
                                    // favourite pod, and independently of its outcome.
                                    new cms_calls.removeStaticImage(mBtnImage.mId);
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mBtnImage, DataStore.get().gSetLastGroup());
                                    // The image is passed as an extra so the success listener gets
                                    // it back in items under "image".
                                    pod.addExtra("image", mBtnImage);
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> items) {
                                            // The photo is removed from the in-memory group list
                                            // at once. The reload that follows then rebuilds the
                                            // list from the CMS or the local JSON.
                                            DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).remove((obj_static_image) items.get("image"));
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                new cms_calls.getUserFavourites(mItDone);
                                            } else {
                                                try {
                                                    selfView.findViewById(R.id.fav_loading_layout).setVisibility(View.VISIBLE);
                                                    DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites(), mConstruct);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }
                            });
                            // A separate holder receives the photo bitmap, so the cell's tag can
                            // stay the image object.
                            global_static_vars.view_holder picHolder = new global_static_vars.view_holder();
                            picHolder.mPosition = actualPos;
                            picHolder.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.user_image_image);
                            // The stored photo is requested by id and current group, and the
                            // bitmap reaches bitmapReceived through mCallbackRef.
                            new cms_calls.getStaticImage(userImage.mId, DataStore.get().gSetLastGroup(), mCallbackRef, picHolder, actualPos);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The tapped image is stored in a field because the nested
                                    // runnables below read it after the sheet option is chosen.
                                    mSelectedStatic = (obj_static_image) view.getTag();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Option 0 detects colours and option 1 colourises the
                                            // photo, in the order the labels are added.
                                            UIAlertDialogue.BottomSheet sheet = UIAlertDialogue.getNewBottomsheet(getActivity());
                                            sheet.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_detect_colours), DataStore.get().getLanguageStore().getString(global_language_keys.string_favourites_colourize_image));
                                            sheet.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                                @Override
                                                public void optionSelected(int option) {
                                                    switch (option) {
                                                        case 0:
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    fragment_manual_color_detection detection = new fragment_manual_color_detection();
                                                                    // The detection screen reads its bitmap from a
                                                                    // static field, so it is filled from disk before
                                                                    // navigation.
                                                                    fragment_manual_color_detection.mBmap = cms_calls.getStaticFromDisk(mSelectedStatic.mId, DataStore.get().gSetLastGroup());
                                                                    // This hides the detection screen's additional bar
                                                                    // button.
                                                                    detection.showAdditionalButton = false;
                                                                    mManager.gotoFragment(detection, R.id.fragment_holder);
                                                                }
                                                            });
                                                            break;
                                                        case 1:
                                                            // An analytic for a user's own image on the
                                                            // favourites screen is posted before processing
                                                            // starts.
                                                            new network_analytics().Builder(getActivity()).setType(network_analytics.StatType.USER_OWN_IMAGE).setScreen(network_analytics.ScreenName.FAVOURITES).create().postAnalytic();
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The nav loader stays up until processing reports
                                                                    // back, and is then hidden just before PaintActivity
                                                                    // starts.
                                                                    DataStore.get().mNavCenter.showLoader(true);
                                                                    // The photo is read from disk again and processed
                                                                    // with the medium settings. Processing reports back
                                                                    // through onImageProcessedForPainting.
                                                                    SingletonModel.processPictureForPainting(getActivity(), cms_calls.getStaticFromDisk(mSelectedStatic.mId, DataStore.get().gSetLastGroup()), new ImageProcessedForPaintingListener() {

                                                                        @Override
                                                                        public void preImageProcessingForPainting() {

                                                                        }

                                                                        @Override
                                                                        public void onImageProcessedForPainting() {
                                                                            if (DataStore.mTakenPhoto != null)
                                                                                DataStore.mTakenPhoto.isRecycled();

                                                                            // The callback may arrive off the UI thread, so the
                                                                            // loader change and the activity start are posted to
                                                                            // it.
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    DataStore.get().mNavCenter.showLoader(false);
                                                                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                                                    startActivity(intent);
                                                                                }

                                                                            });
                                                                        }

                                                                    }, ProcessSettings.getMediumSettings());

                                                                }
                                                            });
                                                            break;
                                                    }
                                                }

                                                @Override
                                                public void dialogueCancelled() {

                                                }

                                            });
                                            sheet.setup();
                                            sheet.show();
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {

                        }
                        return view;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for an unknown type code, an unknown palette type or an exception before a
            // row was built. A recycled view is returned if one was given, and otherwise an empty
            // Space.
            return convertView != null ? convertView : new Space(getActivity());
        }

        @Override
        public int getCount() {
            // With no favourites in the group, the message shows, the button hides and the count
            // is 1, for the spacer row alone.
            if (!DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).isEmpty()) {
                selfView.findViewById(R.id.no_fav_text).setVisibility(View.INVISIBLE);
                selfView.findViewById(R.id.favourites_remove_all).setVisibility(View.VISIBLE);
            } else {
                selfView.findViewById(R.id.no_fav_text).setVisibility(View.VISIBLE);
                selfView.findViewById(R.id.favourites_remove_all).setVisibility(View.INVISIBLE);
            }
            // one extra row for the top offset
            return DataStore.get().getUserFavourites().getFavouritesOfGroup(DataStore.get().gSetLastGroup()).size() + 1;
        }

        /**
         * Fills the ten chips of an all-colours cell, five on top and five below, from the first
         * ten colours of the given palette group.
         */
        private void applyAllColours(View view, String lastGroup) {
            obj_palette_group group = DataStore.get().getPaletteGroupStore().getGroup(lastGroup);
            // A group with fewer than ten colours throws partway through. The chips already filled
            // keep their colours and the rest are left as inflated.
            try {
                view.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + group.getColours().get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(group.getColours().get(0).mDisplayCode, group.getColours().get(0));
                view.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + group.getColours().get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(group.getColours().get(1).mDisplayCode, group.getColours().get(1));
                view.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + group.getColours().get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(group.getColours().get(2).mDisplayCode, group.getColours().get(2));
                view.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + group.getColours().get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(group.getColours().get(3).mDisplayCode, group.getColours().get(3));
                view.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + group.getColours().get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(group.getColours().get(4).mDisplayCode, group.getColours().get(4));
                view.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + group.getColours().get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(group.getColours().get(5).mDisplayCode, group.getColours().get(5));
                view.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + group.getColours().get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(group.getColours().get(6).mDisplayCode, group.getColours().get(6));
                view.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + group.getColours().get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(group.getColours().get(7).mDisplayCode, group.getColours().get(7));
                view.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + group.getColours().get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(group.getColours().get(8).mDisplayCode, group.getColours().get(8));
                view.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + group.getColours().get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(group.getColours().get(9).mDisplayCode, group.getColours().get(9));
            } catch (Exception e) {

            }
            // The show-all link is hidden after the try, whether or not every chip was filled.
            view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
        }

        /**
         * Same ten-chip fill as applyAllColours, but from an explicit colour list. With six
         * colours, chips 1 to 5 on top and the first bottom chip are filled before the index error
         * stops the loop.
         */
        private void applyTrendColours(View view, LinkedList<obj_colour> colours) {
            try {
                view.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + colours.get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(colours.get(0).mDisplayCode, colours.get(0));
                view.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + colours.get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(colours.get(1).mDisplayCode, colours.get(1));
                view.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + colours.get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(colours.get(2).mDisplayCode, colours.get(2));
                view.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + colours.get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(colours.get(3).mDisplayCode, colours.get(3));
                view.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + colours.get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(colours.get(4).mDisplayCode, colours.get(4));
                view.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + colours.get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(colours.get(5).mDisplayCode, colours.get(5));
                view.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + colours.get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(colours.get(6).mDisplayCode, colours.get(6));
                view.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + colours.get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(colours.get(7).mDisplayCode, colours.get(7));
                view.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + colours.get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(colours.get(8).mDisplayCode, colours.get(8));
                view.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + colours.get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(colours.get(9).mDisplayCode, colours.get(9));
            } catch (Exception e) {

            }
            // The show-all link is hidden for trend cells in every case.
            view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
        }

        // populate left pal 8
        private void populateLeftPal(View view, obj_palette palette) {
            // Redraws the swatch strip from the palette's own colours. Existing swatches are
            // removed first, so a repeated call does not stack them.
            try {
                int style;
                if (palette.mTopPalId.equals("")) {
                    style = palette.mDisplayType;
                } else {
                    style = DataStore.get().getPaletteStore().getPaletteById(palette.mTopPalId).mDisplayType;
                }
                ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();
                int index = 0;
                // With more than eight colours the show-all link is shown and labelled, and
                // otherwise its visibility is left unchanged.
                if (palette.getColours().size() > 8) {
                    view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                }
                // At most eight swatches are drawn. A palette of 12 colours shows colours 0 to 7
                // along with the show-all link.
                List<obj_colour> colList = (palette.getColours().size() > 8) ? palette.getColours().subList(0, 8) : palette.getColours();
                for (obj_colour col : colList) {
                    cell_utils utils = new cell_utils();
                    // Each swatch is built by cell_utils with its running index, and every swatch
                    // is sized square to the cell_utils swatch size.
                    ImageView iv = (ImageView) utils.getSwatch(index, getActivity(), col);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
                    ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).addView(iv);
                    index++;
                }
            } catch (Exception e) {

            }
        }

        /**
         * Same drawing as the overload above, but from a caller-supplied colour list, which the
         * "fav" palette row uses for its gathered favourite colours.
         */
        private void populateLeftPal(View view, obj_palette palette, List<obj_colour> colours) {
            try {
                int style = palette.mTopPalId.equals("") ? palette.mDisplayType : DataStore.get().getPaletteStore().getPaletteById(palette.mTopPalId).mDisplayType;
                ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();
                int val = 0;
                if (colours.size() > 8) {
                    view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                }
                List<obj_colour> colList = (colours.size() > 8) ? colours.subList(0, 8) : colours;
                for (obj_colour col : colList) {
                    cell_utils utils = new cell_utils();
                    ImageView iv = (ImageView) utils.getSwatch(val, getActivity(), col);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
                    ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).addView(iv);
                    val++;
                }
            } catch (Exception e) {

            }
        }

        // populate the eight swatches
        private void populateSwatches(View view, obj_palette palette) {
            // Fills eight fixed swatch views from the palette's colours in order. Slots beyond the
            // palette's colour count are hidden.
            int[] ids = new int[]{R.id.swatch_0, R.id.swatch_1, R.id.swatch_2, R.id.swatch_3, R.id.swatch_4, R.id.swatch_5, R.id.swatch_6, R.id.swatch_7};
            int val = 0;
            for (int i : ids) {
                // A palette with five colours fills swatch_0 to swatch_4 and makes swatch_5 to
                // swatch_7 invisible, which keeps their space in the layout.
                if (palette.getColours().size() >= val + 1) {
                    view.findViewById(i).setVisibility(View.VISIBLE);
                    view.findViewById(i).setBackgroundColor(Color.parseColor("#" + palette.getColours().get(val).mSRGB));
                } else {
                    view.findViewById(i).setVisibility(View.INVISIBLE);
                }
                val++;
            }
        }

        /**
         * Fewer than four promo colours go into a fixed row sized to fit them, and four or more go
         * into the scrolling row instead. The scroll row starts hidden.
         */
        private void handlePromoColours(View view, LinkedList<obj_colour> colours) {
            view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.colour_chip_still).setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Only the fixed row is cleared in this branch. Its width is set to the matching
            // precomputed size before the chips are added.
            if (colours.size() < 4) {
                ((LinearLayout) view.findViewById(R.id.colour_chip_still)).removeAllViews();
                switch (colours.size()) {
                    // With no colours both rows are hidden, and the loop below adds nothing.
                    case 0:
                        view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);
                        break;
                    // One, two and three chips use mSingleSize, mDoubleSize and mTripleSize, each
                    // being that many chip widths plus one 4dp gap.
                    case 1:
                        ((ConstraintLayout.LayoutParams) view.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mSingleSize;
                        break;
                    case 2:
                        ((ConstraintLayout.LayoutParams) view.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mDoubleSize;
                        break;
                    case 3:
                        ((ConstraintLayout.LayoutParams) view.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mTripleSize;
                        break;
                }
                // Every chip has the same size, a tint from its sRGB value, and charcoal or white
                // text chosen by isLight.
                for (obj_colour col : colours) {
                    try {
                        View v = inflater.inflate(R.layout.inflate_colour_chip, null);
                        v.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));
                        ImageView mainImage = (ImageView) v.findViewById(R.id.chip_main_image);
                        ImageView specImage = (ImageView) v.findViewById(R.id.chip_spec_image);
                        TextView tv = (TextView) v.findViewById(R.id.display_code);
                        try {
                            // An sRGB value that Color.parseColor rejects leaves the chip untinted
                            // and still adds it.
                            mainImage.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception e) {

                        }
                        if (col.isLight) {
                            tv.setTextColor(getResources().getColor(R.color.charcoal));
                        } else {
                            tv.setTextColor(Color.WHITE);
                        }
                        tv.setText(col.mDisplayCode);
                        // Texture colours get an extra specialty image drawn over the chip at the
                        // full chip size.
                        if (col.isTexture()) {
                            cell_utils cu = new cell_utils();
                            cu.getSpecialtyColour(0, getActivity(), col, specImage, new Point(mChipWidth, mChipHeight), true);
                        }
                        ((LinearLayout) view.findViewById(R.id.colour_chip_still)).addView(v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Four or more colours use the scrolling row, which is cleared before all chips
                // are added. The fixed row is hidden.
                view.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                view.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);
                (((LinearLayout) view.findViewById(R.id.colour_chip_scroll))).removeAllViews();
                for (obj_colour col : colours) {
                    try {
                        View v = inflater.inflate(R.layout.inflate_colour_chip, null);
                        v.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));
                        ImageView mainImage = (ImageView) v.findViewById(R.id.chip_main_image);
                        ImageView specImage = (ImageView) v.findViewById(R.id.chip_spec_image);
                        TextView tv = (TextView) v.findViewById(R.id.display_code);
                        try {
                            mainImage.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception e) {

                        }
                        if (col.isLight) {
                            tv.setTextColor(getResources().getColor(R.color.charcoal));
                        } else {
                            tv.setTextColor(Color.WHITE);
                        }
                        tv.setText(col.mDisplayCode);
                        if (col.isTexture()) {
                            cell_utils cu = new cell_utils();
                            cu.getSpecialtyColour(0, getActivity(), col, specImage, new Point(mChipWidth, mChipHeight), true);
                        }
                        ((LinearLayout) view.findViewById(R.id.colour_chip_scroll)).addView(v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
