/*
 * Shows a list of product brands for the current product group, "i" for interior or "e" for
 * exterior, and opens the selected brand or the product wizard. generate_data rebuilds
 * mCurrentData as a list of tagged rows ("space", "product_wizard", "text", "brand"), and the
 * inner brands_adapter picks a cell layout from each row's tag and starts image fetches whose
 * bitmaps come back through bitmapReceived. Switching the segment page calls pageSwitched, which
 * stores the new group in DataStore, rebuilds the rows and refreshes the list. The brand filter
 * used in adding mode only works if attachMaster has read "adding" and "colour" from the master's
 * data bundle before generate_data runs.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.package_custom_views.custom_view_16_9_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_globals.global_static_vars.view_holder;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the fragment, as the bitmap callback for its own image fetches, and as the listener for
 * segment page switches and the navigation bar's extra button.
 */
public class fragment_products extends extended_fragment implements bitmap_list_callback, segment_page_listener, bar_button_listener {

    //The adapter to populate the brands (products) list with
    private brands_adapter mAdapter;
    //Assigned view on creation
    private View selfView;
    //Array that holds generated data to display to the user
    private ArrayList<dual_container<String, Object>> mCurrentData;
    //Current page, 'i' for interior, 'e' for exterior, set depending on the selected segment page
    private String mPage = "i";
    //The manager to control the fragment with
    private fragment_master mManager;
    /**
     * When non-null, this group key replaces DataStore's last group in generate_data and in
     * favourite lookups; singleSide calls equals on it, so it must be set before singleSide is
     * called.
     */
    public String overrideGroup = null;
    //Reference to self
    private bitmap_list_callback mCallbackRef = this;
    //The different images waiting for a download to complete before assignment to view
    private ArrayList<image_fetch> mExpecting = new ArrayList<>();

    /**
     * Read from the bundle's "adding" entry in attachMaster; when true the wizard row is left out,
     * brands are filtered by colour compatibility and the back button is shown.
     */
    private boolean mAdding;
    /**
     * Colour looked up by the id stored under "colour" in the bundle; it is only read while
     * mAdding is true.
     */
    private obj_colour mAddingColour;
    /**
     * Returned as is by singleSegment.
     */
    public boolean single = false;

    /**
     * Each creation resets the product group store's current group to the group saved as
     * DataStore's last group, then refreshes the nearby dealer list before the layout is set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //set current product group each entry into this fragment
        DataStore.get().getProductGroupStore().setCurrentGroup(DataStore.get().getProductGroupStore().getProductGroups().get(DataStore.get().gSetLastGroup()));

        DataStore.get().getDealerStore().generateNearbyList(getActivity());

        //Setup the view and params that this fragment needs
        selfView = setupFragment(R.layout.fragment_layout_products, inflater);

        //Set the layout direction for rtl languages
        getView().setLayoutDirection((DataStore.get().getManifestStore().getCurrentLanguage().isRtl())? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        //Return the modified view back to the system
        return getView();
    }

    /**
     * mCurrentData must be built before the adapter is attached, because the adapter's getCount
     * and getView read it directly and have no list of their own.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Rebuilds rows for the group in effect now; this also moves the segment control to match
        // that group.
        generate_data();

        // Shows the bar's extra button, whose icon comes from getAdditionalButton.
        DataStore.get().mNavCenter.additionalButtonVisibility(View.VISIBLE);

        // The layout id only goes to the ArrayAdapter constructor; every cell is inflated or built
        // inside getView.
        mAdapter = new brands_adapter(getActivity(), R.layout.inflate_product_brand_cell);
        ((ListView)selfView.findViewById(R.id.products_brands_list)).setAdapter(mAdapter);
        ((ListView)selfView.findViewById(R.id.products_brands_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag decides the action; "space" and "text" rows ignore clicks.
                if(mCurrentData.get(position).getObject1().equals("brand")){
                    //Set the current brand into the master data bundle so that the opened fragment can take it as an argument
                    HashMap<String, Object> bundle = mManager.getDataBundle();
                    // The brand object is stored under the "product" key and the bundle is written
                    // back to the manager before fragment_product_brand_opened is opened, so that
                    // fragment can read it.
                    bundle.put("product", mCurrentData.get(position).getObject2());
                    mManager.setDataBundle(bundle);

                    //start the opened fragment
                    mManager.gotoFragment(new fragment_product_brand_opened(), R.id.fragment_holder);

                }else if(mCurrentData.get(position).getObject1().equals("product_wizard")){
                    // The wizard is opened without changing the data bundle.
                    mManager.gotoFragment(new fragment_product_wizard(), R.id.fragment_holder);
                }
            }
        });
    }

    /**
     * Repeats the onCreateView and onViewCreated setup on the existing selfView without inflating
     * again: group reset, layout direction, row rebuild, new adapter and click listener; the
     * nearby dealer list is not refreshed here.
     */
    @Override
    public void softReset() {
        //set current product group each entry into this fragment
        DataStore.get().getProductGroupStore().setCurrentGroup(DataStore.get().getProductGroupStore().getProductGroups().get(DataStore.get().gSetLastGroup()));
        selfView.setLayoutDirection((DataStore.get().getManifestStore().getCurrentLanguage().isRtl())? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        generate_data();

        DataStore.get().mNavCenter.additionalButtonVisibility(View.VISIBLE);

        // A new adapter replaces the old one so the list reads the rebuilt mCurrentData from the
        // start.
        mAdapter = new brands_adapter(getActivity(), R.layout.inflate_product_brand_cell);
        ((ListView)selfView.findViewById(R.id.products_brands_list)).setAdapter(mAdapter);
        ((ListView)selfView.findViewById(R.id.products_brands_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mCurrentData.get(position).getObject1().equals("brand")){
                    //Set the current brand into the master data bundle so that the opened fragment can take it as an argument
                    HashMap<String, Object> bundle = mManager.getDataBundle();
                    bundle.put("product", mCurrentData.get(position).getObject2());
                    mManager.setDataBundle(bundle);

                    //start the opened fragment
                    mManager.gotoFragment(new fragment_product_brand_opened(), R.id.fragment_holder);

                }else if(mCurrentData.get(position).getObject1().equals("product_wizard")){
                    mManager.gotoFragment(new fragment_product_wizard(), R.id.fragment_holder);
                }
            }
        });
    }

    /**
     * Returns the public single flag.
     */
    @Override
    public boolean singleSegment(){
        return single;
    }
    /**
     * Maps overrideGroup to a side, then flips it for RTL with XOR 1: "i" gives 1, or 0 in RTL;
     * any other key gives 0, or 1 in RTL.
     */
    @Override
    public int singleSide(){
        int side = (overrideGroup.equals("i"))? 1 : 0;
        return (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())? side^1 : side;
    }

    /**
     * Rows come out in a fixed order: a space row, an optional wizard row, one text header, then
     * brand rows. For example, with the wizard enabled, not adding, and three brands in the group,
     * the list holds 6 rows, and row 3 is the first brand.
     */
    public void generate_data(){
        mCurrentData = new ArrayList<>();
        // Position 0 is always the space row, which the adapter draws as a 96dp blank cell.
        mCurrentData.add(new dual_container<String, Object>("space", ""));

        // gSetLastGroup() with no argument reads the saved group key; overrideGroup, when set,
        // takes priority.
        String useGroup = (DataStore.get().gSetLastGroup());
        if(overrideGroup != null)useGroup = overrideGroup;

        // Keeps the segment control in step with the group being shown: 0 for "i", 1 for any other
        // key.
        DataStore.get().mNavCenter.mSegmentControl.forceValue((useGroup.equals("i"))? 0 : 1);

        // Any exception thrown while checking the wizard conditions is swallowed, so the wizard
        // row is left out and the rest of the list still builds.
        try {
            // The wizard row needs all three: the manifest enables it, the group's mEmptyOverride
            // flag is false, and the fragment is not in adding mode.
            if (DataStore.get().getManifestStore().getCurrentManifest().productWizardEnabled() && !DataStore.get().mProductWizard.mEmptyOverride.get(useGroup) && !mAdding)
                mCurrentData.add(new dual_container<String, Object>("product_wizard", ""));
        }catch(Exception ex){

        }

        // The header depends on the group's unfiltered brand list, so in adding mode the localized
        // header still shows even if the filter below drops every brand.
        if(!DataStore.get().getProductGroupStore().getProductGroups().get(useGroup).getBrands().isEmpty()) {
            mCurrentData.add(new dual_container<String, Object>("text", DataStore.get().getLanguageStore().getString(global_language_keys.string_product_brand_list)));
        }else{
            mCurrentData.add(new dual_container<String, Object>("text", "No Brands Available"));
        }

        for(obj_product_brand brand: DataStore.get().getProductGroupStore().getProductGroups().get(useGroup).getBrands()){

            // In adding mode a brand is kept only if at least one of its products appears in the
            // colour's compatible products for the "intext" value held in the bundle.
            if(mAdding){
                // Starts as excluded and is cleared by the first compatible product found; the
                // loop goes on through the remaining products.
                boolean black_list_brand = true;
                for(obj_product b_p: brand.getProducts()){
                    if(mAddingColour.getCompatibleProducts((String)mManager.getDataBundle().get("intext")).contains(b_p)){
                        black_list_brand = false;
                    }
                }

                if(!black_list_brand){
                    mCurrentData.add(new dual_container<String, Object>("brand", brand));
                }
            }else {
                // Outside adding mode every brand in the group is listed.
                mCurrentData.add(new dual_container("brand", brand));
            }
        }
    }

    /**
     * Localized title for this screen.
     */
    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_product_screen_title);
    }

    @Override
    public int getBarColour() {
        // Uses the shared header colour from global_static_vars.
        return global_static_vars.mHeaderColour;
    }

    /**
     * The back button shows only in adding mode.
     */
    @Override
    public boolean showBackButton(){
        return mAdding;
    }
    /**
     * Stores the manager. Adding mode is read only when a bundle exists and holds "adding", whose
     * value is cast to Boolean; the colour is looked up whenever "adding" is present, even if its
     * value is false.
     */
    @Override
    public void attachMaster(fragment_master fm){
        mManager = fm;
        if(mManager.getDataBundle() != null) {
            if (mManager.getDataBundle().containsKey("adding")) {
                mAdding = (Boolean) mManager.getDataBundle().get("adding");
                mAddingColour = DataStore.get().getColourStore().getColourById((String) mManager.getDataBundle().get("colour"));
            }
        }
    }

    /**
     * Page 0 maps to "i" and any other page to "e"; the key is saved as DataStore's last group so
     * later entries and favourite lookups use it.
     */
    @Override
    public void pageSwitched(int page) {
        mPage = (page == 0)? "i" : "e";
        DataStore.get().gSetLastGroup(mPage);

        // Clears the direct callback on every fetch recorded so far before the rows are replaced.
        for(image_fetch i: mExpecting){
            i.setDirectCallback(null);
        }

        // Points the group store at the group for the new page, using the same 0 to "i" mapping.
        DataStore.get().getProductGroupStore().setCurrentGroup(DataStore.get().getProductGroupStore().getProductGroups().get((page == 0)? "i" : "e"));
        // The rebuild and notifyDataSetChanged run together on the UI thread, so the list never
        // sees the new data without a refresh.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                generate_data();
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    //callback method for view holder asset assignment. Given the view_holder reference by tag and the bitmap this method sets the cell image
    @Override
    public void bitmapReceived(final view_holder holder, final Bitmap bmap) {
        // Posts to the UI thread, keeps the bitmap in holder.mSource, and draws it into the loader
        // image if the holder has one, otherwise into mImage. If the fragment is detached,
        // getActivity() returns null and the exception is swallowed, so the bitmap is dropped.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.mSource = bmap;
                    // Wizard and brand holders built in this adapter always set mLoaderImage;
                    // mImage is only used for holders without one.
                    if(holder.mLoaderImage != null) {
                        holder.mLoaderImage.setImageBitmap(bmap);
                    }else{
                        holder.mImage.setImageBitmap(holder.mSource);
                    }
                }
            });
        }catch (Exception ex){}
    }

    /**
     * Icon for the bar's extra button shown in onViewCreated and softReset.
     */
    @Override
    public Integer getAdditionalButton() {
        return R.drawable.images_magnify_glass;
    }

    /**
     * A short press opens fragment_view_products in the same holder.
     */
    @Override
    public void barButtonShortPressed(View view) {
        mManager.gotoFragment(new fragment_view_products(), R.id.fragment_holder);
    }

    /**
     * Long presses are not handled and report false.
     */
    @Override
    public boolean barButtonLongPressed(View view) {
        return false;
    }

    /**
     * Always asks for the bar to be shifted upward.
     */
    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * Brands Adapter class to extend ArrayAdapter to show the product brands and requests corresponding view assets asynchronously.
     */
    private class brands_adapter extends ArrayAdapter{

        /**
         * No list is passed to ArrayAdapter; the row count comes from the getCount override.
         */
        public brands_adapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Only brand rows reuse convertView. Space, wizard and text rows always build a new view,
         * and a brand row reuses a recycled view only if its holder is not a wizard holder and is
         * tagged "brand".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;

            //Space cells for pager at top of list
            if(mCurrentData.get(position).getObject1().equals("space")) {
                // Its holder is tagged "space" so that if this view is recycled into a brand row,
                // it fails the "brand" check and a new cell is inflated.
                ret = new Space(getActivity());
                view_holder holder = new view_holder();
                holder.nameTag = "space";
                ret.setTag(holder);
                ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));

                //product wizard cell
            }else if(mCurrentData.get(position).getObject1().equals("product_wizard")){
                // Wizard cells are inflated every time, and isWizard keeps them out of brand-cell
                // reuse.
                ret = LayoutInflater.from(getContext()).inflate(R.layout.inflate_product_wizard_cell, null);
                ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                //view holder for current cell so that 'recycled' views can be populated with specific data when reinflated
                view_holder mHolder = new view_holder();

                ((TextView)ret.findViewById(R.id.cell_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_product_wizard_section));

                mHolder.mHeader = ((TextView)ret.findViewById(R.id.cell_header));
                mHolder.mLoaderImage = ((custom_view_loader_imageview)ret.findViewById(R.id.cell_image));
                mHolder.isWizard = true;

                mHolder.nameTag = "prod_wiz";
                ret.setTag(mHolder);

                // The holder records its row position, which goes to the fetch together with the
                // holder.
                mHolder.mPosition = position;

                //Build the image fetch parameters, a view holder and position are given so that the assets are assigned to the correct view
                cms_calls.getListProductImageNonAsync imageFetch = new cms_calls.getListProductImageNonAsync(getResources(), position, mHolder, mCallbackRef, DataStore.get().getManifestStore().getCurrentManifest().mProdwizardPath, false);
                // mCallbackRef is this fragment, so the fetched image is written into the holder
                // through bitmapReceived.
                new PostFetch().PostProdImageFetch(imageFetch);

            }else if(mCurrentData.get(position).getObject1().equals("text")){
                // Grey, start-aligned text with relative padding (16dp start, 8dp top and bottom),
                // so it follows the layout direction set for RTL languages.
                ret = (TextView)list_utils.getView(getActivity(), 1, null);
                ((TextView)ret).setText(((String)mCurrentData.get(position).getObject2()));
                ((TextView)ret).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                ((TextView)ret).setTextColor(Color.parseColor("#888888"));
                ret.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                // A null tag keeps a recycled header view from being reused as a brand cell, since
                // brand reuse needs a non-null tag.
                ret.setTag(null);
                //brand cells below
            }else if(mCurrentData.get(position).getObject1().equals("brand")&&ret != null) {
                view_holder mHolder;
                if(ret.getTag() != null && (!((view_holder) ret.getTag()).isWizard && (ret.getTag() == null || ((view_holder) ret.getTag()).nameTag.equals("brand")))){
                    if (ret == null) {
                        ret = LayoutInflater.from(getContext()).inflate(R.layout.inflate_product_brand_cell, null);
                    }
                    // The click listener added when the cell was created reads the row from the
                    // button's tag at click time, so updating the tag is enough to point it at the
                    // new row.
                    mHolder = (view_holder) ret.getTag();
                    //recycled cell, point the favourite button at the current position
                    ret.findViewById(R.id.cell_fav_button).setTag(Integer.valueOf(position));
                    try{
                        // Clears the previous row's image before the new fetch starts; any
                        // exception here is ignored.
                        mHolder.mLoaderImage.clearImage();
                    }catch (Exception ex){

                    }
                }else{
                    // A new brand cell whose holder is tagged "brand" so later calls can reuse it.
                    ret = LayoutInflater.from(getContext()).inflate(R.layout.inflate_product_brand_cell, null);
                    ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                    mHolder = new view_holder();

                    mHolder.mHeader = ((TextView) ret.findViewById(R.id.cell_header));
                    mHolder.mLoaderImage = ((custom_view_16_9_loader_imageview) ret.findViewById(R.id.cell_image));

                    mHolder.nameTag = "brand";
                    ret.setTag(mHolder);

                    ret.findViewById(R.id.cell_fav_button).setTag(Integer.valueOf(position));
                    // Resolves the brand from mCurrentData at click time using the position in the
                    // button's tag, and then adds it to or removes it from the favourites of the
                    // override or last group. The button is passed as the "view" extra so
                    // onSuccess can switch its icon; on failure the icon stays as it was.
                    ret.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String favGroup = (overrideGroup != null)? overrideGroup : DataStore.get().gSetLastGroup();
                            if(!DataStore.get().getUserFavourites().getFavourites().get(favGroup).contains((obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2(), favGroup);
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
                            }else{
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2(), favGroup);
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
                }

                // Sets the favourite icon from the current favourites, and shows the new badge
                // only when the brand has mChangeBadge and mProductBadgeCount.mLeft is false.
                // INVISIBLE keeps the badge's space in the layout.
                if(position != -1) {
                    if (DataStore.get().getUserFavourites().getFavourites().get((overrideGroup != null)? overrideGroup : DataStore.get().gSetLastGroup()).contains((obj_product_brand) mCurrentData.get(position).getObject2())) {
                        ((ImageView) ret.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) ret.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    if (((obj_product_brand)mCurrentData.get(position).getObject2()).mChangeBadge && !DataStore.get().mProductBadgeCount.mLeft) {
                        ((ImageView) ret.findViewById(R.id.new_tag)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) ret.findViewById(R.id.new_tag)).setVisibility(View.INVISIBLE);
                    }
                }

                // Stores the position and sets the brand title in the holder before the image
                // request.
                mHolder.mPosition = position;
                mHolder.mHeader.setText(((obj_product_brand) mCurrentData.get(position).getObject2()).getTitle());

                String name = ((obj_product_brand) mCurrentData.get(position).getObject2()).getListImage();
                // Names the cache file from the list image path with backslashes replaced by
                // underscores: "a\b.jpg" becomes "a_b.jpg" under imageCachePath, while the
                // unchanged path goes into setCommands.
                name = name.replace("\\", "_");
                //Build the image fetch parameters, a view holder and position are given so that the assets are assigned to the correct view, filepath to the correct caching location
                image_fetch imageFetch = new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(((obj_product_brand) mCurrentData.get(position).getObject2()).getListImage()).setCallback(mCallbackRef).addHolder(mHolder).setPosition(position).setFilepath(DataStore.get().getCacheManager().imageCachePath + name).create();
                //Build and start a PostFetch call to the CMS. This call will look for an image corresponding to the object at the given position in the current data ArrayList.
                new PostFetch(imageFetch);

                // Each fetch is recorded so that pageSwitched can clear its callback.
                mExpecting.add(imageFetch);
            }else if(ret == null){
                ret = LayoutInflater.from(getContext()).inflate(R.layout.inflate_product_brand_cell, null);
                ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                view_holder mHolder = new view_holder();

                mHolder.mHeader = ((TextView)ret.findViewById(R.id.cell_header));
                mHolder.mLoaderImage = ((custom_view_16_9_loader_imageview)ret.findViewById(R.id.cell_image));

                ret.setTag(mHolder);

                // The button's tag holds the row position that the click listener reads.
                ret.findViewById(R.id.cell_fav_button).setTag(Integer.valueOf(position));
                ret.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same add or remove toggle as above, again resolving the brand from the
                        // tag at click time.
                        String favGroup = (overrideGroup != null)? overrideGroup : DataStore.get().gSetLastGroup();
                        if(!DataStore.get().getUserFavourites().getFavourites().get(favGroup).contains((obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2())) {
                            data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2(), favGroup);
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
                        }else{
                            data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_product_brand) mCurrentData.get((Integer)v.getTag()).getObject2(), favGroup);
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

                // Favourite icon and new badge follow the same rules as for a reused cell.
                if(position != -1) {
                    if (DataStore.get().getUserFavourites().getFavourites().get((overrideGroup != null)? overrideGroup : DataStore.get().gSetLastGroup()).contains((obj_product_brand) mCurrentData.get(position).getObject2())) {
                        ((ImageView) ret.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) ret.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    if (((obj_product_brand)mCurrentData.get(position).getObject2()).mChangeBadge && !DataStore.get().mProductBadgeCount.mLeft) {
                        ((ImageView) ret.findViewById(R.id.new_tag)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) ret.findViewById(R.id.new_tag)).setVisibility(View.INVISIBLE);
                    }
                }

                // Position and title are set before the image request so the holder carries the
                // current row.
                mHolder.mPosition = position;
                mHolder.mHeader.setText(((obj_product_brand) mCurrentData.get(position).getObject2()).getTitle());

                String name = ((obj_product_brand) mCurrentData.get(position).getObject2()).getListImage();
                // Same cache file naming: backslashes become underscores.
                name = name.replace("\\", "_");
                //Build the image fetch parameters, a view holder and position are given so that the assets are assigned to the correct view, filepath to the correct caching location
                image_fetch imageFetch = new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(((obj_product_brand) mCurrentData.get(position).getObject2()).getListImage()).setCallback(mCallbackRef).addHolder(mHolder).setPosition(position).setFilepath(DataStore.get().getCacheManager().imageCachePath + name).create();
                //Build and start a PostFetch call to the CMS. This call will look for an image corresponding to the object at the given position in the current data ArrayList.
                new PostFetch(imageFetch);

                // Recorded for pageSwitched like the other brand fetches.
                mExpecting.add(imageFetch);
            }

            // Returns null only for a row whose tag matches no branch while convertView is
            // non-null; generate_data creates only the four handled tags.
            return ret;
        }

        /**
         * The count covers every row in mCurrentData, including the space, wizard and header rows,
         * not just brands.
         */
        @Override
        public int getCount() {
            return mCurrentData.size();
        }
    }
}
