/*
 * Shows one product brand as a scrolling list: a header row with the brand image, title, favourite
 * toggle and a description that can be clamped behind a read-more button, then an overview label
 * and one cell per product. attachMaster must run first, because it stores the master and reads
 * the brand and the adding flag from the shared data bundle. onViewCreated then reads an optional
 * area, builds mDataStructure and binds the adapter, which turns each (tag, payload) entry into a
 * row by its tag. Tapping a product either opens the product page or, in the adding flow, assigns
 * it to the area and adds a shopping-list item.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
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
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_callback;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements both bitmap callbacks so image loaders started for the header and the product rows
 * can hand their bitmaps back to this fragment.
 */
public class fragment_product_brand_opened extends extended_fragment implements bitmap_callback, bitmap_list_callback {

    /**
     * Static, so the brand is shared by every instance and kept across reattachment. attachMaster
     * replaces it only when the bundle's "product" entry is a brand. A bundle whose "product" key
     * was overwritten with an obj_product by a row tap therefore leaves the previous brand in
     * place.
     */
    private static obj_product_brand mBrand; // current brand context being viewed by app
    private LinearLayout mProductList;
    private View selfView;
    private ListView mListView;
    private brand_listview_adapter mAdapter;
    /**
     * This fragment as the list callback. It is handed to the header and product image loaders so
     * their results come back through bitmapReceived(holder, bitmap).
     */
    private bitmap_list_callback mRef = this;
    private fragment_master mManager;
    /**
     * Row model read by the adapter. Each entry pairs a row tag such as "padding", "header",
     * "pre_def_text" or "product" with its payload: a dp height, the brand, a language key or a
     * product. getCount returns its size, so list positions map straight to entry indexes.
     */
    private LinkedList<dual_container<String,Object>> mDataStructure = new LinkedList<>();
    /**
     * Set when the read-more button is tapped and never cleared here, so every later bind of the
     * header uses the full measured description height.
     */
    private boolean mReadMoreFlag = false;
    private boolean mShowAllProd = false;
    private boolean mShowAllPal = false;

    // EXTENSION STRUCTURES
    private obj_project.obj_project_img_area mArea;
    /**
     * True only when the bundle holds "adding" as true; product taps then attach the product to
     * mArea instead of opening the product page. mArea comes from the bundle's "area" key and,
     * when set, also restricts which products are listed.
     */
    private boolean mAdding = false;

    /**
     * Inflates the layout through setupFragment and sets the layout direction from the current
     * language, right-to-left when that language is RTL.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = setupFragment(R.layout.fragment_layout_product_brand_opened_new,inflater);
        getView().setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return getView();
    }

    /**
     * Relies on attachMaster having already set mManager and mBrand. mArea has to be read before
     * setupData, because a non-null area makes setupData filter the products. After building the
     * rows, a brand-selected analytic carrying the brand id is posted and the adapter is bound to
     * the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // FOR EXTENSION
        if(mManager.getDataBundle() != null) {
            // The area key is present only in the extension flow; without it mArea stays null and
            // every product of the brand is listed.
            if(mManager.getDataBundle().containsKey("area"))
                mArea = (obj_project.obj_project_img_area)mManager.getDataBundle().get("area");
        }

        // Rows are built before the adapter is attached; nothing here calls notifyDataSetChanged
        // afterwards, so the list's first layout already needs the full data.
        setupData();
        new network_analytics().Builder(getActivity())
                .setType(network_analytics.StatType.PRODUCT_BRAND_SELECTED)
                .setScreen(network_analytics.ScreenName.PRODUCT_BRAND_DETAILS)
                .setExtras(mBrand.getId())
                .create()
                .postAnalytic();

        // SETUP LISTVIEW
        mListView = selfView.findViewById(R.id.product_brand_opened_listview);
        // The layout id given to the ArrayAdapter is never inflated, because the overridden
        // getView builds every row itself.
        mAdapter = new brand_listview_adapter(getActivity(),android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // i is the index of the first visible row. While it is 0 or 1 (the top padding or the
            // brand header), the bar gets the same "null" text that getHeader returns. From row 2
            // onward it shows the brand title. For example, scrolling until the 32dp padding row
            // at index 2 is topmost switches the bar to the title.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if(i<2) {
                    mManager.mOptionsCallback.setHeader("null");
                }else{
                    mManager.mOptionsCallback.setHeader(mBrand.getTitle());
                }
            }
        });
    }

    /**
     * Clears and rebuilds mDataStructure, so repeated calls never duplicate rows. The fixed order
     * is 48dp padding, brand header, 32dp padding, overview label key and 16dp padding, then each
     * product followed by 4dp padding. A brand with two listed products gives 9 entries; with
     * none, only the 5 fixed ones.
     */
    private void setupData() {
        // setup data structure for listview to parse
        mDataStructure.clear();
        mDataStructure.add(new dual_container("padding",48));
        mDataStructure.add(new dual_container("header",mBrand));
        mDataStructure.add(new dual_container("padding",32));
        mDataStructure.add(new dual_container("pre_def_text", global_language_keys.string_products_list_label_overview));
        mDataStructure.add(new dual_container("padding",16));
        for(obj_product object : mBrand.getProducts()) {
            // With an area set, a product is kept only if the bundle's "products" list contains
            // it, compared by equals. That key must then hold a LinkedList of products.
            if(mArea == null || ((LinkedList<obj_product>)mManager.getDataBundle().get("products")).contains(object)) {
                mDataStructure.add(new dual_container("product", object));
                mDataStructure.add(new dual_container("padding", 4) );
            }
        }
        Log.e("[ BRAND OPENED ]","list constructed");
    }



    /**
     * Must be called before the view lifecycle methods, which dereference mManager. It reads
     * "product" and the optional "adding" flag; when "adding" is missing, mAdding stays false.
     */
    @Override
    public void attachMaster(fragment_master fragmentMaster) {
        this.mManager = fragmentMaster;
        if(fragmentMaster.getDataBundle().get("product") instanceof obj_product_brand)
            mBrand = (obj_product_brand)mManager.getDataBundle().get("product");
        if(mManager.getDataBundle().containsKey("adding")) // for product adding flow
            mAdding = (Boolean)mManager.getDataBundle().get("adding");

    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColour;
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
     * The position argument is ignored: any bitmap delivered this way goes into the layout's
     * header image. The work is posted to the UI thread so the view is touched only there, and it
     * is skipped once the fragment has no activity.
     */
    @Override
    public void bitmapReceived(int position, final Bitmap bmap) {
        if(getActivity()!= null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_header = selfView.findViewById(R.id.product_brand_opened_header_image);
                    iv_header.setImageBitmap(bmap);
                }
            });
        }
    }

    /**
     * Returns the literal text "null", the same value onScroll sets while the brand header is at
     * the top.
     */
    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * Puts the bitmap into the holder's loader image when one was set, as the header and product
     * rows do with cell_image; otherwise it goes into mImage. It runs on the UI thread and only
     * while an activity is attached.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        if(getActivity() != null) {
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
    }

    /**
     * Extends ArrayAdapter<String> but stores no strings. getCount and getView read mDataStructure
     * directly, so code that changes that list must call notifyDataSetChanged to refresh the rows.
     */
    private class brand_listview_adapter extends ArrayAdapter<String> {

        /* construct
        general one-shot constructor
         */
        public brand_listview_adapter(Context context, int view_layout){
            super(context,view_layout);
        }

        /**
         * Builds a new row view for the entry's tag, stores it in the shared field view and also
         * returns it; getView reads that field right afterwards. Both branches of the ternary
         * create a new holder, so the holder from a recycled view is not read and every call
         * builds a fresh view.
         */
        private View returnView(dual_container<String,Object> view_data, global_static_vars.view_holder vh) {
            global_static_vars.view_holder holder = vh == null ? new global_static_vars.view_holder() : new global_static_vars.view_holder();

            // Each case tags its view with the holder. nameTag records the row kind for rows that
            // need it, and mLoaderImage marks the ImageView that a later bitmap should fill.
            switch (view_data.getObject1()) {
                case "text":
                case "pre_def_text":
                    view = list_utils.getView(getActivity(),1,null);
                    view.setTag(holder);
                    break;
                case "text_w_bg":
                    view = list_utils.getView(getActivity(),1,new list_utils.viewParameters().instantiateWithBg(false,-1));
                    holder.nameTag = "text_w_bg" ;
                    view.setTag(holder);
                    break;
                case "palette":
                    view = new RelativeLayout(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    obj_palette obj;
                    // An empty mTopPalId means the palette stands alone. Otherwise the row is
                    // drawn from its top palette, fetched by id from the palette store.
                    if(((obj_palette)view_data.getObject2()).mTopPalId.equals("")) // not family palette
                        obj = (obj_palette)view_data.getObject2();
                    else //  family palette with main palette
                        obj = DataStore.get().getPaletteStore().getPaletteById(((obj_palette)view_data.getObject2()).mTopPalId);
                    // Display type 0 adds list_utils view kind 3 and type 1 adds kind 8; type -1
                    // adds nothing to the container.
                    switch(obj.mDisplayType) {
                        case -1:
                            break;
                        case 0:
                            ((RelativeLayout) view).addView(list_utils.getView(getActivity(), 3, null));
                            break;
                        case 1:
                            ((RelativeLayout) view).addView(list_utils.getView(getActivity(), 8, null));
                            break;
                    }
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),8));
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),8));
                    view.setTag(holder);
                    break;
                // Built exactly like the "palette" row, including the 8dp start and end margins on
                // leftpal_parent.
                case "palette_last":
                    view = new RelativeLayout(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    obj_palette obj_2;
                    if(((obj_palette)view_data.getObject2()).mTopPalId.equals("")) // not family palette
                        obj_2 = (obj_palette)view_data.getObject2();
                    else //  family palette with main palette
                        obj_2 = DataStore.get().getPaletteStore().getPaletteById(((obj_palette)view_data.getObject2()).mTopPalId);
                    switch(obj_2.mDisplayType) {
                        case -1:
                            break;
                        case 0:
                            ((RelativeLayout) view).addView(list_utils.getView(getActivity(), 3, null));
                            break;
                        case 1:
                            ((RelativeLayout) view).addView(list_utils.getView(getActivity(), 8, null));
                            break;
                    }
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),8));
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),8));
                    view.setTag(holder);
                    break;
                // The same outlined, selectable text row as "show_all"; getView wraps it and wires
                // the palette show-all click.
                case "show_all_palette":
                    view = list_utils.getView(getActivity(),1,new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable)); // LABELLED AS 'show all'
                    holder.nameTag = "show_all";
                    view.setTag(holder);
                    break;
                case "colour":
                    view = list_utils.getView(getActivity(),2,null);
                    view.setTag(holder);
                    break;
                case "product":
                    // Product cells use list_utils kind 4 with a selectable outline; cell_image
                    // becomes the target for the promo image bitmap.
                    view = list_utils.getView(getActivity(),4,new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                    holder.nameTag = "product";
                    holder.mLoaderImage = view.findViewById(R.id.cell_image);
                    view.setTag(holder);
                    break;
                case "product_last":
                    // Same cell as "product" but without the outlined background.
                    view = list_utils.getView(getActivity(),4,null);
                    holder.nameTag = "product_last";
                    holder.mLoaderImage = view.findViewById(R.id.cell_image);
                    view.setTag(holder);
                    break;
                case "show_all":
                    view = list_utils.getView(getActivity(),1,new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable));
                    holder.nameTag = "show_all";
                    view.setTag(holder);
                    break;
                case "padding":
                    // The payload is a height in dp, converted to pixels for a full-width spacer;
                    // an entry holding 48 gives a row 48dp tall.
                    view = list_utils.getView(getActivity(),5,new list_utils.viewParameters().instantiateWithAllVars(ViewGroup.LayoutParams.MATCH_PARENT,view_utils.dpToPx(getActivity(),(int)view_data.getObject2()),false,0));
                    holder.nameTag = "padding";
                    view.setTag(holder);
                    break;
                case "paddingw":
                    // Differs from "padding" only in the last view parameter, -1 instead of 0.
                    view = list_utils.getView(getActivity(),5,new list_utils.viewParameters().instantiateWithAllVars(ViewGroup.LayoutParams.MATCH_PARENT,view_utils.dpToPx(getActivity(),(int)view_data.getObject2()),false,-1));
                    holder.nameTag = "paddingw";
                    view.setTag(holder);
                    break;
                case "header":
                    // The header cell, kind 6, holds cell_image, cell_text, cell_fav,
                    // cell_description and read_more_button, which getView fills.
                    view = list_utils.getView(getActivity(),6,null);
                    view.setTag(holder);
                    break;
                // Unknown tags get an empty zero-sized row, so a stray tag takes up no space in
                // the list.
                default:
                    view = new RelativeLayout(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    view.setTag(holder);
                    break;
            }
            // Placeholder only; getView overwrites mPosition with the real row index.
            holder.mPosition = 0;

            return view;
        }

        /**
         * Shared between returnView and getView: returnView assigns it and getView binds and
         * returns it, so the two calls must run back to back on one thread.
         */
        private View view;

        /**
         * Always builds a new row through returnView, then binds it by its tag. Product and
         * show-all rows are returned inside a new RelativeLayout so their side margins apply;
         * every other row returns the built view itself.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            dual_container<String,Object> view_data = mDataStructure.get(position);
            if(convertView == null){
                view = returnView(view_data,null);
            }else{
                view = returnView(view_data,(global_static_vars.view_holder) convertView.getTag());
            }
            // Every tag set by returnView is a plain holder, so the cast to dual_container throws
            // and the fallback assigns the position. If both casts fail, the position keeps its
            // placeholder value.
            try{
                global_static_vars.view_holder holder = ((global_static_vars.view_holder)((dual_container<Object,Object>)view.getTag()).getObject1());
                holder.mPosition = position;
            }
            catch(Exception e){
                try {
                    global_static_vars.view_holder holder = (global_static_vars.view_holder) (view.getTag());
                    holder.mPosition = position;
                }catch(Exception ee){

                }
            }
            String name = view_data.getObject1();
            switch(name) {
                case "header":
                    view.setBackgroundColor(Color.WHITE);
                    // The image loader gets its own holder aimed at cell_image, so the reply lands
                    // in this row through bitmapReceived(holder, bitmap).
                    obj_product_brand obj = (obj_product_brand)view_data.getObject2();
                    global_static_vars.view_holder h = new global_static_vars.view_holder();
                    h.mPosition = position;
                    h.mLoaderImage = view.findViewById(R.id.cell_image);
                    new cms_calls.getListProductImage(getResources(),position,h,mRef,obj.getMainImage(),false);
                    ((TextView)view.findViewById(R.id.cell_text)).setText(obj.getTitle());
                    // All sizes here are in pixels. textHeight is the height the description would
                    // take when rendered at the padded screen width, measured before it is set on
                    // the view.
                    int v_width = view_utils.getWidthOfPaddedScreen(getActivity());
                    int imageHeight = view_utils.getCellHeightRelativeToScreenHeight(getActivity(),.65f);
                    int textHeight = view_utils.getHeight(getActivity(),Html.fromHtml(obj.getDescription()),18,v_width,Typeface.DEFAULT,16,8,16,8);
                    Log.e(" POSSIBLE HEIGHT ",""+textHeight);
                    // The clamp threshold is 65% of the padded width; a 1000px width gives 650.
                    float too_big_val = ((float)v_width) *.65f;
                    Log.e(" MAX HEIGHT ",""+ Math.round(too_big_val ) );
                    Log.e(" SCREEN WIDTH ", ""+v_width );
                    // Favourites are checked in the last-selected group; the icon starts filled
                    // when the brand is already saved there.
                    if(DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(obj))
                        ((ImageView)view.findViewById(R.id.cell_fav)).setImageResource(R.drawable.images_favourite_white_filled);
                    else
                        ((ImageView)view.findViewById(R.id.cell_fav)).setImageResource(R.drawable.images_favourite_white_open);
                    view.findViewById(R.id.cell_fav).setTag(obj);
                    view.findViewById(R.id.cell_fav).setVisibility(View.VISIBLE);
                    // The brand is read back from the button's tag. The pod gets the button as its
                    // extra "view" so onSuccess can flip that icon; on failure the icon is left
                    // unchanged.
                    view.findViewById(R.id.cell_fav).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable)view.getTag())){
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(),(obj_interface_favourable)view.getTag(),DataStore.get().gSetLastGroup());
                                pod.addExtra("view",view);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }
                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }else{
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(),(obj_interface_favourable)view.getTag(),DataStore.get().gSetLastGroup());
                                pod.addExtra("view",view);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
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

                    // With a 650 threshold, an 800px description (800 - 100 = 700 > 650) is
                    // clamped to the image-cell height and gets a read-more button, while a 700px
                    // one (600) is shown at full height. Once mReadMoreFlag is set, the full
                    // height is always used.
                    if(textHeight-100>Math.round(too_big_val ) && !mReadMoreFlag){
                        view.findViewById(R.id.cell_description).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,imageHeight));
                        view.findViewById(R.id.read_more_button).setVisibility(View.VISIBLE);
                        ((TextView)view.findViewById(R.id.read_more_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_read_more));
                        view.findViewById(R.id.read_more_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Setting the flag and then notifying rebuilds the header row at
                                // the full textHeight; the tapped button is also hidden on the old
                                // view.
                                mReadMoreFlag = true;
                                mAdapter.notifyDataSetChanged();
                                view.setVisibility(View.GONE);
                            }
                        });
                    }
                    else{
                        view.findViewById(R.id.cell_description).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,textHeight));
                    }
                    Log.e(" REVISED HEIGHT ", ""+((TextView)view.findViewById(R.id.cell_description)).getWidth() );
                    // The description reads right-to-left for RTL languages; it is shown as
                    // HTML-converted text.
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        ((TextView)view.findViewById(R.id.cell_description)).setTextDirection(View.TEXT_DIRECTION_RTL);
                    ((TextView)view.findViewById(R.id.cell_description)).setText(Html.fromHtml(obj.getDescription()));
                    // Hides the description when the converted HTML renders to no text at all.
                    if(((TextView)view.findViewById(R.id.cell_description)).getText().toString().equals(""))
                        view.findViewById(R.id.cell_description).setVisibility(View.GONE);
                    break;
                // The payload is a language key resolved through the language store. The text is
                // grey, with 16dp start padding and no vertical padding.
                case "pre_def_text":
                    ((TextView) view).setText(DataStore.get().getLanguageStore().getString((global_language_keys)((dual_container<String,Object>)mDataStructure.get(position)).getObject2()));
                    ((TextView) view).setTextColor(Color.parseColor("#888888"));
                    view.setPaddingRelative(view_utils.dpToPx(getActivity(),16),view_utils.dpToPx(getActivity(),0),0,view_utils.dpToPx(getActivity(),0));
                    break;
                // The payload here is already a literal string, and 8dp of top and bottom padding
                // is added.
                case "text":
                    ((TextView) view).setText((String)mDataStructure.get(position).getObject2());
                    ((TextView) view).setTextColor(Color.parseColor("#888888"));
                    view.setPaddingRelative(view_utils.dpToPx(getActivity(),16),view_utils.dpToPx(getActivity(),8),0,view_utils.dpToPx(getActivity(),8));
                    break;
                case "text_w_bg":
                    ((TextView) view).setText(DataStore.get().getLanguageStore().getString((global_language_keys)((dual_container<String,Object>)mDataStructure.get(position)).getObject2()));
                    ((TextView) view).setTextColor(Color.parseColor("#888888"));
                    view.setPaddingRelative(view_utils.dpToPx(getActivity(),16),view_utils.dpToPx(getActivity(),0),0,view_utils.dpToPx(getActivity(),0));
                    break;
                // The built text view gets an 80dp height and 8dp side margins inside a new
                // RelativeLayout, and the wrapper takes the click. The click sets mShowAllPal,
                // rebuilds the rows and notifies the list.
                case "show_all_palette":
                    RelativeLayout rl = new RelativeLayout(getActivity());
                    rl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((TextView)view).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView)view).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView)view).setGravity(Gravity.CENTER);
                    ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(),80)));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),8));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),8));
                    rl.addView(view);
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mShowAllPal = true;
                            setupData();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    return rl;
                // Built like the palette show-all row, but the click sets mShowAllProd before
                // rebuilding the rows and notifying the list.
                case "show_all":
                    RelativeLayout rl_2 = new RelativeLayout(getActivity());
                    rl_2.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((TextView)view).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView)view).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView)view).setGravity(Gravity.CENTER);
                    ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(),80)));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),8));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),8));
                    rl_2.addView(view);
                    rl_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mShowAllProd = true;
                            setupData();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    return rl_2;
                case "colour":
                    // The cell background is tinted with the colour's sRGB hex using MULTIPLY.
                    // Light colours get charcoal text and icon and all others white, so the labels
                    // contrast with the swatch.
                    obj_colour colour = (obj_colour) mDataStructure.get(position).getObject2();
                    ((TextView)view.findViewById(R.id.cell_name)).setText(colour.mName);
                    ((TextView)view.findViewById(R.id.cell_code)).setText(colour.mDisplayCode);
                    view.findViewById(R.id.cell_parent).getBackground().setColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.MULTIPLY);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0,view_utils.dpToPx(getActivity(),8),0,view_utils.dpToPx(getActivity(),8));
                    layoutParams.setMarginStart(view_utils.dpToPx(getActivity(),16));
                    layoutParams.setMarginEnd(view_utils.dpToPx(getActivity(),16));
                    if(colour.isLight){
                        ((ImageView)view.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView)view.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView)view.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    }
                    else{
                        ((ImageView)view.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView)view.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                        ((TextView)view.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                    }
                    view.setBackgroundColor(Color.WHITE);
                    view.findViewById(R.id.cell_parent).setLayoutParams(layoutParams);
                    // The favourite button stores the row index, and the click reads the colour
                    // back from mDataStructure at that index. onSuccess redraws the whole list so
                    // the icon reflects the new state.
                    view.findViewById(R.id.cell_fav_button).setTag(position);
                    view.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable)mDataStructure.get((int)view.getTag()).getObject2())){
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(),(obj_interface_favourable)mDataStructure.get((int)view.getTag()).getObject2(),DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }else{
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(),(obj_interface_favourable)mDataStructure.get((int)view.getTag()).getObject2(),DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    // The icon starts filled when the colour is already a favourite in the
                    // last-selected group.
                    if(DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(colour)){
                        ((ImageView)view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled); // FILLED
                    }else{
                        ((ImageView)view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open); // OPEN
                    }

                    // Textured colours load an overlay into cell_mipmap_layer sized to the padded
                    // width minus 32dp by 104dp; the layer's tag holds the row index.
                    if(colour.isTexture()) {
                        view.findViewById(R.id.cell_mipmap_layer).setTag(position);
                        int measuredWidth = view_utils.getWidthOfPaddedScreen(getActivity());
                        new cell_utils().getSpecialtyColour(position, getActivity(), colour, (ImageView) view.findViewById(R.id.cell_mipmap_layer), new Point(measuredWidth - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 104)));
                    }
                    break;
                case "product_last":
                case "product":
                    // The toggle and the holder both get the current index, because the row click
                    // and the toggle click read the product back from mDataStructure by that
                    // index.
                    view.findViewById(R.id.product_toggle_add).setTag(position);
                    ((global_static_vars.view_holder)view.getTag()).mPosition = position;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Overwrites the bundle's "product" key with the tapped obj_product,
                            // which the product page or the adding flow then uses.
                            HashMap<String,Object> bundle = mManager.getDataBundle();
                            bundle.put("product",mDataStructure.get(((global_static_vars.view_holder)view.getTag()).mPosition).getObject2());
                            mManager.setDataBundle(bundle);
                            // Outside the adding flow, the tap opens fragment_product_selected in
                            // fragment_holder.
                            if(!mAdding) {
                                mManager.gotoFragment(new fragment_product_selected(),R.id.fragment_holder);
                            }else{
                                // adding flow: attach the product to the area and add it to the shopping list
                                mArea.mAssocProduct = (obj_product)mDataStructure.get(((global_static_vars.view_holder)view.getTag()).mPosition).getObject2();
                                mArea.mCheckProduct = false;
                                // info must be a String array with at least three entries; entries
                                // 0, 1 and 2 are passed to add_item around the product id.
                                String[] info = (String[])mManager.getDataBundle().get("info");
                                // After the item is added, the fragment goes back two steps on the
                                // UI thread; if it has lost its activity by then, nothing happens.
                                // The error and removed callbacks do nothing.
                                DataStore.get().getShoppingListStore().add_item(info[0],mArea.mAssocProduct.getId(),info[1],info[2],true,new data_shopping_list_store.shopping_list_callback() {
                                    @Override
                                    public void __sl_item_added() {
                                        android.app.Activity act = getActivity();
                                        if(act == null) return;
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mManager.goBack(2,R.id.fragment_holder);
                                            }
                                        });
                                    }

                                    @Override
                                    public void __sl_item_error() {

                                    }

                                    @Override
                                    public void __sl_item_removed() {

                                    }
                                });
                            }
                        }
                    });
                    // Toggles the product as a favourite in the last group: it is removed when
                    // present and added otherwise. The tapped icon flips only when the pod reports
                    // success.
                    view.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable)mDataStructure.get((int)v.getTag()).getObject2())){
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(),(obj_interface_favourable)mDataStructure.get((int)v.getTag()).getObject2(),DataStore.get().gSetLastGroup());
                                pod.addExtra("view",v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }
                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }else{
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(),(obj_interface_favourable)mDataStructure.get((int)v.getTag()).getObject2(),DataStore.get().gSetLastGroup());
                                pod.addExtra("view",v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String,Object> extras) {
                                        ((ImageView)extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }
                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    // The initial icon shows whether the product is already a favourite in the
                    // last group.
                    if(DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable)view_data.getObject2()))
                        ((ImageView)view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                    else
                        ((ImageView)view.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                    ((global_static_vars.view_holder)view.getTag()).mPosition = position;
                    ((global_static_vars.view_holder)view.getTag()).mLoaderImage =  view.findViewById(R.id.cell_image);
                    // Loads the promo image into the holder's cell_image through
                    // bitmapReceived(holder, bitmap), with the request's file path set under the
                    // cache path as product_<id>.jpg.
                    new image_fetch().Builder()
                            .setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                            .setCommands(((obj_product)view_data.getObject2()).getPromoImage())
                            .setCallback(mRef)
                            .addHolder(((global_static_vars.view_holder)view.getTag()))
                            .setPosition(-1)
                            .setFilepath(DataStore.get().getCacheManager().imageCachePath+"product_"+((obj_product)view_data.getObject2()).getId()+".jpg")
                            .create()
                            .post();

                    // The new tag shows only when the product has a change badge and
                    // mProductBadgeCount.mLeft is false; INVISIBLE keeps its space so the layout
                    // does not shift. Each of the three sell-point lines gets a "▪ " prefix unless
                    // it is empty, so getSellPoints must hold at least three entries.
                    if(((obj_product)view_data.getObject2()).getChangeBadge() && !DataStore.get().mProductBadgeCount.mLeft)
                        view.findViewById(R.id.product_new_tag).setVisibility(View.VISIBLE);
                    else
                        view.findViewById(R.id.product_new_tag).setVisibility(View.INVISIBLE);
                    ((TextView)view.findViewById(R.id.product_cell_header)).setText(((obj_product)view_data.getObject2()).getTitle());
                    ((TextView)view.findViewById(R.id.product_cell_sellpoint1)).setText(
                            !((obj_product)view_data.getObject2()).getSellPoints()[0].equals("") ? "▪ "+((obj_product)mDataStructure.get(position).getObject2()).getSellPoints()[0] : "");
                    ((TextView)view.findViewById(R.id.product_cell_sellpoint2)).setText(
                            !((obj_product)view_data.getObject2()).getSellPoints()[1].equals("") ? "▪ "+((obj_product)mDataStructure.get(position).getObject2()).getSellPoints()[1] : "");
                    ((TextView)view.findViewById(R.id.product_cell_sellpoint3)).setText(
                            !((obj_product)view_data.getObject2()).getSellPoints()[2].equals("") ? "▪ "+((obj_product)mDataStructure.get(position).getObject2()).getSellPoints()[2] : "");
                    // Wraps the cell so its 8dp start and end margins take effect inside the list
                    // row.
                    RelativeLayout rl_1 = new RelativeLayout(getActivity());
                    rl_1.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),8));
                    ((RelativeLayout.LayoutParams)view.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),8));
                    rl_1.addView(view);
                    return rl_1;
            }

            // Rows without a wrapper are returned as built.
            return view;
        }

        /**
         * One row for each mDataStructure entry.
         */
        @Override
        public int getCount() {
            return mDataStructure.size();
        }
    }


}
