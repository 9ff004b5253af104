package com.norretix.colourdesign.package_activities.package_fragments;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;
import java.util.LinkedList;

public class activity_home_colourise extends Activity implements
            hs3_callback,
            custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done
{

    /* ****************************************************************************
     * Member Region
    **************************************************************************** */

    // adapter for colour chips
    private adapter adapter_2;

    private adapter_header header_adapter;

    private obj_colour mMatchingColour;

    private int mChipDef = -1;

    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter
    {

        private int width, itemwidth, itemposition, startx;

        public void reset() {
            mChipDef = -1;
        }

        public void scrollTo() {
            Log.e("Fired", "" + mChipDef);
            if (mChipDef != -1)
            {

                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(mChipDef);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // find the visible chip that matches the current colour
                                View view = null;
                                try {
                                    if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(0).getTag() == mChipDef) {
                                        view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(0);
                                    } else {
                                        if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(1).getTag() == mChipDef) {
                                            view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(1);
                                        } else {
                                            if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(2).getTag() == mChipDef) {
                                                view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(2);
                                            } else {
                                                if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(3).getTag() == mChipDef) {
                                                    view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(3);
                                                } else {
                                                    if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(4).getTag() == mChipDef) {
                                                        view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(4);
                                                    } else {
                                                        if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(5).getTag() == mChipDef) {
                                                            view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(5);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                if (view != null) {
                                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl() == false) {
                                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                                        itemwidth = view.getWidth();
                                        itemposition = (int) view.getTag();
                                        startx = (int) view.getX();
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int) itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                                    } else {
                                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                                        itemwidth = view.getWidth();
                                        itemposition = (int) view.getTag();
                                        startx = width - (itemwidth + (int) view.getX());
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int) itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                                    }
                                }
                                adapter_2.notifyDataSetChanged();
                            }
                        });
                    }
                }, 100);
            }
        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView()
        {
            RelativeLayout mLayout = new RelativeLayout(getActivity());
            int mWidth = 56, mHeight = 62;
            if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                mWidth = 78;
                mHeight = 84;
            }
            mLayout.setLayoutParams(new RecyclerView.LayoutParams(view_utils.dpToPx(getActivity(), mWidth), view_utils.dpToPx(getActivity(), mHeight)));

            mLayout.setPadding(view_utils.dpToPx(getActivity(), 4), 0, view_utils.dpToPx(getActivity(), 4), 0);
            return new viewholder(mLayout);
        }


        private ImageView mBorderLast;

        @Override
        public void onViewCreated(View convertview, final int position)
        {
            RelativeLayout mLayout = ((RelativeLayout) convertview);

            ((RelativeLayout) mLayout).removeAllViews();
            convertview.setTag(new Integer(position));

            RelativeLayout mRoot = new RelativeLayout(getActivity());

            ImageView mImage = new ImageView(getActivity());
            ImageView mTexture = new ImageView(getActivity());

            mImage.setImageResource(R.drawable.drawable_bg_round_rect_chips);
            try {
                mImage.setColorFilter(Color.parseColor("#" + mCols.get(position).mSRGB));
            } catch (NumberFormatException ex) {
                mImage.setColorFilter(Color.parseColor("#000000"));
            }

            TextView mName = new TextView(getActivity());

            if (mCols.get(position).isLight) {
                mName.setTextColor(getResources().getColor(R.color.charcoal));
            } else {
                mName.setTextColor(Color.WHITE);
            }
            mName.setText(mCols.get(position).mDisplayCode);
            mName.setMaxLines(1);
            mName.setEllipsize(TextUtils.TruncateAt.END);
            if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
            mName.setGravity(Gravity.CENTER);
            mName.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) mName.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams) mName.getLayoutParams()).setMargins(0, 0, 0, view_utils.dpToPx(getActivity(), 8));

            mImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTexture.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mRoot.addView(mImage);
            mRoot.addView(mTexture);

            // selection border, hidden unless this chip holds the current colour
            ImageView mDecorator = new ImageView(getActivity());
            mDecorator.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mDecorator.setId(R.id.BorderLayer);
            mDecorator.setVisibility(View.INVISIBLE);
            mRoot.addView(mDecorator);

            try {
                if ((DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId.equals(mCols.get(position).mId))) {
                    ImageView mLayout_Border = (ImageView) convertview.findViewById(R.id.BorderLayer);
                    if (mCols.get(position).isTexture()) {
                        mLayout_Border.setBackgroundResource(R.drawable.drawable_border_chips_texture);
                    } else {
                        mLayout_Border.setBackgroundResource(R.drawable.drawable_border_chips);
                    }
                    mLayout_Border.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                try {
                    if (DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId.equals(mCols.get(position).mId)) {
                        if (mCols.get(position).isTexture() == true) {
                            ((ImageView) mDecorator).setBackgroundResource(R.drawable.drawable_border_chips_texture);
                        } else {
                            ((ImageView) mDecorator).setBackgroundResource(R.drawable.drawable_border_chips);
                        }
                        mDecorator.setVisibility(View.VISIBLE);
                        mBorderLast = mDecorator;
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            mRoot.addView(mName);
            mRoot.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLayout.addView(mRoot);
            mRoot.setTag(new Integer(position));
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // set colour
                    applyColour((obj_colour) mCols.get((int) view.getTag()));

                    obj_colour mTestColour = (obj_colour) mCols.get((int) view.getTag());

                    // find the current palette among the headers
                    int mPos = 0;
                    boolean mFound = false;
                    for (Object mTestPalette : header_adapter.mSortedList) {
                        if (((obj_palette) mTestPalette).getId().equals(adapter_2.mCurrentPalette.getId())) {
                            mFound = true;
                            break;
                        }
                        mPos++;
                    }

                    if (!mFound) {
                        mPos = 0;
                    }

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mPos);

                    // centre the tapped chip
                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl() == false) {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View) view.getParent()).getWidth();
                        itemposition = (int) view.getTag();
                        startx = (int) ((View) view.getParent()).getX();
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int) itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                    } else {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View) view.getParent()).getWidth();
                        itemposition = (int) view.getTag();
                        startx = width - (itemwidth + (int) ((View) view.getParent()).getX());
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int) itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                    }
                }
            });

            // set special effect
            if (mCols.get(position).isTexture()) {
                int mWidth = 66, mHeight = 72;
                if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                    mWidth = 102;
                    mHeight = 108;
                }
                mImage.setTag(new Integer(position));
                new cell_utils().getSpecialtyColour(position, getActivity(), mCols.get(position), mTexture,
                    new Point(view_utils.dpToPx(getActivity(), mWidth), view_utils.dpToPx(getActivity(), mHeight)), true, true);
            }
        }

        public obj_palette mCurrentPalette = null;
        private LinkedList<obj_colour> mCols = null;

        @Override
        public int getCount()
        {
            mChipDef = -1;
            int mPos = 0;

            if (mCurrentPalette == null) {
                mCols = new LinkedList<obj_colour>();
                return 0;
            }

            String mGroup = "";
            if (DataStore.get().mProjectLoad != null) {
                mGroup = DataStore.get().mImageLoad.mImageGroup;
            } else {
                mGroup = DataStore.get().gSetLastGroup();
            }

            if (mCurrentPalette.getType().equals("all")) {
                mCols = DataStore.get().getPaletteGroupStore().getGroup(mGroup).getColours();
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return DataStore.get().getPaletteGroupStore().getGroup(mGroup).getColours().size();
            } else if (mCurrentPalette.getType().equals("results")) {
                mCols = DataStore.get().mAllColorsResults;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("allcolourcollections")) {
                mCols = DataStore.get().mAllColorCollections;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return DataStore.get().mAllColorCollections.size();
            } else if (mCurrentPalette.getType().equals("fav")) {
                mCols = new LinkedList<obj_colour>();
                LinkedList<obj_interface_favourable> mPopFavs = DataStore.get().getUserFavourites().getPopularOfType(0, mGroup);
                LinkedList<obj_colour> mCurrentFavs = new LinkedList<obj_colour>();
                for (obj_interface_favourable mTestFav : mPopFavs) {
                    mCurrentFavs.add((obj_colour) mTestFav);
                }
                mCols = mCurrentFavs;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("user")) {
                mCols = DataStore.get().getUserFavourites().getColourFavs(mGroup);
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("matching")) {
                try {
                    if (!DataStore.get().mImageTemp.mImageGroup.equals("")) {
                        mCols = mMatchingColour.getMatching(DataStore.get().mImageTemp.mImageGroup);
                    } else {
                        mCols = mMatchingColour.getMatching(mGroup);
                    }
                    for (obj_colour mTestColour : mCols) {
                        if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get()
                                .currentMem.layer_memory].mId)) {
                            mChipDef = mPos;
                        }
                        mPos++;
                    }
                    return mCols.size();
                } catch (Exception ex) {
                    return 0;
                }
            } else {
                mCols = mCurrentPalette.getColours();
                try {
                    for (obj_colour mTestColour : mCols) {
                        if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get()
                                .currentMem.layer_memory].mId)) {
                            mChipDef = mPos;
                        }
                        mPos++;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    DataStore.get().currentMem.layer_memory = 0;
                }

                return mCurrentPalette.getColours().size();
            }
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder
        {
            public viewholder(View itemView)
            {
                super(itemView);
                mView = itemView;
            }
        }
    }

}
