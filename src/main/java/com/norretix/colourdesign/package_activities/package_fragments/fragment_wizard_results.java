/*
 * Shows a list of products under a header image, with an optional helpline call button. The host
 * fills mProducts and may preset mHeaderMap, and attachMaster must run before onViewCreated, which
 * reads the master's data bundle. If the bundle holds an "area", tapping a product assigns it to
 * that area and adds a shopping-list item on a background thread. The fragment then clears the
 * wizard's static state and goes back two screens; without an area, tapping opens the
 * product-selected screen. Image downloads report back through bitmapReceived, which moves each
 * bitmap onto the UI thread.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own bitmap_list_callback, so both the header fetch and each row's image load report
 * to bitmapReceived.
 */
public class fragment_wizard_results extends extended_fragment implements bitmap_list_callback {

    /**
     * Cached root view, so a repeated onCreateView reuses the inflated layout instead of inflating
     * again.
     */
    private View selfview;
    private bitmap_list_callback mRef = this;
    /**
     * Set by attachMaster; holds the shared data bundle and performs navigation.
     */
    private fragment_master Manager;
    /**
     * Must be set before the list is drawn, since the adapter's getCount reads its size directly.
     */
    public LinkedList<obj_product> mProducts;
    /**
     * Null means plain browsing, where a tap opens product details; non-null means a tap assigns
     * the product to this area.
     */
    private obj_project.obj_project_img_area mArea;
    /**
     * When preset by the host, it is shown directly and no header download is made.
     */
    public Bitmap mHeaderMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (selfview == null) {
            selfview = setupFragment(R.layout.fragment_layout_product_wizard_results, inflater);
        }
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) selfview.findViewById(R.id.hide_1)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_help_title));
        ((TextView) selfview.findViewById(R.id.hide_2)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_help_message));

        // The "area" key is optional; when it is absent mArea keeps its previous value, null on a
        // fresh fragment.
        if (Manager.getDataBundle() != null && Manager.getDataBundle().containsKey("area")) {
            mArea = (obj_project.obj_project_img_area) Manager.getDataBundle().get("area");
        }

        ListView lv = (ListView) selfview.findViewById(R.id.fragment_layout_wizard_results);
        adapter ad = new adapter();
        lv.setAdapter(ad);

        //Header image
        final global_static_vars.view_holder holder = new global_static_vars.view_holder();
        holder.mLoaderImage = ((custom_view_loader_imageview) selfview.findViewById(R.id.header_img));
        holder.mPosition = 0;
        // The header is fetched only when no bitmap was supplied, using the first library image of
        // the group chosen by gSetLastGroup.
        if (mHeaderMap == null) {
            // An empty image list makes get(0) throw IndexOutOfBoundsException, and the catch then
            // shows a bundled drawable instead.
            try {
                // The cache filename swaps backslashes for underscores, e.g. "a\b.jpg" becomes
                // "a_b.jpg", so the preview path maps to a single file name under imageCachePath,
                // while setCommands below passes the unaltered path into the query.
                String filepath = ((obj_library_image) ((obj_library_image_group) DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(DataStore.get().gSetLastGroup())).getLibImages().get(0)).getPreviewPath().replace("\\", "_");
                // Position 0 on the holder, whose mLoaderImage is the header view, makes
                // bitmapReceived draw into the header.
                image_fetch fetch = new image_fetch().Builder()
                        .setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                        .setCommands(((obj_library_image) ((obj_library_image_group) DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(DataStore.get().gSetLastGroup())).getLibImages().get(0)).getPreviewPath())
                        .setCallback(mRef)
                        .addHolder(holder)
                        .setPosition(0)
                        .setFilepath(DataStore.get().getCacheManager().imageCachePath + filepath)
                        .create();
                // The result does not come back here but arrives later through bitmapReceived via
                // mRef.
                new PostFetch(fetch);
            } catch (IndexOutOfBoundsException e) {
                ((custom_view_loader_imageview) selfview.findViewById(R.id.header_img)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.images_test_img));
                e.printStackTrace();
            }
        } else {
            ((custom_view_loader_imageview) selfview.findViewById(R.id.header_img)).setImageBitmap(mHeaderMap);
        }

        //Help
        ((selfview.findViewById(R.id.call_helpline))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly rather than opening the dialer, which on
                // Android needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataStore.get().getManifestStore().getCurrentManifest().getHelpLine()));
                startActivity(intent);
            }
        });

        // A null or empty helpline hides the call button and all three help views; null is tested
        // first so equals is never called on null.
        if (DataStore.get().getManifestStore().getCurrentManifest().getHelpLine() == null) {
            selfview.findViewById(R.id.call_helpline).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_1).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_2).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_3).setVisibility(View.GONE);
        } else if (DataStore.get().getManifestStore().getCurrentManifest().getHelpLine().equals("")) {
            selfview.findViewById(R.id.call_helpline).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_1).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_2).setVisibility(View.GONE);
            selfview.findViewById(R.id.hide_3).setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks may arrive off the main thread, so the bitmap is posted with runOnUiThread and
     * goes to mLoaderImage when present, else to mImage. If the fragment is detached,
     * getActivity() returns null, and the resulting exception is swallowed by the empty catch.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        try {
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
        } catch (Exception e) {}
    }

    @Override
    public void attachMaster(fragment_master fm) {
        // Must be called before onViewCreated, which dereferences Manager without a null check.
        Manager = fm;
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_screen_title_choose_product);
    }

    /**
     * These settings ask the host to raise the header bar, show a back button and hide the group
     * toggle.
     */
    @Override
    public boolean shiftBarUpward() {
        return true;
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
     * Builds every row fresh on each getView call; the recycled view argument is overwritten and
     * never reused.
     */
    private class adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows read products from mProducts by position, so getItem and getItemId carry no
            // data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            //Creation
            global_static_vars.view_holder holder = new global_static_vars.view_holder();
            // Row type 4 from list_utils supplies the product cell layout with a selectable
            // outlined background.
            view = list_utils.getView(getActivity(), 4, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
            holder.nameTag = "product";
            holder.mLoaderImage = ((custom_view_loader_imageview) view.findViewById(R.id.cell_image));
            view.setTag(holder);

            // The favourite toggle keeps its row position as its tag so its click handler can look
            // up the product.
            view.findViewById(R.id.product_toggle_add).setTag(i);
            // The holder tag set just above is replaced by a pair of that holder and the product;
            // the click handler and image load below both read from this pair.
            view.setTag(new dual_container(((global_static_vars.view_holder) view.getTag()), mProducts.get(i)));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no area, the product travels to the detail screen under the "product"
                    // key of a new data bundle.
                    if (mArea == null) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("product", ((dual_container) view.getTag()).getObject2());
                        Manager.setDataBundle(data);
                        Manager.gotoFragment(new fragment_product_selected(), R.id.fragment_holder);
                    } else {
                        // The area takes the product before the loader shows, so it stays set even
                        // if adding to the shopping list later fails.
                        mArea.mAssocProduct = (obj_product) ((dual_container) view.getTag()).getObject2();
                        DataStore.get().mNavCenter.showLoader(true);
                        // The shopping-list add runs on a new thread, and its callbacks switch
                        // back to the UI thread before touching views.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Shopping list call back
                                final String[] args = (String[]) Manager.getDataBundle().get("info");
                                DataStore.get().getShoppingListStore().add_item(args[0], mArea.mAssocProduct.getId(), args[1], args[2], true, new data_shopping_list_store.shopping_list_callback() {
                                    @Override
                                    public void __sl_item_added() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Resets the wizard's static steps and filters so a
                                                // later wizard run starts empty, then hides the
                                                // loader and pops two screens.
                                                fragment_product_wizard.mPreviousSteps.clear();
                                                fragment_product_wizard.mFilteredList.clear();
                                                fragment_product_wizard.mCurrentStep = null;
                                                fragment_product_wizard.stat_sfg = null;
                                                fragment_product_wizard.stat_sfl = null;
                                                DataStore.get().mNavCenter.showLoader(false);
                                                Manager.goBack(2, R.id.fragment_holder);
                                            }
                                        });
                                    }

                                    // Removal is not requested by this call, so nothing is handled
                                    // here.
                                    @Override
                                    public void __sl_item_removed() {

                                    }

                                    @Override
                                    public void __sl_item_error() {
                                        // On error only the loader is hidden; the user stays on
                                        // this list.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DataStore.get().mNavCenter.showLoader(false);
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

            //Badge facilitation
            obj_product prod = mProducts.get(i);
            // The "new" tag shows only for products flagged with a change badge while the shared
            // badge counter's mLeft flag is false.
            if (prod.getChangeBadge() && !DataStore.get().mProductBadgeCount.mLeft) {
                view.findViewById(R.id.product_new_tag).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.product_new_tag).setVisibility(View.INVISIBLE);
            }

            //Favourable facilitation
            view.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Favourites are a map keyed by the last-chosen group; whether the list holds
                    // this product decides between adding and removing it.
                    if (!((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mProducts.get((int) view.getTag()))) {
                        data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mProducts.get((int) view.getTag()), DataStore.get().gSetLastGroup());
                        // The clicked icon rides along as an extra so onSuccess can switch its
                        // image once the call succeeds.
                        pod.addExtra("view", view);
                        pod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> data) {
                                ((ImageView)data.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                            }

                            @Override
                            public void onFailure() {}
                        });
                        pod.call();
                    } else {
                        data_favourite_pod data = data_favourite_pod.initRemove(getActivity(), mProducts.get((int) view.getTag()), DataStore.get().gSetLastGroup());
                        data.addExtra("view", view);
                        data.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> data) {
                                ((ImageView)data.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                            }

                            @Override
                            public void onFailure() {}
                        });
                        data.call();
                    }
                }
            });

            // Sets the icon's starting state from the current favourites list of the same group.
            if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(prod)) {
                ((ImageView) view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
            } else {
                ((ImageView) view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
            }

            //Data population
            ((global_static_vars.view_holder) ((dual_container) view.getTag()).getObject1()).mLoaderImage = ((custom_view_loader_imageview) view.findViewById(R.id.cell_image));
            // Loads the product's promo image into the cell through mRef. The sell-point lines
            // below need at least three entries; an empty entry shows blank text, any other gets a
            // small square bullet.
            new cms_calls.getListProductImage(getResources(), 0, ((global_static_vars.view_holder) ((dual_container) view.getTag()).getObject1()), mRef, prod.getPromoImage(), true);
            ((TextView) view.findViewById(R.id.product_cell_header)).setText(prod.getTitle());
            ((TextView) view.findViewById(R.id.product_cell_sellpoint1)).setText(prod.getSellPoints()[0].equals("") ? "" : "\u25AA " + prod.getSellPoints()[0]);
            ((TextView) view.findViewById(R.id.product_cell_sellpoint2)).setText(prod.getSellPoints()[1].equals("") ? "" : "\u25AA " + prod.getSellPoints()[1]);
            ((TextView) view.findViewById(R.id.product_cell_sellpoint3)).setText(!prod.getSellPoints()[2].equals("") ? "\u25AA " + prod.getSellPoints()[2] : "");

            //Wrap the cell so it gets side margins inside the list
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            // ListView rows need AbsListView params, while the cell gets RelativeLayout params so
            // its 8 dp start and end margins, converted to pixels, take effect.
            RelativeLayout wrapper = new RelativeLayout(getActivity());
            wrapper.setLayoutParams(lp);

            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(rllp);
            ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
            ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));

            wrapper.addView(view);

            // The wrapper, not the cell, is the row the ListView receives.
            return wrapper;
        }
    }
}
