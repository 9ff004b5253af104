package com.norretix.colourdesign.package_activities.package_fragments;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_area;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_utils.list_utils;
import java.util.LinkedList;

public class activity_home_colourise extends Activity implements hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated,
        list_utils.listview_loaded, mipmap_callback, it_done {

    /** Constants **/
    private static final int FADE_IN_TOTAL = 300;

    /** Views and adapters **/
    private custom_view_horizontal_listview mHorizontalListview;
    private adapter_header header_adapter;
    private adapter adapter_2;

    private obj_library_image mImage;

    private int def = -1;

    /** Misc **/
    private int mIncreaseCount = 0;
    private boolean loaded = false;
    private boolean alpha_in = true;

    /** Set when returning to this page */
    private boolean returning = false;

    /** ................. HS3Render Callback ..................... */
    @Override
    public void HS3Received(int key, HS3Render.HS3 hs3) {

        if(!returning) {

            try {

                DataStore.get().mHs3 = hs3;
                DataStore.get().mAreaMapping.clear();
                DataStore.get().CommandList = new HS3Render.RenderCmd[hs3.areas.length];
                for(int idx = 0; idx < hs3.areas.length; idx++) {
                    DataStore.get().CommandList[idx] = new HS3Render.RenderCmd();
                }

                // Set up colour memory for this art
                initMem(DataStore.get().currentMem, hs3.areas.length);

                boolean has_colour = false;

                // Generate command list for this art
                generateCommandList(false);

                // Register top-level areas
                for(int i = 0; i < hs3.areas.length; i++) {
                    if(hs3.areas[i].parent == -1) {
                        DataStore.get().mAreaMapping.put(i, new LinkedList<Integer>());
                    }
                }
                // Map every nested area to its top-level parent
                for(int i = 0; i < hs3.areas.length; i++) {
                    HS3Render.HS3.Area area = hs3.areas[i];
                    if(DataStore.get().mAreaMapping.containsKey(area.parent)) {
                        reformat_children(hs3, i, area.parent);
                        DataStore.get().mAreaMapping.get(area.parent).add(i);
                    }
                }

                LinkedList<String> ids = null;

                if(!loaded) {

                    ids = new LinkedList<String>();

                    // Create final download list
                    int cmd_add = -1;
                    for (obj_colour c : DataStore.get().currentMem.colour_memory) {

                        cmd_add++;

                        if (c.isTexture()) {
                            ids.add(c.mId);
                            DataStore.get().CommandList[cmd_add].mode = 3;
                            DataStore.get().CommandList[cmd_add].scale = Float.parseFloat(String.valueOf(c.mTexScale));
                            has_colour = true;
                        }

                    }

                    // Create project for this art
                    instantiateProject();
                } else {

                    // Build paint commands from the stored project colours
                    for (int i = 0; i < hs3.areas.length; i++) {
                        DataStore.get().CommandList[i] = new HS3Render.RenderCmd();
                        DataStore.get().CommandList[i].mode = 2;
                        DataStore.get().CommandList[i].paint = Color.parseColor("#" + ((DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(i).colourid) != null) ? DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(i).colourid).mSRGB : "BBBBBB"));
                    }

                    // Determine colour memory for this project
                    if(mImage != null) {
                        int cmd_add = 0;
                        for(obj_area a : mImage.getAreas()) {
                            DataStore.get().currentMem.colour_memory[cmd_add] = DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(cmd_add).colourid);
                            DataStore.get().currentMem.paint_memory[cmd_add] = true;
                            cmd_add++;
                        }
                    } else {

                        int cmd_add = 0;
                        for(obj_project.obj_project_img_area a : DataStore.get().mImageTemp.mAreas) {
                            DataStore.get().currentMem.colour_memory[cmd_add] = DataStore.get().getColourStore().getColourById(a.colourid);
                            DataStore.get().currentMem.paint_memory[cmd_add] = true;
                            cmd_add++;
                        }

                    }

                    ids = new LinkedList<String>();

                    // Create final download array
                    int cmd_add = -1;
                    for (obj_colour c : DataStore.get().currentMem.colour_memory) {

                        cmd_add++;

                        if (c.isTexture()) {
                            ids.add(c.mId);
                            DataStore.get().CommandList[cmd_add].mode = 3;
                            DataStore.get().CommandList[cmd_add].scale = Float.parseFloat(String.valueOf(c.mTexScale));
                            has_colour = true;
                        }
                    }

                }

                // Fetch textures, or finish directly when none are needed
                if (has_colour) {

                    // Fetch mipmaps
                    new cms_calls.getGroupMipmap(1, activity_home_colourise.this, ids);

                } else {

                    // Finish remaining processing
                    mipMapsFetched(1, null);

                }

            } catch(Exception e) {}

        } else {

            findViewById(R.id.hs3_render_imageview).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ensure you call it only once :
                    findViewById(R.id.hs3_render_imageview).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Render and set up the lists
                    new async().execute(DataStore.get().currentMem);
                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));

                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));
                    mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
                    adapter_2 = new adapter();
                    mHorizontalListview.setAdapter(adapter_2);
                    adapter_2.scrollTo();
                    header_adapter = new adapter_header();
                    header_adapter.sortList();
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(header_adapter);
                    findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);

                    listviewLoadingComplete();

                }
            });

        }

    }

    @Override
    public void HS3DownloadError(int key) {
        Log.e("[ HS3 DOWNLOAD ERROR ]", "Key -> " + key);
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private void reformat_children(HS3Render.HS3 hs3, int parent_index, int top_index) {
        for(int i = 0; i < hs3.areas.length; i++) {
            if(hs3.areas[i].parent == parent_index) {
                reformat_children(hs3, i, top_index);
                DataStore.get().mAreaMapping.get(top_index).add(i);
            }
        }
    }

    @Override
    public void listviewLoadingComplete() {
        if(def > -1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(def);
                }
            });
        }
    }

    public void alpha_in() {

        if(mIncreaseCount < FADE_IN_TOTAL) {
            mIncreaseCount++;
            findViewById(R.id.fade_layout).setAlpha((float) (((double) mIncreaseCount) / ((double) FADE_IN_TOTAL)));
            alpha_in();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Toast fadeToast = new Toast(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View customView = inflater.inflate(R.layout.inflate_custom_rotate_toast, null);
                    fadeToast.setView(customView);
                    fadeToast.setDuration(Toast.LENGTH_SHORT);
                    fadeToast.setGravity(Gravity.CENTER, 0, 0);
                    fadeToast.show();


                }
            }, 500);

        }

    }

    @Override
    public void mipMapFetched(int key, byte[] mipmap, String id) {
        if(key == 0) {

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmap);
            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].mode = 3;
            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].scale = Float.parseFloat(String.valueOf(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mTexScale));

            for(Integer i : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().CommandList[i].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmap);
                DataStore.get().CommandList[i].mode = 3;
                DataStore.get().CommandList[i].scale = Float.parseFloat(String.valueOf(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mTexScale));

            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter_2.notifyDataSetChanged();
                    adapter_2.scrollTo();
                }
            });

            new async_updater().execute(DataStore.get().currentMem);
            Log.e("[ AYSNC ]", "0");
        }
    }

    @Override
    public void mipMapsFetched(int key, LinkedList<byte[]> mipmaps) {
        if(key == 1) {
            int list_add = -1;
            int mipmap_add = 0;
            for(obj_colour c : DataStore.get().currentMem.colour_memory) {
                list_add ++;
                try {
                    if (c.isTexture()) {
                        DataStore.get().CommandList[list_add].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmaps.get(mipmap_add));
                        mipmap_add++;
                    }
                } catch (Exception e) {}
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));

                    mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
                    adapter_2 = new adapter();
                    mHorizontalListview.setAdapter(adapter_2);
                    adapter_2.scrollTo();
                    header_adapter = new adapter_header();
                    header_adapter.sortList();
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(header_adapter);
                    findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);

                    listviewLoadingComplete();
                }
            });

            new async().execute(DataStore.get().currentMem);
        } else if(key == 2) {
            int list_add = -1;
            int mipmap_add = 0;
            for(obj_colour c : DataStore.get().currentMem.colour_memory) {
                list_add ++;
                try {
                    if (c.isTexture()) {
                        DataStore.get().CommandList[list_add].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmaps.get(mipmap_add));
                        mipmap_add++;
                    }
                } catch (Exception e) {}
            }

            new async_updater().execute(DataStore.get().currentMem);
            Log.e("[ AYSNC ]", "1");
        }
    }

    @Override
    public void it_done() { zoomableUpdated(); }

    public void inherit_genes(HS3Render.HS3 hs3, HS3Render.RenderCmd[] tempcmds) {

        for(int i = 0; i < hs3.areas.length; i++) {

            HS3Render.HS3.Area area = hs3.areas[i];

            if(DataStore.get().currentMem.paint_memory[i]) {

                for (int i2 = 0; i2 < hs3.areas.length; i2++) {

                    if(hs3.areas[i2].parent == i) {

                        tempcmds[i2] = DataStore.get().CommandList[i2];

                        /** Edge cases */
                        if(tempcmds[i2].mode == 2) {
                            tempcmds[i2].texture = new HS3Render.HS3_texture();
                            tempcmds[i2].scale = 1;
                        }

                    }
                }

            } else {
                for (int i2 = 0; i2 < hs3.areas.length; i2++) {
                    if (hs3.areas[i2].parent == i) {
                        tempcmds[i2] = new HS3Render.RenderCmd();
                        tempcmds[i2].mode = 0;
                    }
                }
            }

        }

    }

    @Override
    public void onDestroy() {

        DataStore.get().mRedoChain.addPushPopListener(null);
        DataStore.get().mUndoChain.addPushPopListener(null);

        super.onDestroy();
    }

}
