package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

public class activity_home_colourise

        extends
            Activity

        implements
            hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done {

    private boolean finished_loaded = false;

    private boolean alpha_in = true;

    private ValueAnimator alpha_animator;

    private inspirational_tool[] tools;

    private adapter adapter_2;

    private adapter_header header_adapter;

    private bitmap_manipulation_handler mBitmapHandler;

    private int mSelectedIndex = -1;

    private static boolean allcoloured = false;

    private int mSearchView;

    public static boolean rotate_select_search = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {

                setResult(Activity.RESULT_OK);

                DataStore.get().mAllColorCollections.clear();

                DataStore.get().mAllColorsResults.clear();

                DataStore.get().mAllColourResultSelected = null;

                DataStore.get().mHs3 = null;

                finish();

            } else {
                view_utils.orientationToggle(getActivity());
            }
        }
    }

    @Override
    public void zoomableUpdated() { }

    private obj_colour mMatchingColour;

    private void applyColour(obj_colour c) {

        if (!adapter_2.mCurrentPalette.mType.equals("matching")) {

            mMatchingColour = c;
        }

        header_adapter.sortList();

        header_adapter.notifyDataSetChanged();

        toggle_sec_loader(true);

        if (((original_mode) tools[5]).mOriginalMode) {

            ((original_mode) tools[5]).mOriginalMode = false;

            ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_painted_icon);
        }

        view_utils.lockCurrentOrientation(activity_home_colourise.this);

        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

        if (DataStore.get().currentMem.layer_memory == -1) {

            toggle_sec_loader(false);

            return;
        }

        DataStore.memoryObject mem_obj = new DataStore.memoryObject();

        mem_obj.push(DataStore.get().currentMem);

        mem_obj.layer_memory = DataStore.get().undoLayer;

        DataStore.get().mUndoChain.push(mem_obj);

        DataStore.get().currentMem.paint_memory[DataStore.get().currentMem.layer_memory] = true;

        String mId = c.mId;

        String pId = adapter_2 != null ? (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                adapter_2.mCurrentPalette.getId() : "" : "-1";

        DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = pId;

        if (c.isTexture()) {

            DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory] = c;

            DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory] = adapter_2.mCurrentPalette.getId();

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = mId;

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = adapter_2.mCurrentPalette.getId();

            for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().currentMem.colour_memory[area_id] = c;

                DataStore.get().currentMem.palette_id[area_id] = adapter_2.mCurrentPalette.getId();

                DataStore.get().currentMem.paint_memory[area_id] = true;

                DataStore.get().mImageTemp.mAreas.get(area_id).colourid = mId;

                DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                        && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                        adapter_2.mCurrentPalette.getId() : "";
            }

            new cms_calls.getMipmap(0, this, c.mId);

        } else {

            DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory] = c;

            DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory] = adapter_2.mCurrentPalette.getId();

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].mode = 2;

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].paint = Color.parseColor("#" + c.mSRGB);

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = mId;

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                    && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                    adapter_2.mCurrentPalette.getId() : "";

            for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().currentMem.colour_memory[area_id] = c;

                DataStore.get().currentMem.paint_memory[area_id] = true;

                DataStore.get().currentMem.palette_id[area_id] = adapter_2.mCurrentPalette.getId();

                DataStore.get().CommandList[area_id].mode = 2;

                DataStore.get().CommandList[area_id].paint = Color.parseColor("#" + c.mSRGB);

                DataStore.get().mImageTemp.mAreas.get(area_id).colourid = mId;

                DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                        && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                        adapter_2.mCurrentPalette.getId() : "";
            }

            if (adapter_2 != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (findViewById(R.id.home_colourise_loading_screen).getVisibility() == View.VISIBLE) {

                            findViewById(R.id.home_colourise_loading_screen).setVisibility(View.INVISIBLE);
                        }

                        adapter_2.notifyDataSetChanged();
                        adapter_2.scrollTo();
                    }
                });

                new async_updater().execute(DataStore.get().currentMem);

                Log.e("[ AYSNC ]", "2");
            }
        }

        DataStore.get().mRedoChain.clear();

    }

    private boolean undo_perf = false;

    private void undo() {

        if (DataStore.get().mUndoChain.size() > 0) {

            toggle_sec_loader(true);

            DataStore.memoryObject Neww = new DataStore.memoryObject();

            Neww.push(DataStore.get().currentMem);

            DataStore.get().mRedoChain.push(Neww);

            undo_perf = true;

            DataStore.memoryObject ToLoad = DataStore.get().mUndoChain.pop();

            DataStore.get().currentMem = new DataStore.memoryObject();

            DataStore.get().currentMem.push(ToLoad);

            try {

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId;

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory];


                for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                    DataStore.get().mImageTemp.mAreas.get(area_id).colourid = DataStore.get().currentMem.colour_memory[area_id].mId;

                    DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = DataStore.get().currentMem.palette_id[area_id];

                }

            }catch (Exception e){
            }

            generateCommandList(true);

            new async_updater().execute(DataStore.get().currentMem);

            Log.e("[ AYSNC ]", "3");

        }
    }

    private void redo() {

        if (DataStore.get().mRedoChain.size() > 0) {

            toggle_sec_loader(true);

            DataStore.memoryObject Neww = new DataStore.memoryObject();

            Neww.push(DataStore.get().currentMem);

            DataStore.get().mUndoChain.push(Neww);

            DataStore.memoryObject ToLoad = DataStore.get().mRedoChain.pop();

            DataStore.get().currentMem = new DataStore.memoryObject();

            DataStore.get().currentMem.push(ToLoad);

            try {

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId;

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory];


                for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                    DataStore.get().mImageTemp.mAreas.get(area_id).colourid = DataStore.get().currentMem.colour_memory[area_id].mId;

                    DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = DataStore.get().currentMem.palette_id[area_id];

                }

            }catch (Exception e){
            }

            generateCommandList(true);

            mBitmapHandler.mTouched = DataStore.get().currentMem.layer_memory;

            new async_updater().execute(DataStore.get().currentMem);

            Log.e("[ AYSNC ]", "5");
        }
    }

    @Override
    public void onBackPressed() {

        if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && !alpha_in) {

            alpha_animator.start();

        } else if (finished_loaded) {

            setResult(RESULT_CANCELED);

            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (rotate_select_search && header_adapter != null) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            rotate_select_search = false;
        }

        if (adapter_2 != null) {

            adapter_2.notifyDataSetChanged();

            adapter_2.scrollTo();
        }

        if (header_adapter != null) {

            header_adapter.sortList();

            header_adapter.notifyDataSetChanged();
        }

        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty() && header_adapter == null) {

            if (DataStore.get().mAllColourResultSelected != null) {
                try {
                    applyColour(DataStore.get().mAllColourResultSelected);
                } catch (Exception er) {
                }
            }

        }

        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty() && header_adapter != null) {

            DataStore.get().select_search = false;

            int pos = 0;

            for (obj_palette szzz : header_adapter.mSortedList) {

                if (szzz.mType.equals("results")) {
                    mSearchView = pos;
                    break;
                }

                pos++;
            }

            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchView);

            mSelectedIndex = mSearchView;

            Handler handler_1 = new Handler();

            // Give the header list time to lay out before selecting the search results header
            handler_1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                            } catch (Exception er) {
                            }

                            if (DataStore.get().mAllColourResultSelected != null) {
                                try {
                                    applyColour(DataStore.get().mAllColourResultSelected);
                                } catch (Exception er) {
                                }
                            }
                        }
                    });
                }
            }, 100);


        } else if (allcoloured && DataStore.get().mAllColorCollections.isEmpty()) {

            if (header_adapter == null) {
                return;
            }

            int pos = 0;
            int gg = -1;

            for (obj_palette szzz : header_adapter.mSortedList) {
                if (szzz.getId().equals(last_palette)) {
                    gg = pos;
                }
                pos++;
            }


            if (gg != -1) {

                scroll_level = gg;

                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(scroll_level);

                Handler handler_1 = new Handler();

                handler_1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                    }
                                } catch (Exception er) {
                                }
                            }
                        });
                    }
                }, 100);

            }

        }

        if (allcoloured) {
            allcoloured = false;
        }

    }

    private Activity getActivity() {
        return this;
    }

    private int scroll_level = -1;

    private String last_palette = null;

}
