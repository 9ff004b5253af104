package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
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
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.DrawableToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;
import java.util.LinkedList;

public class PaintActivity
        extends Activity
        implements
        ImageGestureController.InteractionListener,
        UpdateListener,
        texture_sizing_callback,
        texture_resizing_callback,
        rendering_complete {

    protected static SpectrumColor mCurrentColor;
    protected SpectrumColor mMatchingColor;
    public Activity thisAct = this;
    private int col_scroll_level = -1;
    private adapter mColAdapter;
    private adapter_header mHeaderAdapter;
    private ToolboxButtonHandler varButtonHandler;
    private ImageView mBorderLast;
    private int width;
    private int itemwidth;
    private int itemposition;
    private int startx;

    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {

        private LinkedList<obj_colour> mCols = null;
        public obj_palette mCurrentPalette = null;

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {
            public viewholder(View v) {
                super(v);
                this.mView = v;
            }
        }

        public void scrollTo() {

            if(mCols==null)return;

            int count = 0;
            boolean found = false;

            Log.e("SCROLL TO", "Scrolling");

            for (obj_colour col : mCols) {
                if (col.mId.equals(mCurrentColor.mColour.mId)) {
                    found = true;
                    break;
                }
                count = count + 1;
            }
            if (!found) {
                count = -1;
            }

            Log.e("SCROLL DEF", "" + count);
            if (count != -1) {
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(count);
            }

        }

        public void scrollToSecondary() {

            if(mCols==null)return;
            int col_scroll_level = 0;
            Log.e("SCROLL TO", "Scrolling");
            col_scroll_level = PaintActivity.this.col_scroll_level;
            Log.e("SCROLL DEF", "" + col_scroll_level);
            if (col_scroll_level != -1) {
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(col_scroll_level);
            }

        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {

            RelativeLayout rl = new RelativeLayout(getActivity());

            int x = 56;
            int y = 62;
            if(xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                x = 78;
                y = 84;
            }

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(view_utils.dpToPx(getActivity(),x),view_utils.dpToPx(getActivity(),y));
            rl.setLayoutParams(params);
            rl.setPadding(view_utils.dpToPx(getActivity(),4),0,view_utils.dpToPx(getActivity(),4),0);

            return new viewholder(rl);
        }

        @Override
        public void onViewCreated(View v, int position) {

            RelativeLayout rl = (RelativeLayout) v;
            rl.removeAllViews();

            RelativeLayout rl2 = new RelativeLayout(getActivity());

            ImageView iv = new ImageView(getActivity());
            ImageView iv2 = new ImageView(getActivity());

            iv.setImageResource(R.drawable.drawable_bg_round_rect_chips);

            try {
                iv.setColorFilter(Color.parseColor("#" + mCols.get(position).mSRGB));
            } catch (NumberFormatException e) {
                iv.setColorFilter(Color.parseColor("#000000"));
            }
            TextView tv = new TextView(getActivity());
            tv.setTextColor(mCols.get(position).isLight ? getResources().getColor(R.color.charcoal) : 0xffffffff);
            tv.setText(mCols.get(position).mDisplayCode);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            int txsize = 11;
            if(xml_utils.getBool(getActivity(), R.bool.isTablet))txsize = 16;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,txsize);
            tv.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            ((RelativeLayout.LayoutParams)tv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams)tv.getLayoutParams()).setMargins(0,0,0,view_utils.dpToPx(getActivity(),8));

            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            iv2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rl2.addView(iv);
            rl2.addView(iv2);

            ImageView iv3 = new ImageView(getActivity());
            iv3.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            iv3.setId(R.id.BorderLayer);
            iv3.setVisibility(View.INVISIBLE);
            rl2.addView(iv3);

            try {
                if (mCurrentColor.mColour.mId.equals(mCols.get(position).mId))  {

                    ImageView iv4 = (ImageView) v.findViewById(R.id.BorderLayer);

                    if(mCols.get(position).isTexture()) { iv4.setBackgroundResource(R.drawable.drawable_border_chips_texture); }
                    else { iv4.setBackgroundResource(R.drawable.drawable_border_chips); }

                    iv4.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e1){
                try {
                    if (mCurrentColor.mColour.mId.equals(mCols.get(position).mId))  {

                        if(mCols.get(position).isTexture()) { iv3.setBackgroundResource(R.drawable.drawable_border_chips_texture); }
                        else { iv3.setBackgroundResource(R.drawable.drawable_border_chips); }

                        iv3.setVisibility(View.VISIBLE);
                        mBorderLast = iv3;
                    }
                }
                catch(Exception e) { e.printStackTrace(); }
            }

            rl2.addView(tv);
            rl2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rl.addView(rl2);

            rl2.setTag(position);
            rl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ToolButtonStrategy ts = SingletonModel.getCurrentToolButtonStrategy();

                    if (ts == null) {
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy((PaintActivity)thisAct, SingletonModel.getImageGestureController(), 0,false));
                    }

                    if (SingletonModel.getCurrentToolButtonStrategy().isErasing()) {

                        selectTool(findViewById(R.id.colourise_button_erase), false);
                        varButtonHandler.getButtonById(6).toggle(false);

                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setBackgroundDrawable(null);
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_on));
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setTextColor(Color.BLACK);
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setColorFilter(Color.BLACK);
                    }

                    try {
                        if (mBorderLast != null) mBorderLast.setVisibility(View.INVISIBLE);
                        mBorderLast = v.findViewById(R.id.BorderLayer);
                        if(mCols.get((int)v.getTag()).isTexture()) {
                            mBorderLast.setBackgroundResource(R.drawable.drawable_border_chips_texture);
                        }
                        else {
                            mBorderLast.setBackgroundResource(R.drawable.drawable_border_chips);
                        }
                        mBorderLast.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {}


                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    mCurrentColor = new SpectrumColor(mCols.get((int)v.getTag()).getCopy());

                    mCurrentColor.mPaletteId = mCurrentPalette.mId;

                    if (mCurrentPalette.getType().equals("matching") || mCurrentPalette.getType().equals("user") || mCurrentPalette.getType().equals("fav") || mCurrentPalette.getType().equals("allcolourcollections") || mCurrentPalette.getType().equals("results")) {
                        mCurrentColor.mPaletteId = "";
                    }



                    if (!mCurrentPalette.getType().equals("matching")) mMatchingColor = new SpectrumColor(mCols.get((int)v.getTag()));

                    mHeaderAdapter.sortList();
                    mHeaderAdapter.notifyDataSetChanged();

                    if (!DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {

                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View)v.getParent()).getWidth();
                        itemposition = (int)v.getTag();
                        startx = (int)((View)v.getParent()).getX();

                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int)v.getTag(),width/2 -itemwidth/2, startx);
                    } else {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View)v.getParent()).getWidth();
                        itemposition = (int)v.getTag();
                        startx = (width - (itemwidth + (int)((View)v.getParent()).getX()));

                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int)v.getTag(),width/2 -itemwidth/2, startx);
                    }

                    int idx2 = -1;

                    for (obj_palette pal : mHeaderAdapter.mSortedList) {
                        if (pal.getId().equals(mCurrentColor.mPaletteId)) {

                            idx2 = mHeaderAdapter.mSortedList.indexOf(pal);

                            try {
                                if(pal.getType().equals("all")) {

                                    String imagegroup = DataStore.get().mEndUserLoadProject != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();

                                    col_scroll_level =  DataStore.get().getPaletteGroupStore().getGroup(imagegroup).getColours().indexOf(mCurrentColor.mColour);
                                }
                                else {
                                    col_scroll_level = pal.getColours().indexOf(mCurrentColor.mColour);
                                }

                            }
                            catch(Exception e) {

                            }



                            break;
                        }

                    }
                    Log.e("Palette List Size", "Size -> " + mHeaderAdapter.mSortedList.size());
                    Log.e("Search For Colour", "POS -> " + mHeaderAdapter.mSortedList.indexOf(mColAdapter.mCurrentPalette));
                    if (idx2 == -1) {
                        idx2 = 0;
                    }
                    Log.e("POS", "" + idx2);

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(idx2);


                    Log.e("","");
                }
            });

            if (mCols.get(position).isTexture()) {

                int x = 66;
                int y = 72;
                if(xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                    x = 102;
                    y = 108;
                }

                iv.setTag(position);
                new cell_utils().getSpecialtyColour(position, getActivity(), mCols.get(position), iv2, new Point(view_utils.dpToPx(getActivity(), x), view_utils.dpToPx(getActivity(), y)), true, true);
            }
        }

        @Override
        public int getCount() {

            String id;
            if (DataStore.get().mEndUserLoadProject != null) {
                id = DataStore.get().mEndUserLoadImage.mImageGroup;
            } else {
                id = DataStore.get().gSetLastGroup();
            }

            if (mCurrentPalette == null) {
                mCols = new LinkedList<obj_colour>();
                return 0;
            } else if (mCurrentPalette.getType().equals("all")) {
                mCols = DataStore.get().getPaletteGroupStore().getGroup(id).getColours();
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("allcolourcollections")) {

                mCols = DataStore.get().mAllColorCollections;
                return DataStore.get().mAllColorCollections.size();
            } else if (mCurrentPalette.getType().equals("results")) {

                mCols = DataStore.get().mAllColorsResults;
                return DataStore.get().mAllColorsResults.size();
            } else if (mCurrentPalette.getType().equals("fav")) {
                mCols = new LinkedList<obj_colour>();
                LinkedList<obj_interface_favourable> favColorsGlobal = DataStore.get().getUserFavourites().getPopularOfType(0,id);
                LinkedList<obj_interface_favourable> favColorsImage = new LinkedList<>();

                for (obj_interface_favourable f : favColorsGlobal) {
                    mCols.add((obj_colour) f);
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("user")) {

                mCols = DataStore.get().getUserFavourites().getColourFavs(id);
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("matching")) {
                mCols = mMatchingColor.mColour.getMatching(id);
                return mCols.size();

            }

            mCols = mCurrentPalette.getColours();
            return mCurrentPalette.getColours().size();
        }

    }

}
