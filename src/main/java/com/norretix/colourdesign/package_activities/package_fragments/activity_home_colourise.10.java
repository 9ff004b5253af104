package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_gesture.manipulation_translater;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.rect_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.ArrayList;

public class activity_home_colourise extends Activity implements hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done {
    private View mToolbox;
    private ValueAnimator val_anim;
    private ValueAnimator alphaAnim;
    private inspirational_tool[] tools;
    private Point p;
    private boolean mToolboxOpened = false;
    private long mRenderTime = 0;
    private int start;
    private int end;
    private areas_adapter mAreasAdapter;
    private bitmap_manipulation_handler mBitmapHandler;
    private int mAreaSelected = -1;
    private adapter adapter_2;
    private boolean turn_from_orig = false;
    private manipulation_translater mManipTrans;

    private class areas_adapter extends BaseAdapter {
        private ArrayList<dual_container<Integer,HS3Render.HS3.Area>> mParents= new ArrayList<>();

        @Override
        public int getCount() {
            HS3Render.CalcBoundingRects(DataStore.get().mHs3);
            mParents.clear();
            for (int i = 0; i < DataStore.get().mHs3.areas.length; i++) {
                if (DataStore.get().mHs3.areas[i].parent == -1)
                    mParents.add(new dual_container<>(i, DataStore.get().mHs3.areas[i]));
            }
            return mParents.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            HS3Render.HS3.Area a = mParents.get(i).getObject2();
            View lview = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell, null);
            ((TextView) lview.findViewById(R.id.cell_name)).setText(DataStore.get().mImageTemp.mAreas.get(mParents.get(i).getObject1()).name);
            Rect mBounds = a.bounds;
            try {
                if (DataStore.get().mAreaMapping.containsKey(mParents.get(i).getObject1())) {
                    for (Integer areaID : DataStore.get().mAreaMapping.get(mParents.get(i).getObject1())) {
                        mBounds = rect_utils.merge_rects(mBounds, DataStore.get().mHs3.areas[areaID].bounds);
                    }
                }
            } catch (Exception e) {
            }
            try {
                ((ImageView) lview.findViewById(R.id.cell_image)).setImageBitmap(Bitmap.createBitmap(mBitmapHandler.getFull(), mBounds.left, mBounds.top, mBounds.width(), mBounds.height()));
            } catch (Exception e) {

            }
            ((ImageView) lview.findViewById(R.id.cell_circle)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].mSRGB), PorterDuff.Mode.SRC_ATOP));
            ((TextView) lview.findViewById(R.id.cell_code)).setText(DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].mDisplayCode);
            ((TextView) lview.findViewById(R.id.cell_code)).setTextColor(DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
            lview.setTag(mParents.get(i).getObject1());
            lview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAreaSelected = (int) view.getTag();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIAlertDialogue.AlertInput alertInput = UIAlertDialogue.getNewInput(getActivity());
                            alertInput.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_rename_title));
                            alertInput.setMessage("");
                            alertInput.setPreFill(DataStore.get().mImageTemp.mAreas.get(mAreaSelected).name);
                            alertInput.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                            alertInput.setListener(new UIAlertDialogue.UIAlertInputListener() {
                                @Override
                                public void optionSelected(int i, String s) {
                                    if (i == 0) {
                                        DataStore.get().mImageTemp.mAreas.get(mAreaSelected).name = s;
                                        mAreasAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void dialogueCancelled() {

                                }
                            });
                            alertInput.setup();
                            alertInput.show();
                        }
                    });
                }
            });
            lview.setLayoutParams(new AbsListView.LayoutParams(-1, view_utils.dpToPx(getActivity(), 96)));
            return lview;
        }
    }



    public interface inspirational_tool {
        public void perform_action();
    }

    private class toolbox_toggle implements inspirational_tool {

        @Override
        public void perform_action() {
            if (((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).getMarginStart() == p.x - start || ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).getMarginStart() == p.x - end) {
                mToolboxOpened = !mToolboxOpened;
                val_anim.start();
                alphaAnim.start();
            }
        }
    }

    private class undo_button implements inspirational_tool {

        @Override
        public void perform_action() {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            undo();
        }
    }

    private class redo_button implements inspirational_tool {

        @Override
        public void perform_action() {
            redo();
        }
    }

    private class paint_mode implements inspirational_tool {

        public boolean mPaintEnabled = true;

        @Override
        public void perform_action() {
            mPaintEnabled = !mPaintEnabled;
            if (mPaintEnabled)
                ((ImageButton) findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_paint_roller_colourise);
            else
                ((ImageButton) findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_arrow_hand);
        }
    }

    private class pan_mode implements inspirational_tool {

        public boolean mPanEnabled = false;
        private ValueAnimator alphaAnim;

        public pan_mode() {
            alphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float alpha = mPanEnabled ? (float) valueAnimator.getAnimatedValue() : 1.0f - (float) valueAnimator.getAnimatedValue();
                    findViewById(R.id.colourise_search_button).setAlpha(alpha);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setAlpha(alpha);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAlpha(alpha);
                }
            });
            alphaAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (!mPanEnabled && !((original_mode) tools[5]).mOriginalMode && !mToolboxOpened) {
                        findViewById(R.id.colourise_search_button).setVisibility(View.VISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.VISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mPanEnabled && !((original_mode) tools[5]).mOriginalMode) {
                        findViewById(R.id.colourise_search_button).setVisibility(View.INVISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.INVISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            alphaAnim.setDuration(500);
        }

        @Override
        public void perform_action() {
            mPanEnabled = !mPanEnabled;
            if (mPanEnabled) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                mManipTrans.freeze_interaction = false;
                if (!((original_mode) tools[5]).mOriginalMode && !mToolboxOpened)
                    alphaAnim.start();
            } else {
                mManipTrans.freeze_interaction = true;
                if (!((original_mode) tools[5]).mOriginalMode && !mToolboxOpened)
                    alphaAnim.start();
            }
            new async_updater().execute();
            Log.e("[ AYSNC ]", "6");
        }
    }

    private class original_mode implements inspirational_tool {

        public boolean mOriginalMode = false;
        private ValueAnimator alphaAnim;

        public original_mode() {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
        }

        @Override
        public void perform_action() {
            mOriginalMode = !mOriginalMode;
            turn_from_orig = true;
            if (mOriginalMode)
                ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_unpainted_icon);
            else{
                ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_painted_icon);
            }
            if (findViewById(R.id.floating_colour_cell).getVisibility() == View.VISIBLE)
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            toggle_sec_loader(true);
            new async_updater().execute();
            Log.e("[ AYSNC ]", "7");
        }
    }

    private class reset_button implements inspirational_tool {

        @Override
        public void perform_action() {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            UIAlertDialogue.BottomSheet reset_bottomsheet = UIAlertDialogue.getNewBottomsheet(getActivity());
            reset_bottomsheet.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_title));
            reset_bottomsheet.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_message));
            reset_bottomsheet.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no));
            reset_bottomsheet.setup();
            reset_bottomsheet.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                @Override
                public void optionSelected(int i) {
                    if (i == 0) {
                        DataStore.get().mUndoChain.clear();
                        DataStore.get().mRedoChain.clear();
                        DataStore.get().currentMem.colour_memory = null;
                        initMem(DataStore.get().currentMem, DataStore.get().mHs3.areas.length);
                        generateCommandList(true);
                        ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                        new async_updater().execute();
                        Log.e("[ AYSNC ]", "8");
                    }
                }

                @Override
                public void dialogueCancelled() {

                }
            });
            reset_bottomsheet.show();
        }
    }

    private class async_updater extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                mRenderTime = System.currentTimeMillis();
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == 2) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = 0;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                DataStore.memoryObject currentMem = DataStore.get().currentMem;
                Bitmap itr;
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                    Log.e("Break", "here");
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }
                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            updateAssign(bitmap);
            toggle_loader(false);
            toggle_sec_loader(false);
        }
    }

    private class async_updater_cb extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {

        private it_done id;

        public async_updater_cb(it_done i) {
            this.id = i;
        }

        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                mRenderTime = System.currentTimeMillis();
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == 2) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = 0;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                DataStore.memoryObject currentMem = DataStore.get().currentMem;
                Bitmap itr;
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                    Log.e("Break", "here");
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }

                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            updateAssign(bitmap);
            id.it_done();
            id = null;
        }
    }

    private class async extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == 2) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = 0;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                Bitmap itr;
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter_2 != null) {
                            adapter_2.notifyDataSetChanged();
                            adapter_2.scrollTo();
                        }
                    }
                });
                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            assign(bitmap);
        }
    }

}
