package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_fragment_temp_holder;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.ColorCircleDrawableView;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;

import java.util.ArrayList;
import java.util.LinkedList;

public class PaintActivity extends Activity implements
        ImageGestureController.InteractionListener,
        UpdateListener,
        texture_sizing_callback,
        texture_resizing_callback,
        rendering_complete
{

    private static String last_palette;
    private static boolean allcoloured;
    private ImageGestureController controller;
    private int itemposition;
    private int itemwidth;
    private int mSearchView;
    private int startx;
    private int width;
    private Point mScreenSize = new Point();
    private TextView mLastTapped = null;
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    private ArrayList<Integer> mPaletteIndexs = new ArrayList<>();
    private int lastSelectedHeader = 0;
    private int mMatchingIndex = -1;
    public boolean popupOpen = false;
    private boolean screenReloaded = false;
    private boolean add_search_palette = false;

    public Activity thisAct = this;
    private PaintActivity.adapter mColAdapter;
    private PaintActivity.adapter_header mHeaderAdapter;
    private int mCurrentHeader = 0;

    protected SpectrumColor mMatchingColor;

    public void show_popup_menu(View v){
        LayoutInflater layoutInflater
                = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.spectrum_inflate_popup_menu, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                (int)SingletonModel.dpToPixel(208f,getResources()),
                (int)SingletonModel.dpToPixel(308f,getResources()));

        final LinearLayout layout = popupView.findViewById(R.id.previous_colours_layout);
        layout.removeAllViews();

        for (int i = 0; i < SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().size();i++){

            ColorCircleDrawableView textView = new ColorCircleDrawableView(this);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)SingletonModel.dpToPixel(70f,getResources()),
                    (int)SingletonModel.dpToPixel(70f,getResources()));

            textView.setLayoutParams(llp);
            textView.setTextColor(Color.BLACK);
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpectrumColor color = SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get((Integer)v.getTag());
                    SingletonModel.getCurrentHotspots().get(hotspotIndex).setColor(color);

                    ChangeColorCommand command = new ChangeColorCommand( hotspotIndex, color );
                    SingletonModel.getCurrentCanvas().execute( command );
                    if (controller != null)controller.setInteracting(false);
                    PaintActivity.this.setProgress();
                    ((PaintCanvasView) PaintActivity.this.findViewById(R.id.paint_view)).invalidate();
                    PaintActivity.this.refreshUndo();

                    popupWindow.dismiss();
                }
            });

            textView.refresh(SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get(i).getColor(),
                    SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get(i).getCode());

            LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) textView.getLayoutParams();
            lay.setMargins((int)SingletonModel.dpToPixel(4f,getResources()),0,
                    (int)SingletonModel.dpToPixel(4f,getResources()),0);

            layout.addView(textView);

        }

        Runnable onDismissRunnable = new Runnable() {
            @Override
            public void run() {
                popupOpen = false;
            }
        };

        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new Handler().postDelayed(onDismissRunnable, 500);

            }
        });
        popupWindow.showAsDropDown(v);
    }

    public int hotspotIndex = -1;

    private void gotoMatching()
    {
        if ( mMatchingIndex == -1 ){
            Log.e("[ MATCHING ]","-1");
            return;
        }
        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mMatchingIndex);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // after scrolling, the matching header is one of the first visible children
                        try {
                            custom_view_horizontal_listview headers = (custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers);
                            if ((int)headers.getChildAt(0).getTag() == mMatchingIndex) {
                                headers.getChildAt(0).callOnClick();
                            } else if ((int)headers.getChildAt(1).getTag() == mMatchingIndex) {
                                headers.getChildAt(1).callOnClick();
                            } else if ((int)headers.getChildAt(2).getTag() == mMatchingIndex) {
                                headers.getChildAt(2).callOnClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 100);
    }

    @Override
    public void cancelUpdate()
    {
    }

    public void configurePaintToolButton(int id, int state)
    {
    }

    public Activity getActivity()
    {
        return this;
    }

    private class adapter_header extends custom_view_horizontal_listview.horizontal_listview_adapter
    {
        private LinkedList<obj_palette> mSortedList;
        Point realSize;

        public adapter_header()
        {
            mSortedList = new LinkedList<>();
            realSize = new Point();
        }

        private void sortList()
        {
            mSortedList.clear();
            String imageGroup;
            if ( DataStore.get().mEndUserLoadProject != null ) {
                imageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
            }else{
                imageGroup = DataStore.get().gSetLastGroup();
            }
            for(int ind = 0;ind < DataStore.get().getPaletteGroupStore().getGroup(imageGroup)
                        .getColourisePalettes().size();ind++){
                if ( DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).shouldShow() ) {
                    if ( !DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("searchresults") &&
                            !DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("extract")) {
                        if(!DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("toppal")) {
                            mSortedList.add(DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind));

                            if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {
                                if (add_search_palette) {
                                    obj_palette new_palette = new obj_palette("-1",
                                            DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results),
                                            "results", "");
                                    mSortedList.add(new_palette);
                                    mSearchView = mSortedList.size() - 1;
                                }
                            }
                        }
                        try {
                            for(obj_palette palette: DataStore.get().getPaletteGroupStore().getGroup(
                                    DataStore.get().mEndUserLoadImage != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup())
                                    .getColourisePalettes().get(ind).getPalettes()) {

                                if (palette.shouldShow()) {
                                    mSortedList.add(palette);
                                    if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {
                                        if (add_search_palette) {
                                            obj_palette new_palette = new obj_palette("-1",
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results),
                                                    "results", "");
                                            mSortedList.add(new_palette);
                                            mSearchView = mSortedList.size() - 1;
                                        }
                                    }
                                }
                            }
                        }catch (Exception ex){}
                    }
                }
            }

            ArrayList<obj_palette> remList = new ArrayList<>();
            for(int ind = 0;ind < mSortedList.size();ind++) {
                if (mSortedList.get(ind).mType.equals("results")) {
                    if (DataStore.get().mAllColorsResults.isEmpty())remList.add(mSortedList.get(ind));
                } else if (mSortedList.get(ind).mType.equals("matching")) {
                    LinkedList<obj_colour> result = new LinkedList<>();
                    try{
                        result = mMatchingColor.mColour.getMatching(imageGroup);
                    }catch (Exception e){
                        remList.add(mSortedList.get(ind));
                        continue;
                    }
                    try {
                        if (result.isEmpty()) remList.add(mSortedList.get(ind));
                    } catch (Exception e) {
                        continue;
                    }
                } else if (mSortedList.get(ind).mType.equals("user")) {
                    if (DataStore.get().getUserFavourites().getColourFavs(imageGroup).isEmpty())
                        remList.add(mSortedList.get(ind));
                }
            }
            mSortedList.removeAll(remList);

            mPaletteIds.clear();
            mPaletteIndexs.clear();
            for(int ind1 = 0;ind1 < mSortedList.size();ind1++){
                mPaletteIds.add(mSortedList.get(ind1).mId);
                mPaletteIndexs.add(ind1);
                if ( mSortedList.get(ind1).mType.equals("matching") ){
                    mMatchingIndex = ind1;
                }
            }
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getRealSize(realSize);
        }

        @Override
        public int getCount()
        {
            return mSortedList.size();
        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView()
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_header_colourise, null);
            return new viewholder(view);
        }

        @Override
        public void onViewCreated(View view, final int position)
        {
            ((TextView)view.findViewById(R.id.text_header)).setText(mSortedList.get(position).getTitle());
            view.setTag(position);

            view.setLayoutParams(new RecyclerView.LayoutParams((int)(mScreenSize.x * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView)view.findViewById(R.id.text_header)).setTextColor(Color.parseColor("#BFFFFFFF"));

            if ( mSortedList.get(position).mType.equals("allcolourcollections") ){
                DataStore.get().mAllColourCollString = mSortedList.get(position).getTitle();
            }
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v)
                {
                    if ( mLastTapped != null )mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    lastSelectedHeader = (int)(v.getTag());
                    Log.e("Selected",""+lastSelectedHeader);
                    mCurrentHeader = (int)v.getTag();
                    ((TextView)v.findViewById(R.id.text_header)).setTextColor(Color.WHITE);
                    mLastTapped = (TextView)v.findViewById(R.id.text_header);

                    boolean callDirect = false;
                    if ( mColAdapter.mCurrentPalette == mSortedList.get((int)v.getTag()) )
                    {
                        if ( screenReloaded )
                        {
                            screenReloaded = false;
                        }else{
                            callDirect = true;
                        }
                    }else if (DataStore.get().mAllColorCollections.size() == 0)
                    {
                        if ( screenReloaded )
                        {
                            screenReloaded = false;
                        }else{
                            callDirect = true;
                        }
                    }

                    if (mSortedList.get((int)v.getTag()).mType.equals("allcolourcollections")){
                        if (!mColAdapter.mCurrentPalette.mType.equals("allcolourcollections")){
                            last_palette = mColAdapter.mCurrentPalette.getId();
                        }
                    }

                    mColAdapter.mCurrentPalette = mSortedList.get((int)v.getTag());
                    width = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = v.getWidth();
                    itemposition = (int)v.getTag();
                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
                        startx = width / 4 - ((int)v.getX());
                    } else {
                        startx = (int)v.getX();
                    }
                    if (mSortedList.get((int)v.getTag()).mType.equals("allcolourcollections")){
                        if (callDirect){
                            Intent intent = new Intent(thisAct, activity_fragment_temp_holder.class);
                            allcoloured = true;
                            startActivity(intent);
                        }else{

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mHeaderAdapter.notifyDataSetChanged();
                                    mColAdapter.notifyDataSetChanged();
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, width / 2 - itemwidth / 2,
                                            DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? startx  : startx);
                                }
                            });
                        }
                    }else{
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mHeaderAdapter.notifyDataSetChanged();
                                mColAdapter.notifyDataSetChanged();
                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition,
                                        width/2-itemwidth/2,
                                        DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? startx : startx);
                            }
                        });

                    }
                }
            });

            if ((position == 0 && mColAdapter.mCurrentPalette == null && lastSelectedHeader == 0) || (position == mCurrentHeader) ) {
                if (mColAdapter.mCurrentPalette == null
                        || mSortedList.get(position).mId.equals(mColAdapter.mCurrentPalette.getId())) {
                    if ( mLastTapped != null )mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    lastSelectedHeader = position;
                    ((TextView)view.findViewById(R.id.text_header)).setTextColor(Color.WHITE);
                    mLastTapped = (TextView)view.findViewById(R.id.text_header);
                    if ( mColAdapter.mCurrentPalette != mSortedList.get(position) )
                    {
                        DataStore.get().mAllColorCollections.size();
                    }
                    mColAdapter.mCurrentPalette = mSortedList.get(position);
                }
            }

        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder
        {
            public viewholder(View itemView)
            {
                super(itemView);
                this.mView = itemView;
            }
        }

        public void scrollTo(){

        }
    }

}
