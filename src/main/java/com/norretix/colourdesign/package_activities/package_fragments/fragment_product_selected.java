/*
 * Shows one product's details as a ListView of keyed rows, with a horizontal strip of nearby
 * dealers under it. mProduct must be set before onViewCreated, which dereferences it at once; it
 * is assigned either directly by the caller or, in attachMaster, from the manager's data bundle.
 * setupData turns the product's related palettes and products into the flat mData list, and the
 * inner adapter builds and binds one view per entry, choosing layout and behaviour from the
 * entry's key. Row taps record lastCell and lastY and then open a palette, product or dealer
 * fragment through mManager, and onResume scrolls back to the recorded row. Favourite buttons go
 * through data_favourite_pod, and product images come back through the two bitmapReceived
 * callbacks, which apply them on the UI thread.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_nearby_dealers;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_callback;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements both bitmap callback interfaces so that the header image and each product row's image
 * can be delivered back to this fragment. The list adapter is a private inner class that reads and
 * changes the fragment's mData, flags and scroll fields directly.
 */
public class fragment_product_selected extends extended_fragment implements bitmap_callback,  bitmap_list_callback {

    /**
     * Public so a caller can set it before the fragment is shown, as the product row click does
     * for the next product. attachMaster fills it from the bundle key "product" only while it is
     * still null. setupData and the scroll listener both dereference it.
     */
    public obj_product mProduct;
    private ListView mListView;
    /**
     * Root view returned by setupFragment. Every later findViewById in the fragment and its
     * listeners goes through this view.
     */
    private View selfView;

    /**
     * Set in attachMaster and used only for navigation: setDataBundle and gotoFragment in the
     * dealer, palette and product click handlers.
     */
    private fragment_master mManager;
    /**
     * Passed to cms_calls.getListProductImage as the callback, so list images arrive in the
     * bitmapReceived overload that takes a view_holder.
     */
    private bitmap_list_callback mRef = this;

    /**
     * Ordered list rows, each a key string plus a payload. setupData produces these pairs:
     * "header" with obj_product; "palette" and "palette_last" with obj_palette; "product" and
     * "product_last" with obj_product; "padding" with an Integer dp height; "pre_def_text" with a
     * global_language_keys value; "show_all" and "show_all_palette" with an empty string. Its size
     * is the adapter's row count.
     */
    private LinkedList<dual_container<String, Object>> mData = new LinkedList<>();

    /**
     * Becomes true when read more is tapped, and nothing in this class sets it back to false. Once
     * it is true, every rebind of the header gives the description its full measured height.
     */
    private boolean mReadMoreFlag = false;

    private LinearLayout mProductList;

    int oldpos;

    /**
     * Kept as a field so click and favourite listeners inside rows can call notifyDataSetChanged
     * on the list's adapter.
     */
    private brand_listview_adapter adapter;
    /**
     * While false and there are more than three related products, setupData adds only the first
     * three plus a "show_all" row. The show-all click sets it to true.
     */
    private boolean mShowAllProd = false;
    /**
     * Same rule as mShowAllProd, applied to related palettes and their "show_all_palette" row.
     */
    private boolean mShowAllPal = false;
    private View dealersView;
    /**
     * Adapter position of the palette or product row last tapped; -1 means none has been tapped
     * yet. onResume reads it together with lastY.
     */
    public int lastCell = -1;
    /**
     * Y position of the tapped row view when it was tapped. setSelectionFromTop uses it as the
     * offset when scrolling back.
     */
    public int lastY = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupFragment inflates the layout; the inflated root is kept in selfView for all later
        // lookups.
        selfView = setupFragment(R.layout.fragment_layout_product_selected, inflater);

        // Runs in onCreateView, which the framework calls before onViewCreated. setupData and the
        // dealer strip code both read mNearbyDealers there.
        DataStore.get().getDealerStore().generateNearbyList(getActivity());

        // Layout direction follows the current language: RTL languages mirror the whole fragment.
        getView().setLayoutDirection((DataStore.get().getManifestStore().getCurrentLanguage().isRtl())?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);

        return getView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Must run before the adapter is attached, because getCount and getView read mData.
        setupData();

        // Posts one analytics event each time the view is created, tagged with the product's id.
        new network_analytics().Builder(getActivity())
                .setType(network_analytics.StatType.PRODUCT_SELECTED)
                .setScreen(network_analytics.ScreenName.PRODUCT_DETAILS)
                .setExtras(mProduct.getId())
                .create().postAnalytic();

        mListView = (ListView) selfView.findViewById(R.id.product_brand_opened_listview);
        // The resource id only satisfies the ArrayAdapter constructor. getView and getCount are
        // overridden, so rows come from mData and not from the adapter's own, empty, item list.
        brand_listview_adapter listAdapter = new brand_listview_adapter(getActivity(), android.R.layout.simple_list_item_1);
        adapter = listAdapter;

        mListView.setAdapter(listAdapter);

        TextView header = (TextView) selfView.findViewById(R.id.title_header);
        // This title starts hidden and is shown by the scroll listener; the header row also shows
        // the product title.
        header.setText(mProduct.getTitle());

        // setup nearby dealers
        dealersView = selfView.findViewById(R.id.product_selected_nearby_dealers);

        // In RTL languages the dealer strip's gradient image is swapped for a left-facing
        // drawable, to match the mirrored layout.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            ((ImageView) dealersView.findViewById(R.id.imageView12)).setImageResource(R.drawable.drawable_dark_left_gradient);
        }

        // When the product has neither related products nor related palettes, the strip is made
        // visible right away, provided there are dealers and it is currently INVISIBLE. A GONE
        // strip, as set when there are no dealers, is never revealed here.
        if (mProduct.getRelatedProducts().isEmpty() && mProduct.getRelatedPalettes().isEmpty()) {
            if (!DataStore.get().getDealerStore().mNearbyDealers.isEmpty() && selfView.findViewById(R.id.product_selected_nearby_dealers).getVisibility() == View.INVISIBLE) {
                selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.VISIBLE);
            }
        }
            ((TextView)selfView.findViewById(R.id.nearby_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_product_details_dealers_nearby));

        // Drives the title colour and the dealer strip's visibility from the first visible row.
        // The listener runs on every scroll callback, so each branch checks the current visibility
        // before changing it.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Row 0 is the header. While it is the first visible row, the title is set to a
                // fully transparent colour; after scrolling past it the title turns white.
                if (firstVisibleItem == 0) {
                    ((TextView)selfView.findViewById(R.id.title_header)).setTextColor(Color.parseColor("#00000000"));
                }
                else if (firstVisibleItem >= 1) {
                    ((TextView)selfView.findViewById(R.id.title_header)).setTextColor(Color.WHITE);
                }
                // Past the header, the strip appears if there are dealers. It is only switched
                // from INVISIBLE, so a GONE strip stays hidden.
                if (firstVisibleItem >= 1) {
                    if (!DataStore.get().getDealerStore().mNearbyDealers.isEmpty() && selfView.findViewById(R.id.product_selected_nearby_dealers).getVisibility() == View.INVISIBLE) {
                        selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Back at the top, the strip is hidden again only when both related lists are
                    // non-empty. For example, a product with palettes but no related products
                    // skips this branch and keeps the strip visible, provided there are dealers.
                    if (!mProduct.getRelatedProducts().isEmpty() && !mProduct.getRelatedPalettes().isEmpty()) {
                       if (selfView.findViewById(R.id.product_selected_nearby_dealers).getVisibility() == View.VISIBLE) {
                           selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.INVISIBLE);
                       }
                    }
                    else if (!DataStore.get().getDealerStore().mNearbyDealers.isEmpty() && selfView.findViewById(R.id.product_selected_nearby_dealers).getVisibility() == View.INVISIBLE){
                        selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.VISIBLE);
                    }
                }

            }
        });

        // populate nearby dealers
        if (!DataStore.get().getDealerStore().mNearbyDealers.isEmpty()) {
            // One inflated cell per nearby dealer, added to the strip's nearby_holder in list
            // order, with dividers between cells and a spacer after the last one.
            for (obj_dealer dealer : DataStore.get().getDealerStore().mNearbyDealers) {

                // Inflated with a null parent, so the layout params set just below are the only
                // ones the cell gets.
                View cell = getActivity().getLayoutInflater().inflate(R.layout.inflate_nearby_dealers_cell, null);

                // The dealer travels on the cell's tag, so the click listener reads it from the
                // clicked view rather than from the loop variable.
                cell.setTag(dealer);
                ((TextView)cell.findViewById(R.id.cell_header)).setText(dealer.getTitle());
                ((TextView)cell.findViewById(R.id.cell_subtitle)).setText(dealer.getDistanceString());

                // Each cell is as wide as the padded screen width minus 50dp and fills the strip's
                // height.
                cell.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                view_utils.getWidthOfPaddedScreen(getActivity()) - view_utils.dpToPx(getActivity(), 50),
                                ViewGroup.LayoutParams.MATCH_PARENT));

                ((LinearLayout)((custom_view_nearby_dealers)selfView.findViewById(R.id.product_selected_nearby_dealers)).mRoot.findViewById(R.id.nearby_holder)).addView(cell);

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The manager's data bundle passes the dealer to fragment_single_dealer,
                        // which is created with no arguments. setDataBundle must therefore be
                        // called before gotoFragment.
                        HashMap<String, Object> bundle = new HashMap<>();

                        bundle.put("dealer", view.getTag());

                        mManager.setDataBundle(bundle);
                        mManager.gotoFragment(new fragment_single_dealer(), R.id.fragment_holder);
                    }
                });

                // Adds a divider after every cell except the last. For example, with three
                // dealers, dividers follow the cells at index 0 and 1.
                if (DataStore.get().getDealerStore().mNearbyDealers.indexOf(dealer) != DataStore.get().getDealerStore().mNearbyDealers.size() - 1) {
                    // add divider
                    RelativeLayout divider = new RelativeLayout(getActivity());
                    // The divider is 2dp wide and 48dp tall, with a 16dp top margin, in light
                    // grey.
                    divider.setLayoutParams(new LinearLayout.LayoutParams(view_utils.dpToPx(getActivity(), 2), view_utils.dpToPx(getActivity(), 48)));
                    ((LinearLayout.LayoutParams)divider.getLayoutParams()).setMargins(0, view_utils.dpToPx(getActivity(), 16), 0, 0);
                    divider.setBackgroundColor(Color.parseColor("#DDDDDD"));



                    ((LinearLayout)((custom_view_nearby_dealers)selfView.findViewById(R.id.product_selected_nearby_dealers)).mRoot.findViewById(R.id.nearby_holder)).addView(divider);
                }
            }

        // create padding

            RelativeLayout divider = new RelativeLayout(getActivity());
            // A trailing 48 by 64dp empty view after the last cell, giving extra space at the end
            // of the strip.
            divider.setLayoutParams(new LinearLayout.LayoutParams(view_utils.dpToPx(getActivity(), 48), view_utils.dpToPx(getActivity(), 64)));
            ((LinearLayout)((custom_view_nearby_dealers)selfView.findViewById(R.id.product_selected_nearby_dealers)).mRoot.findViewById(R.id.nearby_holder)).addView(divider);

            // With dealers present the strip starts INVISIBLE, not GONE. This lets the scroll
            // listener's INVISIBLE checks reveal it.
            selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.INVISIBLE);
    }

    else {
        // With no dealers the strip is GONE. Every reveal in this class requires a non-empty
        // dealer list and an INVISIBLE strip, so it stays hidden.
        selfView.findViewById(R.id.product_selected_nearby_dealers).setVisibility(View.GONE);
    }

}

    /**
     * Rebuilds mData from scratch from mProduct and the two show-all flags. It is called in
     * onViewCreated and again when a show-all row is tapped, and the caller must then notify the
     * adapter. The order is: header; the palette section (label with padding, palettes, optional
     * show-all); the product section in the same form; then bottom padding.
     */
    private void setupData() {

        // Cleared first, so a rebuild after show-all replaces the rows instead of appending a
        // second copy.
        mData.clear();

        mData.add(new dual_container<String, Object>("header", mProduct));

        // The palette label and its padding are added only when there is at least one related
        // palette, so an empty section leaves no gap.
        if (mProduct.getRelatedPalettes().size() > 0) {
            mData.add(new dual_container<String, Object>("padding", 32));
            mData.add(new dual_container<String, Object>("pre_def_text", global_language_keys.string_product_details_label_related_colour_collections));
            mData.add(new dual_container<String, Object>("padding", 16));
        }

        // inner is the palette's index in the full related list, not in the shortened one. This
        // decides which row is "palette_last".
        int inner = 0;
        // Shows only the first three palettes while there are more than three and show-all is off.
        // subList gives a view of those entries.
        List<obj_palette> mList = (mProduct.getRelatedPalettes().size() > 3 && !mShowAllPal)?mProduct.getRelatedPalettes().subList(0, 3):mProduct.getRelatedPalettes();

        for (obj_palette pal : mList) {

            // The last row is marked only when the whole list is shown. With five palettes and
            // show-all off, inner goes 0 to 2 and never reaches 4, so all three rows are
            // "palette", each followed by 8dp padding. With exactly three palettes, index 2
            // becomes "palette_last" and gets no trailing padding.
            if (inner == mProduct.getRelatedPalettes().size() - 1 && (mShowAllPal || mProduct.getRelatedPalettes().size() <= 3)) {
                mData.add(new dual_container<String, Object>("palette_last", pal));
            }
            else {
                mData.add(new dual_container<String, Object>("palette", pal));
                mData.add(new dual_container<String, Object>("padding", 8));
            }

            inner++;
        }

        // The show-all row appears under the same condition that shortened the list. After the tap
        // sets mShowAllPal, the rebuild leaves it out.
        if (mProduct.getRelatedPalettes().size() > 3 && !mShowAllPal) {
            mData.add(new dual_container<String, Object>("show_all_palette", ""));
        }

        // count plays the same role for products as inner does for palettes. Product rows get no
        // padding between them.
        int count = 0;

        if (mProduct.getRelatedProducts().size() > 0) {
            mData.add(new dual_container<String, Object>("padding", 16));
            mData.add(new dual_container<String, Object>("pre_def_text", global_language_keys.string_product_details_label_additional_products));
            mData.add(new dual_container<String, Object>("padding", 16));
        }

        // Same rule as for palettes: the first three related products while there are more than
        // three and show-all is off.
        List<obj_product> mProdList = (!mShowAllProd && mProduct.getRelatedProducts().size() > 3)?mProduct.getRelatedProducts().subList(0, 3):mProduct.getRelatedProducts();

        for (obj_product product : mProdList) {
            // For example, with two related products, index 1 equals size minus 1 and size is at
            // most 3, so the second becomes "product_last".
            if (count == mProduct.getRelatedProducts().size() - 1 && (mShowAllProd || mProduct.getRelatedProducts().size() <= 3)) {
                mData.add(new dual_container<String, Object>("product_last", product));

            }
            else {
                mData.add(new dual_container<String, Object>("product", product));
            }

            count++;
        }


        if (mProduct.getRelatedProducts().size() > 3 && !mShowAllProd) {
            mData.add(new dual_container<String, Object>("show_all", ""));
        }

        // The bottom padding is 16dp without nearby dealers and 160dp when the dealer strip has
        // content.
        if (DataStore.get().getDealerStore().mNearbyDealers.isEmpty()) {
            mData.add(new dual_container<String, Object>("padding", 16));
        }
        else {
            mData.add(new dual_container<String, Object>("padding", 160));
        }

        Log.e("[ BRAND OPENED ]", "list constructed");

    }

    /**
     * Called with the manager that hosts this fragment. Besides storing it, it reads the product
     * from the manager's bundle only when no product was assigned directly, so a fragment created
     * by a product row keeps the product it was given.
     */
    @Override
    public void attachMaster(fragment_master fm) {

        mManager = fm;

        if (mProduct == null) {
            mProduct = (obj_product)fm.getDataBundle().get("product");
        }

    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColour;
    }

    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    /**
     * Callback for the header image. The id is ignored. It returns when the fragment has no
     * activity; otherwise it sets the bitmap on the UI thread, since the callback's thread is not
     * fixed by this code.
     */
    @Override
    public void bitmapReceived(int id, final Bitmap image) {

        android.app.Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView)selfView.findViewById(R.id.product_brand_opened_header_image)).setImageBitmap(image);
            }
        });

    }


    /**
     * Callback used by the list image loads that receive mRef. The bitmap goes into the holder's
     * loader image view when one is set, and otherwise into mImage. It is always applied on the UI
     * thread.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bitmap) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder.mLoaderImage == null) {
                    holder.mImage.setImageBitmap(bitmap);
                }
                else {
                    holder.mLoaderImage.setImageBitmap(bitmap);
                }
            }
        });

    }

    /**
     * Returning from a palette or product screen opened by a row tap, the list scrolls back so
     * that row sits at the recorded offset.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (lastCell != -1) {

            // The scroll is posted 10 ms later through a Handler on the current thread's looper,
            // so it runs after onResume has returned. lastCell is not reset, so every later resume
            // restores the same row until another row is tapped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelectionFromTop(lastCell, lastY);
                }
            }, 10);
        }

    }


    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * ArrayAdapter subclass whose own item list stays empty. Row count and content come from the
     * fragment's mData, and each getView call builds a fresh view through returnView and then
     * binds it by key.
     */
    private class brand_listview_adapter extends ArrayAdapter<String> {

        public brand_listview_adapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Fills a palette row's swatch strip with at most eight colours, and shows the "show all"
         * label when the palette has more than eight. Any exception is caught and printed;
         * swatches added before it stay in place.
         */
        private void populateLeftPal(View convertView, obj_palette mPalette) {

            int type = 0;

            try {

                if (mPalette.mTopPalId.equals("")) {
                    type = mPalette.mDisplayType;
                } else {
                    type = DataStore.get().getPaletteStore().getPaletteById(mPalette.mTopPalId).mDisplayType;
                }

                ((LinearLayout) convertView.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();

                // The label is only ever made visible here, which is enough because every row view
                // is built new before binding. For example, twelve colours give eight swatches and
                // a visible label.
                if (mPalette.getColours().size() > 8) {
                    convertView.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                }

                int item = 0;

                // subList keeps just the first eight colours; a palette with eight or fewer shows
                // all of them.
                List<obj_colour> mList = (mPalette.getColours().size() > 8)?mPalette.getColours().subList(0, 8):mPalette.getColours();

                for (obj_colour colour : mList) {

                    // Each swatch gets its index in the strip plus the colour, and is sized to
                    // cell_utils.getSwatchSize in both width and height.
                    ImageView img =
                            (ImageView) new cell_utils().getSwatch(item, getActivity(), colour);

                    img.setLayoutParams(new LinearLayout.LayoutParams(
                            cell_utils.getSwatchSize(getActivity()),
                            cell_utils.getSwatchSize(getActivity())));

                    ((LinearLayout)convertView.findViewById(R.id.leftpal_cell_col_holder)).addView(img);

                    item++;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Creates a new, unbound view for an mData entry according to its key. Every case except
         * default tags the view with a new view_holder, whose nameTag and mLoaderImage are set for
         * some keys. getView then fills in content, positions and listeners.
         */
        private View returnView(dual_container<String, Object> object, global_static_vars.view_holder holder) {

            global_static_vars.view_holder mHolder = (holder == null) ? new global_static_vars.view_holder() : new global_static_vars.view_holder();
            View mView;
            String key = object.getObject1();

            switch (key) {
                // The favourite button on the header is made INVISIBLE here, and getView's header
                // binding never changes its visibility.
                case "header": {
                    mView = list_utils.getView(getActivity(), 6, null);
                    mView.findViewById(R.id.cell_fav).setVisibility(View.INVISIBLE);
                    mView.setTag(mHolder);
                    break;
                }
                // ListView rows need AbsListView.LayoutParams, so the cell is wrapped in a
                // RelativeLayout that carries them. The inflated cell keeps RelativeLayout params
                // with 8dp start and end margins.
                case "palette": {

                    mView = new RelativeLayout(getActivity());
                    mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout)mView).addView(list_utils.getView(getActivity(), 3, null));
                    ((RelativeLayout.LayoutParams)mView.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams)mView.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    mView.setTag(mHolder);
                    break;
                }
                // Built the same way as a "palette" row. The two keys differ only in where
                // setupData places them: the last row gets no trailing padding.
                case "palette_last": {

                    mView = new RelativeLayout(getActivity());
                    mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    obj_palette mPalette;

                    if (((obj_palette) object.getObject2()).mTopPalId.equals("")) {
                        mPalette = ((obj_palette) object.getObject2());
                    } else {
                        mPalette = DataStore.get().getPaletteStore().getPaletteById(((obj_palette) object.getObject2()).mTopPalId);
                    }

                    int mLineType = mPalette.mDisplayType;

                    ((RelativeLayout)mView).addView(list_utils.getView(getActivity(), 3, null));
                    ((RelativeLayout.LayoutParams)mView.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams)mView.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));

                    mView.setTag(mHolder);
                    break;

                }
                case "colour": {
                    mView = list_utils.getView(getActivity(), 2, null);
                    mView.setTag(mHolder);

                    break;
                }
                // Centred text cell on a selectable outlined background. Its text, colour, size
                // and click handling are set in getView, which also wraps it in a container.
                case "show_all": {
                    mView = list_utils.getView(getActivity(), 1,
                            new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable));

                    ((TextView)mView).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    ((TextView)mView).setGravity(Gravity.CENTER);

                    mHolder.nameTag = "show_all";
                    mView.setTag(mHolder);
                    break;

                }case "show_all_palette": {
                    mView = list_utils.getView(getActivity(), 1,
                            new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable));

                    ((TextView)mView).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    ((TextView)mView).setGravity(Gravity.CENTER);

                    mHolder.nameTag = "show_all";
                    mView.setTag(mHolder);
                    break;

                }
                // "product" rows use a selectable background, while "product_last" is built with
                // default parameters. Both store the cell_image view as mLoaderImage, so the image
                // callback writes into it.
                case "product": {
                    mView = list_utils.getView(getActivity(), 4, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                    mHolder.nameTag = "product";
                    mHolder.mLoaderImage = ((custom_view_loader_imageview)mView.findViewById(R.id.cell_image));
                    mView.setTag(mHolder);
                    break;
                }
                case "product_last": {
                    mView = list_utils.getView(getActivity(), 4, null);
                    mHolder.nameTag = "product_last";
                    mHolder.mLoaderImage = ((custom_view_loader_imageview)mView.findViewById(R.id.cell_image));
                    mView.setTag(mHolder);
                    break;
                }
                case "text": {
                    mView = list_utils.getView(getActivity(), 1, null);
                    mView.setTag(mHolder);
                    break;
                }
                case "pre_def_text": {
                    mView = list_utils.getView(getActivity(), 1, null);
                    mView.setTag(mHolder);
                    break;
                }
                case "text_w_bg": {
                    mView = list_utils.getView(getActivity(), 1, new list_utils.viewParameters().instantiateWithBg(false, -1));
                    mHolder.nameTag = "text_w_bg";
                    mView.setTag(mHolder);
                    break;
                }
                // The payload is a height in dp. For example, ("padding", 32) gives a spacer 32dp
                // tall. The (int) cast unboxes an Integer, so any other payload type throws
                // ClassCastException.
                case "padding": {
                    mView = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(-1, view_utils.dpToPx(getActivity(), (int)object.getObject2()), false, 0));
                    mHolder.nameTag = "padding";
                    mView.setTag(mHolder);
                    break;
                } case "paddingw": {
                    mView = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(-1, view_utils.dpToPx(getActivity(), (int)object.getObject2()), false, android.graphics.Color.WHITE));
                    mHolder.nameTag = "paddingw";
                    mView.setTag(mHolder);
                    break;
                }
                // Unknown keys become a zero-size row with no tag. getView's default case does not
                // touch it, so such entries take no space.
                default: {
                    mView = new RelativeLayout(getActivity());
                    mView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    break;
                }
            }

            // Placeholder position. Palette and product bindings in getView overwrite it with the
            // real adapter position, which their click listeners read back.
            mHolder.mPosition = 0;

            return mView;
        }

        /**
         * Builds a new row with returnView, then binds it for the key at this position. Product
         * and show-all rows are returned wrapped in a fresh container. Every other key returns the
         * built view itself at the end.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View mView;

            if (convertView == null) {
                mView = returnView(mData.get(position), null);
            }
            else {
                mView = returnView(mData.get(position), (global_static_vars.view_holder)convertView.getTag());
            }

            String key = mData.get(position).getObject1();

            switch (key) {
                // The header row: product image, title, favourite state, up to three sell points,
                // and the HTML description, whose height is clamped with a read-more button when
                // it is long.
                case "header": {
                    mView.setBackgroundColor(Color.WHITE);

                    obj_product product = (obj_product)mData.get(position).getObject2();

                    global_static_vars.view_holder holder = new global_static_vars.view_holder();
                    holder.mPosition = position;
                    holder.mLoaderImage = (custom_view_loader_imageview)mView.findViewById(R.id.cell_image);
                    // Loads the product's main image into the header's cell_image through a holder
                    // carrying this position. The result arrives in bitmapReceived with a
                    // view_holder.
                    new cms_calls.getListProductImage(getResources(), position, holder, mRef, product.getMainImage(), false);

                    ((TextView)mView.findViewById(R.id.cell_text)).setMaxLines(1);
                    ((TextView)mView.findViewById(R.id.cell_text)).setText(product.getTitle());

                    int width = view_utils.getWidthOfPaddedScreen(getActivity());
                    // The clamped description height: a 0.65 fraction passed to
                    // getCellHeightRelativeToScreenHeight, used only when the text is long.
                    int maxHeight = view_utils.getCellHeightRelativeToScreenHeight(getActivity(), 0.65f);

                    Log.e(" POSSIBLE HEIGHT ", "" + view_utils.getHeight(getActivity(), Html.fromHtml(product.getDescription()), 19, width
                            , Typeface.DEFAULT, 16, 8, 16, 8));

                    float mMult = 0.65f;

                    // Length limit for the description is 0.65 times the padded screen width. For
                    // example, a width of 1000px gives a limit of 650.
                    float fHeight = width * mMult;

                    Log.e(" MAX HEIGHT ", "" + Math.round(fHeight));
                    Log.e(" SCREEN WIDTH ", "" + width);

                    // Favourites are a map keyed by the last-used group. The raw cast lets
                    // contains run on that group's list, and contains works on any object type.
                    if (((List<obj_product>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(product)) {
                        ((ImageView)mView.findViewById(R.id.cell_fav)).setImageResource(R.drawable.images_favourite_white_filled);
                    }
                    else {
                        ((ImageView)mView.findViewById(R.id.cell_fav)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    // getSellPoints must have at least three entries. Each non-empty one is shown
                    // with a bullet and also reveals header_segment. Empty ones keep the layout's
                    // own visibility.
                    if (!product.getSellPoints()[0].equals("")) {
                        ((TextView)mView.findViewById(R.id.header_sellpoint_1)).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.header_segment).setVisibility(View.VISIBLE);
                        ((TextView)mView.findViewById(R.id.header_sellpoint_1)).setText("▪ " + product.getSellPoints()[0]);
                    }
                    if (!product.getSellPoints()[1].equals("")) {
                        ((TextView)mView.findViewById(R.id.header_sellpoint_2)).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.header_segment).setVisibility(View.VISIBLE);
                        ((TextView)mView.findViewById(R.id.header_sellpoint_2)).setText("▪ " + product.getSellPoints()[1]);
                    }
                    if (!product.getSellPoints()[2].equals("")) {
                        ((TextView)mView.findViewById(R.id.header_sellpoint_3)).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.header_segment).setVisibility(View.VISIBLE);
                        ((TextView)mView.findViewById(R.id.header_sellpoint_3)).setText("▪ " + product.getSellPoints()[2]);
                    }

                    // The product is stored on the button so the shared listener reads it from the
                    // clicked view.
                    mView.findViewById(R.id.cell_fav).setTag(product);
                    mView.findViewById(R.id.cell_fav).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Toggles the product in the current group: it adds the product if
                            // absent and removes it otherwise. The button goes in as extra "view",
                            // so onSuccess updates exactly that icon. On failure the icon is left
                            // unchanged.
                            if (!((List<obj_product>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains((obj_product)view.getTag())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_product)view.getTag(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", view);

                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {

                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);

                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });

                                pod.call();

                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_product)view.getTag(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", view);

                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {
                                    }
                                });

                                pod.call();
                            }
                        }
                    });

                    // Clamps only when the measured text height minus 100 exceeds the limit and
                    // read-more was not tapped. With a width of 1000px the limit is 650: a
                    // measured 800 gives 700, which is clamped to maxHeight; a measured 740 gives
                    // 640, which is shown at full height.
                    if (view_utils.getHeight(getActivity(), Html.fromHtml(product.getDescription()), 19, width
                            , Typeface.DEFAULT, 16, 8, 16, 8) - 100 > (int)Math.round(fHeight) && !mReadMoreFlag){
                        ((TextView)mView.findViewById(R.id.cell_description)).setLayoutParams(
                                new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, maxHeight));

                        ((TextView)mView.findViewById(R.id.read_more_button)).setVisibility(View.VISIBLE);
                        ((TextView)mView.findViewById(R.id.read_more_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_read_more));
                        ((TextView)mView.findViewById(R.id.read_more_button)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // The flag is set before notifyDataSetChanged, so the rebind of
                                // the header takes the full-height branch. Hiding the tapped
                                // button also covers the current view until it is replaced.
                                mReadMoreFlag = true;
                                adapter.notifyDataSetChanged();

                                view.setVisibility(View.GONE);
                            }
                        });
                    }
                    else {
                        ((TextView)mView.findViewById(R.id.cell_description)).setLayoutParams(
                                new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        view_utils.getHeight(getActivity(), Html.fromHtml(product.getDescription()), 19, width
                                                , Typeface.DEFAULT, 16, 8, 16, 8)));
                    }

                        Log.e(" REVISED HEIGHT ", "" + ((TextView)mView.findViewById(R.id.cell_description)).getWidth());

                    ((TextView)mView.findViewById(R.id.cell_description)).setText(Html.fromHtml(product.getDescription()));
                    ((TextView)mView.findViewById(R.id.cell_description)).setMovementMethod(LinkMovementMethod.getInstance());


                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                        ((TextView)mView.findViewById(R.id.cell_description)).setTextDirection(View.TEXT_DIRECTION_RTL);
                    }

                    break;

                } case "palette_last":
                  case "palette": {

                    // Shared binding for "palette" and "palette_last". Storing the position in the
                    // row's holder lets one click listener find its palette in mData at tap time.
                    obj_palette mPal = (obj_palette) mData.get(position).getObject2();

                    ((global_static_vars.view_holder)mView.getTag()).mPosition = position;
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The position and row y are saved before leaving, so onResume can
                            // bring this row back to the same offset.
                            lastCell = ((global_static_vars.view_holder) view.getTag()).mPosition;
                            lastY = (int)view.getY();

                            fragment_palette_selected mFrag = new fragment_palette_selected();
                            mFrag.mPalette = (obj_palette) mData.get(((global_static_vars.view_holder) view.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(mFrag, R.id.fragment_holder);

                        }
                    });

                    ((TextView)mView.findViewById(R.id.leftpal_cell_title)).setText(mPal.getTitle());
                    ((TextView)mView.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + mPal.getColours().size()));

                        ((ImageView)mView.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);

                    // The row position goes on the favourite button's tag. The click handler looks
                    // up the palette with it when the button is tapped.
                    mView.findViewById(R.id.palette_fav_button).setTag(position);

                    // The icon is first reset to open and then set to filled when the palette is
                    // in the current group's favourites.
                    if (((List<obj_palette>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(((obj_palette)mData.get(position).getObject2()))) {
                        ((ImageView)mView.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    }

                    mView.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int pos = (int)view.getTag();

                            // Adds or removes the palette in the current group. On success the
                            // whole adapter is refreshed, which rebinds the icon from the
                            // favourites store. On failure nothing changes.
                            if (!((List<obj_palette>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains((obj_palette)mData.get(pos).getObject2())) {

                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_palette)mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            }
                            else {

                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_palette)mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            }
                        }
                    });

                    // Fills the swatch strip after the title and favourite state are bound.
                    populateLeftPal(mView, mPal);

                    mView.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    break;
                }
                // Shared binding for "product" and "product_last". The row's own view is returned
                // inside a new container, which carries the ListView layout params.
                case "product_last":
                case "product": {

                    // The position goes on the tag of the add button. The click handler uses it to
                    // read the product from mData when the button is tapped.
                    mView.findViewById(R.id.product_toggle_add).setTag(position);

                    obj_product product = (obj_product)mData.get(position).getObject2();



                    mView.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same add-or-remove toggle as the header's favourite button. Passing
                            // the button as extra "view" lets onSuccess swap only that icon,
                            // without refreshing the adapter.
                            if (!((List<obj_product>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains((obj_product)mData.get((int)v.getTag()).getObject2())) {

                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_product)mData.get((int)v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            } else {

                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_product)mData.get((int)v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            }

                        }
                    });

                    ((global_static_vars.view_holder)mView.getTag()).mPosition = position;
                    // Opens a new fragment_product_selected for the tapped product, with mProduct
                    // assigned directly so its attachMaster leaves the product as given. The
                    // scroll state is saved first for onResume.
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            lastCell = ((global_static_vars.view_holder) view.getTag()).mPosition;
                            lastY = (int)view.getY();

                            fragment_product_selected mFrag = new fragment_product_selected();
                            mFrag.mProduct = (obj_product) mData.get(((global_static_vars.view_holder) view.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(mFrag, R.id.fragment_holder);

                        }
                    });

                    // The icon reflects whether the product is in the current group's favourites
                    // at bind time.
                    if (((List<obj_product>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(product)) {
                        ((ImageView)mView.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                    }
                    else {
                        ((ImageView)mView.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    ((global_static_vars.view_holder)mView.getTag()).mLoaderImage = ((custom_view_loader_imageview)mView.findViewById(R.id.cell_image));

                    // Loads the product's promo image into the holder's mLoaderImage; the result
                    // comes back through mRef.
                    new cms_calls.getListProductImage(getResources(), -1, (global_static_vars.view_holder)mView.getTag(), mRef, product.getPromoImage(), true);

                    ((TextView)mView.findViewById(R.id.product_cell_header)).setText(product.getTitle());
                    ((TextView)mView.findViewById(R.id.product_cell_sellpoint1)).setText((product.getSellPoints()[0].equals(""))?"":"▪ " + product.getSellPoints()[0]);
                    ((TextView)mView.findViewById(R.id.product_cell_sellpoint2)).setText((product.getSellPoints()[1].equals(""))?"":"▪ " + product.getSellPoints()[1]);
                    ((TextView)mView.findViewById(R.id.product_cell_sellpoint3)).setText((product.getSellPoints()[2].equals(""))?"":"▪ " + product.getSellPoints()[2]);

                    RelativeLayout container = new RelativeLayout(getActivity());
                    container.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    // The cell gets RelativeLayout params with 8dp start and end margins inside
                    // the container.
                    mView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams)mView.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams)mView.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));

                    container.addView(mView);

                    // Returns the container here, so this case skips the method's final return.
                    return container;

                }
                // Shared binding for both show-all rows: a centred 80dp label in the show_all_blue
                // colour, inside a container that takes the tap.
                case "show_all_palette":
                case "show_all": {

                    RelativeLayout container = new RelativeLayout(getActivity());
                    container.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    ((TextView)mView).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView)mView).setTextColor(getResources().getColor(R.color.show_all_blue));

                    ((TextView)mView).setGravity(Gravity.CENTER);

                    mView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 80)));
                    ((RelativeLayout.LayoutParams)mView.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams)mView.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));

                    container.addView(mView);

                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // key is the entry key captured at bind time, and it decides which
                            // section expands.
                            switch (key) {
                                case "show_all_palette": {
                                    mShowAllPal = true;
                                    break;
                                }
                                case "show_all": {
                                    mShowAllProd = true;
                                    break;
                                }
                            }

                            // setupData must run before notifyDataSetChanged so the adapter sees
                            // the new row count. For example, with five palettes, the rebuild
                            // replaces three palette rows and the show-all row with five palette
                            // rows; the last of them is "palette_last".
                            setupData();
                            adapter.notifyDataSetChanged();

                        }

                    });

                    return container;
                }
                case "colour": {

                    obj_colour colour = (obj_colour)mData.get(position).getObject2();

                    ((TextView)mView.findViewById(R.id.cell_name)).setText(colour.mName);
                    ((TextView)mView.findViewById(R.id.cell_code)).setText(colour.mDisplayCode);
                    mView.findViewById(R.id.cell_parent).getBackground().setColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.MULTIPLY);

                    RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    mLayoutParams.setMargins(0, view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    mLayoutParams.setMarginStart(view_utils.dpToPx(getActivity(), 16));
                    mLayoutParams.setMarginEnd(view_utils.dpToPx(getActivity(), 16));

                    if (colour.isLight) {
                        ((ImageView)mView.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView)mView.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView)mView.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((ImageView)mView.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView)mView.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                        ((TextView)mView.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                    }

                    mView.setBackgroundColor(Color.WHITE);
                    mView.findViewById(R.id.cell_parent).setLayoutParams(mLayoutParams);

                    mView.findViewById(R.id.cell_fav_button).setTag(position);
                    mView.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!((List<obj_colour>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains((obj_colour)mData.get((int)view.getTag()).getObject2())) {

                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_colour)mData.get((int)view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            }
                            else {

                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_colour)mData.get((int)view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> extras) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();

                            }
                        }
                    });

                    ((global_static_vars.view_holder)mView.getTag()).mPosition = position;
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            lastCell = ((global_static_vars.view_holder) view.getTag()).mPosition;
                            lastY = (int)view.getY();

                            fragment_colour_selected mFrag = new fragment_colour_selected();
                            mFrag.mColour = (obj_colour) mData.get(((global_static_vars.view_holder) view.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(mFrag, R.id.fragment_holder);

                        }
                    });

                    if (((List<obj_colour>)(List)DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(colour)) {
                        ((ImageView)mView.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    }
                    else {
                        ((ImageView)mView.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    if (colour.isTexture()) {
                        mView.findViewById(R.id.cell_mipmap_layer).setTag(position);
                        int width = view_utils.getWidthOfPaddedScreen(getActivity());
                        new cell_utils().getSpecialtyColour(position, getActivity(), colour, (ImageView)mView.findViewById(R.id.cell_mipmap_layer), new Point(width - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 104)));
                    }

                    break;
                }
                // "pre_def_text" payloads are language keys, resolved through the language store
                // and upper-cased. A "text" payload is used as the string itself. Both are grey
                // and get 16dp start padding plus 8dp top and bottom.
                case "text_w_bg":
                    case "pre_def_text":
                case "text": {

                    ((TextView)mView).setText(
                            (key.equals("pre_def_text") || key.equals("text_w_bg"))?DataStore.get().getLanguageStore().getString((global_language_keys)mData.get(position).getObject2()).toUpperCase():(String)mData.get(position).getObject2());
                    ((TextView)mView).setTextColor(Color.parseColor("#888888"));
                    mView.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    break;
                }
                default: {
                    break;
                }
            }

            return mView;
        }

        @Override
        public int getCount() {
            // The row count is the size of mData, so it changes after setupData rebuilds the list
            // and the adapter is notified.
            return mData.size();
        }
    }



}
