package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_square_chip_layout_with_text;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class fragment_palette_selected extends extended_fragment implements bitmap_list_callback, bar_button_listener
{
    private fragment_master    Manager;
    private Bitmap             mHeaderBmp;
    private LinkedList<dual_container<String, Object>>    mData         = new LinkedList<>();
    private bitmap_list_callback                 mRef          = this;
    private boolean                              mShowAllProd  = false;
    private View                                 selfView;
    private Point                   mSize         = new Point();
    private double                 x_ratio       = 16;
    private double                 y_ratio       = 9;
    private double                 abs_ratio     = y_ratio / x_ratio;
    private int                  cellWidth;
    private int                  cellHeight;
    public obj_palette  mPalette;
    private int add = 0;
    public int displayTypeOverride = -1;
    private int mChipWidth;
    private int mChipHeight;
    private int mSingleSize;
    private int mDoubleSize;
    private int mTripleSize;

    private LinearLayout mColourList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* Object Creation */
        selfView = setupFragment(R.layout.fragment_layout_palette_selected, inflater);

        getView().setLayoutDirection((DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        /* Get (Position) Groups Data */
        setupData();

        /* Init Size Information */
        getActivity().getWindowManager().getDefaultDisplay().getSize(mSize);

        if(getResources().getBoolean(R.bool.isTablet))
        {
            mSize.x = view_utils.getWidthOfPaddedScreen(getActivity());

            abs_ratio = 1 / 1.77777777777777777777;
        }

        /* Set Min Width Size */
        cellWidth  = mSize.x;

        if(getResources().getBoolean(R.bool.isTablet) && !getResources().getBoolean(R.bool.isLandscape))
        {
            cellHeight = (int) (mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(),40);
        }
        else if(getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape) && getResources().getInteger(R.integer.size_class) >= 2)
        {
            cellHeight = (int) (mSize.x * abs_ratio) - view_utils.dpToPx(getActivity(),24);
        }
        else if(getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape) && getResources().getInteger(R.integer.size_class) == 1)
        {
            cellHeight = (int) (mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(),24);
        }
        else
        {
            cellHeight = (int) (mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(),16);
        }

        if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape)) && (getResources().getInteger(R.integer.size_class) >= 2))
        {
            mChipWidth = view_utils.dpToPx(getActivity(),90);
            mChipHeight = view_utils.dpToPx(getActivity(),124);

            mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(),8);
            mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(),8);
            mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(),8);
        }
        else if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape)) && (getResources().getInteger(R.integer.size_class) ==1))
        {
            mChipWidth = view_utils.dpToPx(getActivity(),75);
            mChipHeight = view_utils.dpToPx(getActivity(),100);

            mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(),8);
            mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(),8);
            mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(),8);
        }
        else
        {
            mChipWidth = view_utils.dpToPx(getActivity(),58);
            mChipHeight = view_utils.dpToPx(getActivity(),72);

            mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(),8);
            mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(),8);
            mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(),8);
        }

        selfView.findViewById(R.id.palette_selected_header).setBackgroundColor(global_static_vars.mHeaderColourSolid);
        selfView.findViewById(R.id.palette_selected_header).setVisibility(View.VISIBLE);

        /* Update Size */
        getActivity().getWindowManager().getDefaultDisplay().getSize(mSize);


        ((ListView) selfView.findViewById(R.id.palette_selected_listview)).setAdapter(new colour_list_adapter());
        ((ListView) selfView.findViewById(R.id.palette_selected_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                if(mData.get(i).getObject1().equals("colour"))
                {
                    fragment_colour_selected c = new fragment_colour_selected();
                    c.mParentPalette = mPalette;
                    c.mColour        = (obj_colour) mData.get(i).getObject2();

                    Manager.gotoFragment(c, R.id.fragment_holder);
                }

                if(mData.get(i).getObject1().equals("product"))
                {
                    fragment_product_selected c = new fragment_product_selected();
                    c.mProduct        = (obj_product) mData.get(i).getObject2();

                    Manager.gotoFragment(c, R.id.fragment_holder);
                }
            }
        });

        ((ListView) selfView.findViewById(R.id.palette_selected_listview)).setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2)
            {
                if(i > 1 && ((TextView) selfView.findViewById(R.id.palette_selected_header)).getText().equals(""))
                {
                    ((TextView) selfView.findViewById(R.id.palette_selected_header)).setText(mPalette.getTitle());
                }
                else if (i <= 1)
                {
                    ((TextView) selfView.findViewById(R.id.palette_selected_header)).setText("");
                }
            }
        });
    }


    /*****************************************************************
     *                                                               *
     *                        Object_Lifetime                        *
     *                                                               *
     ****************************************************************/

    private class colour_list_adapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mData.size();
        }


        @Override
        public Object getItem(int i)
        {
            return null;
        }


        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            View v;

            if(getActivity() == null)
            {
                return view;
            }

            if(view == null)
            {
                v = returnView((String)mData.get(i).getObject1(), null);

            }
            else
            {
                v = returnView((String)mData.get(i).getObject1(), (global_static_vars.view_holder)view.getTag());
            }

            if(v != null)
            {
                ((global_static_vars.view_holder) v.getTag()).mPosition = i;
            }

            /* Do Processing Depending on Row Type */
            try
            {
                String cellCode = mData.get(i).getObject1();

                switch (cellCode) {
                    case "header":
                        v = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_home_cell_palette, null);

                        v.setTag(new global_static_vars.view_holder());
                        ((global_static_vars.view_holder) v.getTag()).mPosition = i;
                        ((global_static_vars.view_holder) v.getTag()).mGroup = DataStore.get().mLastGroup;
                        ((global_static_vars.view_holder) v.getTag()).mLoaderImage = (custom_view_loader_imageview) v.findViewById(R.id.main_image);
                        ((global_static_vars.view_holder) v.getTag()).mImage = null;
                        ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith = (TextView) v.findViewById(R.id.painted_width);
                        ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setVisibility(View.INVISIBLE);
                        ((global_static_vars.view_holder) v.getTag()).mHeader = (TextView) v.findViewById(R.id.img_name);
                        ((global_static_vars.view_holder) v.getTag()).mHeader.setText(mPalette.getTitle());

                        v.findViewById(R.id.fav_button).setVisibility(View.GONE);

                        /* Handle Promo Colours */
                        if (mPalette.getAssocImage() != null) {
                            handlePromoColours(v, mPalette.getAssocImage().getPromoColours());

                            String imageName = mPalette.getAssocImage().getPreviewPath().replace("\\", "_");

                            // Build cached fetch
                            image_fetch imagefetch = new image_fetch()
                                    .Builder()
                                    .setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                                    .setCommands(mPalette.getAssocImage().getPreviewPath())
                                    .setCallback(mRef)
                                    .addHolder((global_static_vars.view_holder) v.getTag())
                                    .setFilepath(DataStore.get().getCacheManager().imageCachePath + imageName)
                                    .create();

                            new PostFetch(imagefetch);
                        } else {
                            v.findViewById(R.id.scroll).setVisibility(View.GONE);
                            v.findViewById(R.id.colour_chip_still).setVisibility(View.GONE);
                            ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setVisibility(View.INVISIBLE);
                            ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setText("");
                            ((global_static_vars.view_holder) v.getTag()).mLoaderImage.setVisibility(View.GONE);
                        }

                        populateSwatchesSecondary(v, mPalette);

                        v.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT));
                        return v;

                    case "padding16":
                        return v;

                    case "padding16w":
                        return v;

                    case "show_all":
                        Activity a = getActivity();
                        RelativeLayout layout = new RelativeLayout(a);
                        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((TextView) v).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                        ((TextView) v).setTextColor(getResources().getColor(R.color.show_all_blue));
                        ((TextView) v).setGravity(Gravity.CENTER);

                        if(Build.VERSION.SDK_INT >= 17)
                        {
                            ((TextView)v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }

                        int height = view_utils.dpToPx(getActivity(),96);
                        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),16));
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),16));

                        layout.addView(v);
                        layout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                mShowAllProd = true;
                                setupData();
                                colour_list_adapter.this.notifyDataSetChanged();
                            }
                        });
                        return layout;

                    case "text":
                        ((TextView) v).setText((String) mData.get(i).getObject2());
                        ((TextView) v).setTextColor(Color.parseColor("#888888"));

                        v.setPaddingRelative(view_utils.dpToPx(getActivity(),32), view_utils.dpToPx(getActivity(),8), 0, view_utils.dpToPx(getActivity(),8));
                        return v;

                    case "text_w_bg":
                        ((TextView) v).setText((String) mData.get(i).getObject2());
                        ((TextView) v).setTextColor(Color.parseColor("#888888"));
                        v.setPaddingRelative(view_utils.dpToPx(getActivity(),32), view_utils.dpToPx(getActivity(),8), 0, view_utils.dpToPx(getActivity(),8));
                        return v;

                    case "colour":
                        obj_colour colour = (obj_colour) mData.get(i).getObject2();

                        ((TextView) v.findViewById(R.id.cell_name)).setText(colour.mName);
                        ((TextView) v.findViewById(R.id.cell_code)).setText(colour.mDisplayCode);

                        v.findViewById(R.id.cell_parent).getBackground().setColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.MULTIPLY);

                        int size = view_utils.dpToPx(getActivity(), 104);

                        RelativeLayout.LayoutParams nnrp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                size);

                        nnrp.setMargins(
                                0,
                                view_utils.dpToPx(getActivity(), 8),
                                0,
                                view_utils.dpToPx(getActivity(), 8));

                        nnrp.setMarginStart(view_utils.dpToPx(getActivity(), 16));
                        nnrp.setMarginEnd(view_utils.dpToPx(getActivity(), 16));

                        if(colour.isLight)
                        {
                            ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                            ((TextView) v.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                            ((TextView) v.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                        }
                        else
                        {
                            ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            ((TextView) v.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                            ((TextView) v.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                        }

                        v.setBackgroundColor(Color.WHITE);
                        v.findViewById(R.id.cell_parent).setLayoutParams(nnrp);

                        // Favourite nonsense
                        v.findViewById(R.id.cell_fav_button).setTag(i);
                        v.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) view.getTag()).getObject2()))
                                {
                                    data_favourite_pod favourite = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                    favourite.addExtra("view", view);
                                    favourite.setListener(new data_favourite_pod.favourite_listener()
                                    {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> extras)
                                        {
                                            ((ImageView) extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                        }

                                        @Override
                                        public void onFailure() {}
                                    });
                                    favourite.call();

                                }
                                else
                                {
                                    data_favourite_pod favourite = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                    favourite.addExtra("view", view);
                                    favourite.setListener(new data_favourite_pod.favourite_listener()
                                    {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> extras)
                                        {
                                            ((ImageView) extras.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                        }

                                        @Override
                                        public void onFailure() {}
                                    });
                                    favourite.call();
                                }
                            }
                        });

                        // Toggle fav
                        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(colour))
                        {
                            ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }
                        else
                        {
                            ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                        }

                        if(colour.isTexture())
                        {
                            v.findViewById(R.id.cell_mipmap_layer).setTag(i);
                            int width = view_utils.getWidthOfPaddedScreen(getActivity());
                            (new cell_utils()).getSpecialtyColour(i, getActivity(), colour, ((ImageView) v.findViewById(R.id.cell_mipmap_layer)), new Point(width - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 104)));
                        }
                        return v;

                    case "product_last":
                    case "product":
                        v.findViewById(R.id.product_toggle_add).setTag(i);
                        v.findViewById(R.id.product_toggle_add).setVisibility(View.VISIBLE);
                        obj_product recProduct = (obj_product) mData.get(i).getObject2();

                        v.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) view.getTag()).getObject2())) {
                                    data_favourite_pod favourite = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                    favourite.addExtra("view", view);
                                    favourite.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> extras) {
                                            ((ImageView) extras.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });
                                    favourite.call();

                                } else {
                                    data_favourite_pod favourite = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) view.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                    favourite.addExtra("view", view);
                                    favourite.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> extras) {
                                            ((ImageView) extras.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });
                                    favourite.call();
                                }
                            }
                        });

                        ((ImageView) v.findViewById(R.id.product_toggle_add)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);

                        // Init toggle
                        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(recProduct)) {
                            ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                        } else {
                            ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                        }


                        // Set click
                        ((global_static_vars.view_holder) v.getTag()).mPosition = i;

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragment_product_selected c = new fragment_product_selected();
                                c.mProduct = (obj_product) mData.get(((global_static_vars.view_holder) view.getTag()).mPosition).getObject2();
                                Manager.gotoFragment(c, R.id.fragment_holder);
                            }
                        });

                        // Get image

                        ((global_static_vars.view_holder) v.getTag()).mLoaderImage = (custom_view_loader_imageview) v.findViewById(R.id.cell_image);
                        new cms_calls.getListProductImage(getResources(), i, (global_static_vars.view_holder) v.getTag(), mRef, recProduct.getPromoImage(), true);

                        ((TextView) v.findViewById(R.id.product_cell_header)).setText(recProduct.getTitle());
                        ((TextView) v.findViewById(R.id.product_cell_sellpoint1)).setText(recProduct.getSellPoints()[0].equals("") ? "" : "▪ " + recProduct.getSellPoints()[0]);
                        ((TextView) v.findViewById(R.id.product_cell_sellpoint2)).setText(recProduct.getSellPoints()[1].equals("") ? "" : "▪ " + recProduct.getSellPoints()[1]);
                        ((TextView) v.findViewById(R.id.product_cell_sellpoint3)).setText(recProduct.getSellPoints()[2].equals("") ? "" : "▪ " + recProduct.getSellPoints()[2]);

                        Activity a2 = getActivity();
                        RelativeLayout productLayout = new RelativeLayout(a2);

                        productLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(),16));
                        ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(),16));

                        productLayout.addView(v);
                        return productLayout;

                    default:
                        v = new RelativeLayout(getActivity());
                        break;
                }
            }
            catch(Exception e)
            {
                return v;
            }

            try
            {
                v.setLayoutParams(new AbsListView.LayoutParams(0, 0));
            }
            catch (Exception e){}

            return v;
        }

        private View returnView(String code, global_static_vars.view_holder h)
        {
            /* Prior Init */
            global_static_vars.view_holder holder;

            if(h == null)
            {
                holder = new global_static_vars.view_holder();
            }
            else
            {
                holder = new global_static_vars.view_holder();
            }

            holder.nameTag = "";

            if(getActivity() == null)
            {
                return null;
            }

            View view = null;

            switch (code)
            {
                case "header":
                    // Built in getView
                    break;

                case "padding16":
                    view = new RelativeLayout(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            view_utils.dpToPx(getActivity(),16)));
                    view.setBackgroundColor(Color.TRANSPARENT);

                    holder.nameTag = "padding8";
                    view.setTag(holder);
                    break;

                case "padding16w":
                    view = new RelativeLayout(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            view_utils.dpToPx(getActivity(),16)));
                    view.setBackgroundColor(Color.WHITE);

                    holder.nameTag = "padding8w";
                    view.setTag(holder);
                    break;

                case "show_all":
                    view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                    view.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable);

                    holder.nameTag = "show_all";
                    view.setTag(holder);
                    break;


                case "text":
                    view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                    if(Build.VERSION.SDK_INT >= 17)
                    {
                        ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                    holder.nameTag = "text";
                    view.setTag(holder);
                    break;

                case "text_w_bg":
                    view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                    view.setBackgroundColor(Color.WHITE);
                    if(Build.VERSION.SDK_INT >= 17)
                    {
                        ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                    holder.nameTag = "text_w_bg";
                    view.setTag(holder);
                    break;

                case "colour":
                    view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colour_block, null);
                    holder.nameTag = "colour";
                    view.setTag(holder);
                    break;

                case "product_last":
                     view = list_utils.getView(getActivity(),7, null);
                     holder.nameTag = "product_last";
                     view.setTag(holder);
                     break;

                case "product":
                    // Add recommended products
                    view = list_utils.getView(getActivity(),7, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                    holder.nameTag = "product";
                    view.setTag(holder);
                    break;
            }

            return view;
        }

        /*****************************************************************
         *   private void handlePromoColours(View, LinkedList<obj_colour>)*
         *   ==========================================================  *
         *                                                               *
         *   This function decides whether to put promoted colours in    *
         *   a scroll view and if they appear in one row & centered      *
         *   then places them strictly in there, or if too many colours  *
         *   appear, leaves them in a scroll view                        *
         ****************************************************************/

        private void handlePromoColours(View V, LinkedList<obj_colour> cl)
        {
            /* Hide Scroll */
            V.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            V.findViewById(R.id.colour_chip_still).setVisibility(View.VISIBLE);

            /* Set height */
            ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).height = (mChipHeight + view_utils.dpToPx(getActivity(),8));

            /* Inflater */
            LayoutInflater inflate = LayoutInflater.from(getActivity());

            /* Is there too many colours?... */
            if(cl.size() < 4)
            {
                /* Take flowing Layout */
                ((LinearLayout)V.findViewById(R.id.colour_chip_still)).removeAllViews();

                switch(cl.size())
                {
                    case 3: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mTripleSize; break;
                    case 2: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mDoubleSize; break;
                    case 1: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mSingleSize; break;
                    case 0: V.findViewById(R.id.scroll).setVisibility(View.INVISIBLE); V.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE); break;
                }

                for(obj_colour c : cl)
                {
                    try
                    {
                        View view = inflate.inflate(R.layout.inflate_colour_chip, null);

                        /* Set Sizes */
                        view.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                        /* Protect colour section */
                        ImageView mainImage = ((ImageView) view.findViewById(R.id.chip_main_image));
                        ImageView specImage = ((ImageView) view.findViewById(R.id.chip_spec_image));
                        TextView displayCode = ((TextView) view.findViewById(R.id.display_code));

                        try
                        {
                            mainImage.setColorFilter(Color.parseColor("#" + c.mSRGB));
                        }
                        catch (Exception e)
                        {
                            //Do Nothing
                        }

                        if(c.isLight)
                        {
                            displayCode.setTextColor(getResources().getColor(R.color.charcoal));
                        }
                        else
                        {
                            displayCode.setTextColor(Color.WHITE);
                        }

                        displayCode.setText(c.mDisplayCode);

                        if(c.isTexture())
                        {
                            (new cell_utils()).getSpecialtyColour(0, getActivity(), c, specImage, new Point(mChipWidth, mChipHeight), true);
                        }

                        /* Larger code text on portrait tablets */
                        if(getResources().getBoolean(R.bool.isTablet) && !getResources().getBoolean(R.bool.isLandscape))
                        {
                            displayCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        ((LinearLayout)V.findViewById(R.id.colour_chip_still)).addView(view);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                /* Show Scrollview */
                V.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                V.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);

                /* Remove Slider Childds */
                ((LinearLayout)V.findViewById(R.id.colour_chip_scroll)).removeAllViews();

                for(obj_colour c : cl)
                {
                    try
                    {
                        View view = inflate.inflate(R.layout.inflate_colour_chip, null);

                        /* Set Sizes */
                        view.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                        /* Protect colour section */
                        ImageView mainImage = ((ImageView) view.findViewById(R.id.chip_main_image));
                        ImageView specImage = ((ImageView) view.findViewById(R.id.chip_spec_image));
                        TextView displayCode = ((TextView) view.findViewById(R.id.display_code));

                        try
                        {
                            mainImage.setColorFilter(Color.parseColor("#" + c.mSRGB));
                        }
                        catch (Exception e)
                        {
                            //Do Nothing
                        }

                        if(c.isLight)
                        {
                            displayCode.setTextColor(getResources().getColor(R.color.charcoal));
                        }
                        else
                        {
                            displayCode.setTextColor(Color.WHITE);
                        }

                        displayCode.setText(c.mDisplayCode);

                        if(c.isTexture())
                        {
                            (new cell_utils()).getSpecialtyColour(0, getActivity(), c, specImage,new Point(mChipWidth, mChipHeight), true);
                        }

                        /* Larger code text on portrait tablets */
                        if(getResources().getBoolean(R.bool.isTablet) && !getResources().getBoolean(R.bool.isLandscape))
                        {
                            displayCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        ((LinearLayout)V.findViewById(R.id.colour_chip_scroll)).addView(view);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void populateSwatches(View v, obj_palette p,boolean... useTopBottomRows)
        {
            try
            {
                int displayType = p.mDisplayType;

                int swatchCount = 0;

                // Overrides takes presedence
                if(displayTypeOverride != -1)
                {
                    displayType = displayTypeOverride;
                }

                // Set number of swatches
                switch (displayType)
                {
                    case global_static_vars.DISPLAY_SWATCHES_8:
                        swatchCount = 8;

                        if(useTopBottomRows.length > 0)
                        {
                            ((LinearLayout)v.findViewById(R.id.swatches_top)).removeAllViews();
                        }
                        else
                        {
                            ((LinearLayout)v.findViewById(R.id.swatchHolder)).removeAllViews();
                        }

                        break;
                    case global_static_vars.DISPLAY_SWATCHES_16:
                        swatchCount = 16;

                        if(useTopBottomRows.length > 0)
                        {
                            ((LinearLayout)v.findViewById(R.id.swatches_top)).removeAllViews();
                            ((LinearLayout)v.findViewById(R.id.swatches_bottom)).removeAllViews();
                        }
                        else
                        {
                            ((LinearLayout)v.findViewById(R.id.swatchHolder)).removeAllViews();
                            ((LinearLayout)v.findViewById(R.id.swatchHolderBottom)).removeAllViews();
                        }
                        break;
                    case global_static_vars.DISPLAY_CHIPS_5:
                        swatchCount = 5;

                        break;

                    case global_static_vars.DISPLAY_CHIPS_10:
                        swatchCount = 10;

                        break;
                }

                // Show and populate
                if(swatchCount == 8)
                {
                    int i = 0;

                    for(obj_colour clr : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                    {
                        /** Add swatch primary **/
                        ImageView chip = (ImageView) (new cell_utils()).getSwatch(i, getActivity(), clr);

                        /** Swatch Size Calc **/
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                cell_utils.getSwatchSize(getActivity()),
                                cell_utils.getSwatchSize(getActivity()));

                        /** Set Size to View **/
                        chip.setLayoutParams(lp);

                        // Handle secondary
                        if(useTopBottomRows.length > 0)
                        {
                            ((LinearLayout)v.findViewById(R.id.swatches_top)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout)v.findViewById(R.id.swatchHolder)).addView(chip);
                        }

                        i++;
                    }
                }
                else if(swatchCount == 16)
                {
                    int i = 0;

                    for(obj_colour clr : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                    {
                        /** Add swatch primary **/
                        ImageView chip = (ImageView) (new cell_utils()).getSwatch(i, getActivity(), clr);

                        /** Swatch Size Calc **/
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                cell_utils.getSwatchSize(getActivity()),
                                cell_utils.getSwatchSize(getActivity()));

                        /** Set Size to View **/
                        chip.setLayoutParams(lp);

                        // Handle two layers
                        if(useTopBottomRows.length > 0)
                        {
                            if(i < 8)
                            {
                                ((LinearLayout) v.findViewById(R.id.swatches_top)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout) v.findViewById(R.id.swatches_bottom)).addView(chip);
                            }
                        }
                        else
                        {
                            if(i < 8)
                            {
                                ((LinearLayout) v.findViewById(R.id.swatchHolder)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout) v.findViewById(R.id.swatchHolderBottom)).addView(chip);
                            }
                        }

                        i++;
                    }
                }
                else if(swatchCount == 5)
                {
                    for(obj_colour c : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                    {
                        /** Add swatch primary **/
                        custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                        lp.weight = 1;

                        lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                        lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                        chip.setLayoutParams(lp);
                        chip.setText(c.mDisplayCode, c);
                        chip.setBackgroundColor(Color.parseColor("#" + c.mSRGB));
                        (new cell_utils()).getSquareTex(getActivity(), chip, c);

                        if(useTopBottomRows.length > 0)
                        {
                            ((LinearLayout)v.findViewById(R.id.swatches_top)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout)v.findViewById(R.id.swatchHolder)).addView(chip);
                        }
                    }
                }
                else
                {

                    int i = 0;

                    for(obj_colour c : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                    {
                        /** Add swatch primary **/
                        custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                        lp.weight = 1;

                        lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                        lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                        chip.setLayoutParams(lp);
                        chip.setText(c.mDisplayCode, c);
                        chip.setBackgroundColor(Color.parseColor("#" + c.mSRGB));
                        (new cell_utils()).getSquareTex(getActivity(), chip, c);

                        if(useTopBottomRows.length > 0)
                        {
                            if(i < 5)
                            {
                                ((LinearLayout) v.findViewById(R.id.swatches_top)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout) v.findViewById(R.id.swatches_bottom)).addView(chip);
                            }
                        }
                        else
                        {
                            if(i < 5)
                            {
                                ((LinearLayout) v.findViewById(R.id.swatchHolder)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout) v.findViewById(R.id.swatchHolderBottom)).addView(chip);
                            }
                        }

                        i ++;
                    }
                }

                // Handle overflow
                if(swatchCount == 10 && p.getColours().size() < 10 || swatchCount == 5 && p.getColours().size() < 5)
                {
                    if(p.getColours().size() < 5)
                    {
                        for(int i = p.getColours().size(); i < 5; i++)
                        {
                            /** Add empty swatch **/
                            custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                            lp.weight = 1;

                            lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                            lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                            chip.setLayoutParams(lp);
                            chip.setText("");
                            chip.setBackgroundColor(Color.parseColor("#00000000"));

                            if(useTopBottomRows.length > 0)
                            {
                                ((LinearLayout)v.findViewById(R.id.swatches_top)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout)v.findViewById(R.id.swatchHolder)).addView(chip);
                            }
                        }
                    }
                    else
                    {
                        for(int i = p.getColours().size(); i < 10; i++)
                        {
                            /** Add empty swatch **/
                            custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                            lp.weight = 1;

                            lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                            lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                            chip.setLayoutParams(lp);
                            chip.setText("");
                            chip.setBackgroundColor(Color.parseColor("#00000000"));

                            if(useTopBottomRows.length > 0)
                            {
                                ((LinearLayout)v.findViewById(R.id.swatches_bottom)).addView(chip);
                            }
                            else
                            {
                                ((LinearLayout)v.findViewById(R.id.swatchHolderBottom)).addView(chip);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Absolve self
            }
        }

        private void populateSwatchesSecondary(View v, obj_palette p)
        {
            int[] ones = {R.id.swatch_0, R.id.swatch_1, R.id.swatch_2, R.id.swatch_3, R.id.swatch_4, R.id.swatch_5, R.id.swatch_6, R.id.swatch_7, R.id.swatch_8, R.id.swatch_9, R.id.swatch_10, R.id.swatch_11, R.id.swatch_12, R.id.swatch_13, R.id.swatch_14, R.id.swatch_15};
            int i = 0;
            int o = 0;

            while (i < 16)
            {
                int res = ones[i];

                if(p.getColours().size() >= o + 1)
                {
                    v.findViewById(res).setVisibility(View.VISIBLE);
                    v.findViewById(res).setBackgroundColor(Color.parseColor("#" + p.getColours().get(o).mSRGB));
                }
                else
                {
                    v.findViewById(res).setVisibility(View.GONE);
                }

                i++;
                o++;
            }
        }
    }

    /*****************************************************************
     *                                                               *
     *                            Methods                            *
     *                                                               *
     ****************************************************************/

    private void setupData()
    {
        if(mPalette == null)
        {
            mPalette = (obj_palette) Manager.getDataBundle().get("palette");
        }

        mData.clear();
        mData.add(new dual_container<>("header", mPalette));
        mData.add(new dual_container<>("padding16w", ""));
        mData.add(new dual_container<>("text_w_bg", DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_details_colours_in_this_collection)));

        mData.add(new dual_container<>("padding16w", ""));

        for(obj_colour clr : mPalette.getColours())
        {
            mData.add(new dual_container<>("colour", clr));
        }

        mData.add(new dual_container<>("padding16w", ""));

        /* Recommended Products */
        if(!mPalette.getProducts().isEmpty())
        {
            mData.add(new dual_container<>("padding16", ""));
            mData.add(new dual_container<>("text", DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_details_recommended_products)));

            mData.add(new dual_container<>("padding16", ""));

            List<obj_product> data_cutter;
            int count = 0;

            // Handle cutting of data
            if(!mShowAllProd)
            {
                if(mPalette.getProducts().size() > 3)
                {
                    data_cutter = mPalette.getProducts().subList(0, 3);
                }
                else
                {
                    data_cutter = mPalette.getProducts();
                }
            }
            else
            {
                data_cutter = mPalette.getProducts();
            }

            for(obj_product product : data_cutter)
            {
                if(count == (mPalette.getProductIds().size() - 1) && (mShowAllProd || mPalette.getProducts().size() <= 3))
                {
                    mData.add(new dual_container<>("product_last", product));
                }
                else
                {
                    mData.add(new dual_container<>("product", product));
                }

                count ++;
            }

            if(!mShowAllProd && mPalette.getProducts().size() > 3)
            {
                mData.add(new dual_container<>("show_all", ""));
            }

            mData.add(new dual_container<>("padding16", ""));
            mData.add(new dual_container<>("padding16", ""));
        }
    }




    /**********************************************************************************************
     *                                                                                            *
     *                                        Cursor_Callback                                     *
     *                                                                                            *
     *********************************************************************************************/

    /*****************************************************************
     *   public void bitmapReceived(view_holder, Bitmap)             *
     *   ===============================================             *
     *                                                               *
     *   * Place bitmap into the holder's image view                 *
     ****************************************************************/

    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap)
    {
        try
        {
            if(holder.mPosition == 0)
            {
                mHeaderBmp = bmap;
            }

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        holder.mLoaderImage.setImageBitmap(bmap);
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            holder.mImage.setImageBitmap(bmap);
                        } catch (Exception e2)
                        {
                            //Ignore
                        }
                    }
                }
            });
        } catch (Exception e)
        {
            // Swallow exception
        }

        if (loading)
        {
            loading = false;

            if (loadingcb != null)
            {
                loadingcb.it_done();
                loadingcb = null;
            }
        }
    }

    @Override
    public void attachMaster(fragment_master fm)
    {
        Manager = fm;
    }


    /*****************************************************************
     *                                                               *
     *                        Object_Lifetime                        *
     *                                                               *
     ****************************************************************/

    private Bitmap tempBitmap;

    public boolean loading = false;
    private it_done loadingcb = null;

    @Override
    public void barButtonShortPressed(View view)
    {
        DataStore.get().mNavCenter.showLoader(true);

        if(mPalette.mAssociatedImage != null)
        {
            String imageName = mPalette.getAssocImage().getPreviewPath().replace("\\","_");

            image_fetch imageFetch = new image_fetch().Builder()
                    .setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                    .setCommands(mPalette.getAssocImage().getPreviewPath())
                    .setCallback(new bitmap_list_callback()
                    {
                        @Override
                        public void bitmapReceived(global_static_vars.view_holder holder, Bitmap bmap) {
                            String imageName = mPalette.getAssocImage().getPreviewPath().replace("\\","_");

                            try
                            {
                                bmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + imageName + ".jpg"));
                            }
                            catch (Exception e)
                            {
                                //do nothing
                            }

                            // Generate and share
                            loading = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    generate_share();

                                    Handler mainHandler = new Handler(Looper.getMainLooper());

                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) { DataStore.get().mNavCenter.showLoader(false); return; }
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    selfView.findViewById(R.id.share_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                        @SuppressWarnings("deprecation")
                                                        @Override
                                                        public void onGlobalLayout() {
                                                            //layout complete do the rest

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                selfView.findViewById(R.id.share_layout).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                            } else {
                                                                selfView.findViewById(R.id.share_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                            }


                                                            // Public bitmap
                                                            selfView.findViewById(R.id.share_layout).buildDrawingCache();
                                                            tempBitmap = Bitmap.createBitmap(selfView.findViewById(R.id.share_layout).getDrawingCache());
                                                            selfView.findViewById(R.id.share_layout).destroyDrawingCache();

                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    data_redesign_share_engine.generate_plugin_share(getActivity(), tempBitmap, new data_redesign_share_engine.share_callback() {
                                                                        @Override
                                                                        public void shared(final String path) {
                                                                            // Run on UI thread
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    DataStore.get().mNavCenter.showLoader(false);

                                                                                    Intent share = new Intent(Intent.ACTION_SEND);
                                                                                    share.setType("image/jpeg");
                                                                                    if (Build.VERSION.SDK_INT > 23)
                                                                                    {
                                                                                        share.putExtra(Intent.EXTRA_STREAM,
                                                                                                FileProvider.getUriForFile(getActivity(),
                                                                                                        getActivity()
                                                                                                                .getApplicationContext()
                                                                                                                .getPackageName() + ".my.package.name.provider",
                                                                                                        new File(path)));
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                                                                    }
                                                                                    getActivity().startActivity(Intent.createChooser(share, "Share Image"));
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        }
                                                    });

                                                    selfView.findViewById(R.id.share_layout).requestLayout();
                                                }
                                            });
                                        }
                                    };
                                    mainHandler.postDelayed(myRunnable, 500);
                                }
                            }).start();
                        }
                    })
                    .addHolder((global_static_vars.view_holder)view.getTag())
                    .setFilepath(DataStore.get().getCacheManager().imageCachePath + imageName)
                    .create();

            new PostFetch(imageFetch);
        }
        else
        {
            // Generate and share
            new Thread(new Runnable() {
                @Override
                public void run() {
                    generate_share();

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) { DataStore.get().mNavCenter.showLoader(false); return; }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    selfView.findViewById(R.id.share_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @SuppressWarnings("deprecation")
                                        @Override
                                        public void onGlobalLayout() {
                                            //layout complete do the rest

                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                selfView.findViewById(R.id.share_layout).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            } else {
                                                selfView.findViewById(R.id.share_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }


                                            // Public bitmap
                                            selfView.findViewById(R.id.share_layout).buildDrawingCache();
                                            tempBitmap = Bitmap.createBitmap(selfView.findViewById(R.id.share_layout).getDrawingCache());
                                            selfView.findViewById(R.id.share_layout).destroyDrawingCache();

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    data_redesign_share_engine.generate_plugin_share(getActivity(), tempBitmap, new data_redesign_share_engine.share_callback() {
                                                        @Override
                                                        public void shared(final String path) {
                                                            // Run on UI thread
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    DataStore.get().mNavCenter.showLoader(false);

                                                                    Intent share = new Intent(Intent.ACTION_SEND);
                                                                    share.setType("image/jpeg");
                                                                    if (Build.VERSION.SDK_INT > 23)
                                                                    {
                                                                        share.putExtra(Intent.EXTRA_STREAM,
                                                                                FileProvider.getUriForFile(getActivity(),
                                                                                        getActivity()
                                                                                                .getApplicationContext()
                                                                                                .getPackageName() + ".my.package.name.provider",
                                                                                        new File(path)));
                                                                    }
                                                                    else
                                                                    {
                                                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                                                    }
                                                                    getActivity().startActivity(Intent.createChooser(share, "Share Image"));
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    });

                                    selfView.findViewById(R.id.share_layout).requestLayout();
                                }
                            });
                        }
                    };
                    mainHandler.postDelayed(myRunnable, 500);
                }
            }).start();
        }
    }

    @Override
    public boolean barButtonLongPressed(View view)
    {
        return false;
    }

    @Override
    public int getBarColour()
    {
        return Color.TRANSPARENT;
    }

    @Override
    public boolean shiftBarUpward()
    {
        return true;
    }

    @Override
    public boolean showGroupToggle()
    {
        return false;
    }

    @Override
    public String getHeader()
    {
        return "null";
    }

    @Override
    public boolean showBackButton()
    {
        return true;
    }

    public void generate_share()
    {
        add = 0;
        // the rows of an earlier share go first, before the new rows are added on the UI thread
        DataStore.get().mNavCenter.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) selfView.findViewById(R.id.share_layout)).removeAllViews();
            }
        });

        for(dual_container<String, Object> row : mData)
        {
            try
            {
                switch (row.getObject1())
                {
                    case "header":
                        if (add < 20) {
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_home_cell_palette, null);

                            v.setTag(new global_static_vars.view_holder());
                            ((global_static_vars.view_holder) v.getTag()).mPosition = -1;
                            ((global_static_vars.view_holder) v.getTag()).mGroup = DataStore.get().mLastGroup;
                            ((global_static_vars.view_holder) v.getTag()).mLoaderImage = (custom_view_loader_imageview) v.findViewById(R.id.main_image);
                            ((global_static_vars.view_holder) v.getTag()).mImage = null;
                            ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith = (TextView) v.findViewById(R.id.painted_width);
                            ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setVisibility(View.INVISIBLE);
                            ((global_static_vars.view_holder) v.getTag()).mHeader = (TextView) v.findViewById(R.id.img_name);
                            ((global_static_vars.view_holder) v.getTag()).mHeader.setText(mPalette.getTitle());

                            v.findViewById(R.id.fav_button).setVisibility(View.GONE);

                            /* Handle Promo Colours */
                            if (mPalette.getAssocImage() != null) {
                                handlePromoColours(v, mPalette.getAssocImage().getPromoColours());

                                String imageName = mPalette.getAssocImage().getPreviewPath().replace("\\", "_");

                                try
                                {
                                    ((global_static_vars.view_holder) v.getTag()).mLoaderImage.setImageBitmap(BitmapFactory.decodeFile(DataStore.get().getCacheManager().imageCachePath + imageName + ".jpg"));
                                }
                                catch (Exception e)
                                {
                                    //Do nothing
                                }

                            } else {
                                v.findViewById(R.id.scroll).setVisibility(View.GONE);
                                v.findViewById(R.id.colour_chip_still).setVisibility(View.GONE);
                                ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setVisibility(View.INVISIBLE);
                                ((global_static_vars.view_holder) v.getTag()).mCellPaintedWith.setText("");
                                ((global_static_vars.view_holder) v.getTag()).mLoaderImage.setVisibility(View.GONE);
                            }

                            populateSwatchesSecondary(v, mPalette);

                            v.setLayoutParams(new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    AbsListView.LayoutParams.WRAP_CONTENT));


                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), v)).execute(getActivity());

                            add++;
                        }

                        break;

                    case "padding16":
                        if (add < 20) {
                            View v = new RelativeLayout(getActivity());
                            v.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    view_utils.dpToPx(getActivity(), 16)));
                            (new view_utils.asyncAddView( (LinearLayout) selfView.findViewById(R.id.share_layout) , v)).execute(getActivity());

                            add++;
                        }
                        break;

                    case "padding16w":
                        if (add < 20) {
                            RelativeLayout v2 = new RelativeLayout(getActivity());
                            v2.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    view_utils.dpToPx(getActivity(), 16)));
                            v2.setBackgroundColor(Color.WHITE);
                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), v2)).execute(getActivity());

                            add++;
                        }

                        break;

                    case "text":
                        if (add < 20) {
                            TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                            String textData = (String) row.getObject2();
                            tv.setText(textData);
                            if (Build.VERSION.SDK_INT >= 17) {
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            }
                            tv.setTextColor(Color.parseColor("#888888"));
                            tv.setPaddingRelative(view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), tv)).execute(getActivity());

                            add++;
                        }

                        break;

                    case "text_w_bg":
                        if (add < 20) {
                            TextView tv2 = (TextView) getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                            if (Build.VERSION.SDK_INT >= 17) {
                                tv2.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            }
                            String textData2 = (String) row.getObject2();
                            tv2.setText(textData2);
                            tv2.setTextColor(Color.parseColor("#888888"));
                            tv2.setBackgroundColor(Color.WHITE);
                            tv2.setPaddingRelative(view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), tv2)).execute(getActivity());

                            add++;
                        }

                        break;

                    case "colour":
                        obj_colour colour = (obj_colour) row.getObject2();

                        if (add < 20) {
                            View v3 = getActivity().getLayoutInflater().inflate(R.layout.inflate_colour_block, null);
                            v3.setBackgroundColor(Color.WHITE);
                            ((TextView) v3.findViewById(R.id.cell_name)).setText(colour.mName);
                            ((TextView) v3.findViewById(R.id.cell_code)).setText(colour.mDisplayCode);
                            v3.findViewById(R.id.cell_parent).getBackground().setColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.MULTIPLY);

                            int size3 = view_utils.dpToPx(getActivity(), 104);

                            RelativeLayout.LayoutParams nnrp3 = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    size3);

                            nnrp3.setMargins(
                                    0,
                                    view_utils.dpToPx(getActivity(), 8),
                                    0,
                                    view_utils.dpToPx(getActivity(), 8));

                            nnrp3.setMarginStart(view_utils.dpToPx(getActivity(), 16));
                            nnrp3.setMarginEnd(view_utils.dpToPx(getActivity(), 16));

                            if(colour.isLight)
                            {
                                ((ImageView) v3.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                                ((TextView) v3.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                                ((TextView) v3.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                            }
                            else
                            {
                                ((ImageView) v3.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                ((TextView) v3.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                                ((TextView) v3.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                            }
                            v3.setBackgroundColor(Color.WHITE);
                            v3.setLayoutParams(nnrp3);

                            // Toggle fav
                            if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(colour))
                            {
                                ((ImageView) v3.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                            }
                            else
                            {
                                ((ImageView) v3.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                            }

                            if(colour.isTexture())
                            {
                                int width = view_utils.getWidthOfPaddedScreen(getActivity());
                                (new cell_utils()).getSpecialtyColour(0, getActivity(), colour, ((ImageView) v3.findViewById(R.id.cell_mipmap_layer)), new Point(width - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 104)));
                            }

                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), v3)).execute(getActivity());

                            add++;
                        }



                        break;

                    case "product_last":
                    case "product":
                        obj_product recProduct2 = (obj_product) row.getObject2();

                        if (add < 20) {
                            View v4 = getActivity().getLayoutInflater().inflate(R.layout.inflate_product_cell, null);
                            v4.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable_mid);

                            // Init toggle
                            if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(recProduct2)) {
                                ((ImageView) v4.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                            } else {
                                ((ImageView) v4.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                            }

                            // Get image
                            global_static_vars.view_holder holderObj = new global_static_vars.view_holder();
                            holderObj.mPosition = 0;
                            holderObj.mLoaderImage = (custom_view_loader_imageview) v4.findViewById(R.id.cell_image);
                            new cms_calls.getListProductImage(getResources(), 0, holderObj, mRef, recProduct2.getPromoImage(), true);

                            ((TextView) v4.findViewById(R.id.product_cell_header)).setText(recProduct2.getTitle());
                            ((TextView) v4.findViewById(R.id.product_cell_sellpoint1)).setText(recProduct2.getSellPoints()[0].equals("") ? "" : "▪ " + recProduct2.getSellPoints()[0]);
                            ((TextView) v4.findViewById(R.id.product_cell_sellpoint2)).setText(recProduct2.getSellPoints()[1].equals("") ? "" : "▪ " + recProduct2.getSellPoints()[1]);
                            ((TextView) v4.findViewById(R.id.product_cell_sellpoint3)).setText(recProduct2.getSellPoints()[2].equals("") ? "" : "▪ " + recProduct2.getSellPoints()[2]);

                            RelativeLayout l = new RelativeLayout(getActivity());

                            l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            v4.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            ((RelativeLayout.LayoutParams) v4.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 16));
                            ((RelativeLayout.LayoutParams) v4.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 16));

                            l.addView(v4);

                            (new view_utils.asyncAddView((LinearLayout) selfView.findViewById(R.id.share_layout), l)).execute(getActivity());

                            add++;
                        }

                        break;

                    default:

                        break;
                }
            }
            catch (Exception e)
            {
                Log.e("ERROR", "Error Hit");
                e.printStackTrace();
            }
        }
    }

    /*****************************************************************
     *   Places promoted colours for the share layout; centred in    *
     *   one row when there are few, otherwise in the scroll view    *
     ****************************************************************/

    private void handlePromoColours(View V, LinkedList<obj_colour> cl)
    {
        /* Hide Scroll */
        V.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
        V.findViewById(R.id.colour_chip_still).setVisibility(View.VISIBLE);

        /* Inflater */
        LayoutInflater inflate = LayoutInflater.from(getActivity());

        /* Is there too many colours?... */
        if(cl.size() < 4)
        {
            /* Take flowing Layout */
            ((LinearLayout)V.findViewById(R.id.colour_chip_still)).removeAllViews();

            switch(cl.size())
            {
                case 3: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mTripleSize; break;
                case 2: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mDoubleSize; break;
                case 1: ((ConstraintLayout.LayoutParams) (V.findViewById(R.id.colour_chip_still)).getLayoutParams()).width = mSingleSize; break;
                case 0: V.findViewById(R.id.scroll).setVisibility(View.INVISIBLE); V.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE); break;
            }

            for(obj_colour c : cl)
            {
                try
                {
                    View view = inflate.inflate(R.layout.inflate_colour_chip, null);

                    /* Set Sizes */
                    view.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                    /* Protect colour section */
                    ImageView mainImage = ((ImageView) view.findViewById(R.id.chip_main_image));
                    ImageView specImage = ((ImageView) view.findViewById(R.id.chip_spec_image));
                    TextView displayCode = ((TextView) view.findViewById(R.id.display_code));

                    try
                    {
                        mainImage.setColorFilter(Color.parseColor("#" + c.mSRGB));
                    }
                    catch (Exception e)
                    {
                        //Do Nothing
                    }

                    if(c.isLight)
                    {
                        displayCode.setTextColor(getResources().getColor(R.color.charcoal));
                    }
                    else
                    {
                        displayCode.setTextColor(Color.WHITE);
                    }

                    displayCode.setText(c.mDisplayCode);

                    if(c.isTexture())
                    {
                        (new cell_utils()).getSpecialtyColour(0, getActivity(), c, specImage, new Point(mChipWidth, mChipHeight), true);
                    }

                    ((LinearLayout)V.findViewById(R.id.colour_chip_still)).addView(view);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            /* Show Scrollview */
            V.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            V.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);

            /* Remove Slider Childds */
            ((LinearLayout)V.findViewById(R.id.colour_chip_scroll)).removeAllViews();

            for(obj_colour c : cl)
            {
                try
                {
                    View view = inflate.inflate(R.layout.inflate_colour_chip, null);

                    /* Set Sizes */
                    view.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                    /* Protect colour section */
                    ImageView mainImage = ((ImageView) view.findViewById(R.id.chip_main_image));
                    ImageView specImage = ((ImageView) view.findViewById(R.id.chip_spec_image));
                    TextView displayCode = ((TextView) view.findViewById(R.id.display_code));

                    try
                    {
                        mainImage.setColorFilter(Color.parseColor("#" + c.mSRGB));
                    }
                    catch (Exception e)
                    {
                        //Do Nothing
                    }

                    if(c.isLight)
                    {
                        displayCode.setTextColor(getResources().getColor(R.color.charcoal));
                    }
                    else
                    {
                        displayCode.setTextColor(Color.WHITE);
                    }

                    displayCode.setText(c.mDisplayCode);

                    if(c.isTexture())
                    {
                        (new cell_utils()).getSpecialtyColour(0, getActivity(), c, specImage,new Point(mChipWidth, mChipHeight), true);
                    }

                    ((LinearLayout)V.findViewById(R.id.colour_chip_scroll)).addView(view);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private View returnView(String code, global_static_vars.view_holder h)
    {
        /* Prior Init */
        global_static_vars.view_holder holder;

        if(h == null)
        {
            holder = new global_static_vars.view_holder();
        }
        else
        {
            holder = h;
        }

        holder.nameTag = "";

        View view = null;

        switch (code)
        {
            case "padding16":
                view = new RelativeLayout(getActivity());
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        view_utils.dpToPx(getActivity(),16)));
                view.setBackgroundColor(Color.TRANSPARENT);

                holder.nameTag = "padding8";
                view.setTag(holder);
                break;

            case "colour":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colour_block, null);
                holder.nameTag = "colour";
                view.setTag(holder);
                break;

            case "header":
                view = (mPalette.mDisplayType != 2 && mPalette.mDisplayType != 3)
                        ? getActivity().getLayoutInflater().inflate(R.layout.inflate_fragment_layout_home_cell, null)
                        : getActivity().getLayoutInflater().inflate(R.layout.inflate_fragment_layout_home_cell_alt, null);
                holder.nameTag = "header";
                view.setTag(holder);
                break;

            case "text_w_bg":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                view.setBackgroundColor(Color.WHITE);
                ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                holder.nameTag = "text_w_bg";
                view.setTag(holder);
                break;

            case "show_all":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                ((TextView) view).setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable);
                holder.nameTag = "show_all";
                view.setTag(holder);
                break;

            case "product":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_product_cell, null);
                view.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable_mid);
                holder.nameTag = "product";
                view.setTag(holder);
                break;

            case "text":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colours_text_cell, null);
                ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                holder.nameTag = "text";
                view.setTag(holder);
                break;

            case "padding16w":
                view = new RelativeLayout(getActivity());
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        view_utils.dpToPx(getActivity(),16)));
                view.setBackgroundColor(Color.WHITE);

                holder.nameTag = "padding8w";
                view.setTag(holder);
                break;

            case "product_last":
                view = getActivity().getLayoutInflater().inflate(R.layout.inflate_product_cell, null);
                holder.nameTag = "product_last";
                view.setTag(holder);
                break;
        }

        return view;
    }

    private void populateSwatchesSecondary(View v, obj_palette p)
    {
        int[] ones = {R.id.swatch_0, R.id.swatch_1, R.id.swatch_2, R.id.swatch_3, R.id.swatch_4, R.id.swatch_5, R.id.swatch_6, R.id.swatch_7, R.id.swatch_8, R.id.swatch_9, R.id.swatch_10, R.id.swatch_11, R.id.swatch_12, R.id.swatch_13, R.id.swatch_14, R.id.swatch_15};
        int i = 0;
        int o = 0;

        while (i < 16)
        {
            int res = ones[i];

            if(p.getColours().size() >= o + 1)
            {
                v.findViewById(res).setVisibility(View.VISIBLE);
                v.findViewById(res).setBackgroundColor(Color.parseColor("#" + p.getColours().get(o).mSRGB));
            }
            else
            {
                v.findViewById(res).setVisibility(View.GONE);
            }

            i++;
            o++;
        }
    }

    private void populateSwatches(View v, obj_palette p,boolean... useTopBottomRows)
    {
        try
        {
            int displayType;

            int swatchCount = 0;

            // Sub palettes take the display type of their top palette
            if(!p.mTopPalId.equals(""))
            {
                displayType = DataStore.get().getPaletteStore().getPaletteById(p.mTopPalId).mDisplayType;
            }
            else
            {
                displayType = p.mDisplayType;
            }

            // Set number of swatches
            switch (displayType)
            {
                case global_static_vars.DISPLAY_SWATCHES_8:
                    swatchCount = 8;

                    if(useTopBottomRows.length > 0)
                    {
                        ((LinearLayout)v.findViewById(R.id.swatches_top)).removeAllViews();
                    }
                    else
                    {
                        ((LinearLayout)v.findViewById(R.id.swatchHolder)).removeAllViews();
                    }

                    break;
                case global_static_vars.DISPLAY_SWATCHES_16:
                    swatchCount = 16;

                    if(useTopBottomRows.length > 0)
                    {
                        ((LinearLayout)v.findViewById(R.id.swatches_top)).removeAllViews();
                        ((LinearLayout)v.findViewById(R.id.swatches_bottom)).removeAllViews();
                    }
                    else
                    {
                        ((LinearLayout)v.findViewById(R.id.swatchHolder)).removeAllViews();
                        ((LinearLayout)v.findViewById(R.id.swatchHolderBottom)).removeAllViews();
                    }
                    break;
                case global_static_vars.DISPLAY_CHIPS_5:
                    swatchCount = 5;

                    break;

                case global_static_vars.DISPLAY_CHIPS_10:
                    swatchCount = 10;

                    break;
            }

            // Show and populate
            if(swatchCount == 8)
            {
                int i = 0;

                for(obj_colour clr : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                {
                    /** Add swatch primary **/
                    ImageView chip = (ImageView) (new cell_utils()).getSwatch(i, getActivity(), clr);

                    /** Swatch Size Calc **/
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            cell_utils.getSwatchSize(getActivity()),
                            cell_utils.getSwatchSize(getActivity()));

                    /** Set Size to View **/
                    chip.setLayoutParams(lp);

                    // Handle secondary
                    if(useTopBottomRows.length > 0)
                    {
                        ((LinearLayout)v.findViewById(R.id.swatches_top)).addView(chip);
                    }
                    else
                    {
                        ((LinearLayout)v.findViewById(R.id.swatchHolder)).addView(chip);
                    }

                    i++;
                }
            }
            else if(swatchCount == 16)
            {
                int i = 0;

                for(obj_colour clr : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                {
                    /** Add swatch primary **/
                    ImageView chip = (ImageView) (new cell_utils()).getSwatch(i, getActivity(), clr);

                    /** Swatch Size Calc **/
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            cell_utils.getSwatchSize(getActivity()),
                            cell_utils.getSwatchSize(getActivity()));

                    /** Set Size to View **/
                    chip.setLayoutParams(lp);

                    // Handle two layers
                    if(useTopBottomRows.length > 0)
                    {
                        if(i < 8)
                        {
                            ((LinearLayout) v.findViewById(R.id.swatches_top)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout) v.findViewById(R.id.swatches_bottom)).addView(chip);
                        }
                    }
                    else
                    {
                        if(i < 8)
                        {
                            ((LinearLayout) v.findViewById(R.id.swatchHolder)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout) v.findViewById(R.id.swatchHolderBottom)).addView(chip);
                        }
                    }

                    i++;
                }
            }
            else if(swatchCount == 5)
            {
                for(obj_colour c : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                {
                    /** Add swatch primary **/
                    custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                    lp.weight = 1;

                    lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                    lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                    chip.setLayoutParams(lp);
                    chip.setText(c.mDisplayCode);
                    chip.setBackgroundColor(Color.parseColor("#" + c.mSRGB));

                    if(useTopBottomRows.length > 0)
                    {
                        ((LinearLayout)v.findViewById(R.id.swatches_top)).addView(chip);
                    }
                    else
                    {
                        ((LinearLayout)v.findViewById(R.id.swatchHolder)).addView(chip);
                    }
                }
            }
            else
            {

                int i = 0;

                for(obj_colour c : (p.getColours().size() > swatchCount ? p.getColours().subList(0, swatchCount) : p.getColours()))
                {
                    /** Add swatch primary **/
                    custom_view_square_chip_layout_with_text chip = new custom_view_square_chip_layout_with_text(getActivity());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                    lp.weight = 1;

                    lp.setMarginStart(view_utils.dpToPx(getActivity(),1));
                    lp.setMarginEnd(view_utils.dpToPx(getActivity(),1));

                    chip.setLayoutParams(lp);
                    chip.setText(c.mDisplayCode);
                    chip.setBackgroundColor(Color.parseColor("#" + c.mSRGB));

                    if(useTopBottomRows.length > 0)
                    {
                        if(i < 5)
                        {
                            ((LinearLayout) v.findViewById(R.id.swatches_top)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout) v.findViewById(R.id.swatches_bottom)).addView(chip);
                        }
                    }
                    else
                    {
                        if(i < 5)
                        {
                            ((LinearLayout) v.findViewById(R.id.swatchHolder)).addView(chip);
                        }
                        else
                        {
                            ((LinearLayout) v.findViewById(R.id.swatchHolderBottom)).addView(chip);
                        }
                    }

                    i ++;
                }
            }
        }
        catch (Exception e)
        {
            // Absolve self
        }
    }
}
