package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.ByteArrayInputStream;

public class activity_home_colourise extends Activity implements
        hs3_callback,
        custom_view_zoomable_imageview.zoomable_view_updated,
        list_utils.listview_loaded,
        mipmap_callback, it_done
{
    public interface inspirational_tool
    {
        void perform_action();
    }

    private class undo_button implements inspirational_tool
    {
        @Override
        public void perform_action()
        {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            undo();
        }
    }

    private class redo_button implements inspirational_tool
    {
        @Override
        public void perform_action()
        {
            redo();
        }
    }

    private class toolbox_toggle implements inspirational_tool
    {
        @Override
        public void perform_action()
        {
            if (((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).getMarginStart() == (p.x - start) || ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).getMarginStart() == (p.x - end))
            {
                mToolboxOpened = !mToolboxOpened;
                val_anim.start();
                alphaAnim.start();
            }
        }
    }

    private class paint_mode implements inspirational_tool
    {
        public boolean mPaintEnabled = true;

        @Override
        public void perform_action()
        {
            mPaintEnabled = !mPaintEnabled;
            if (mPaintEnabled)
                ((ImageButton) findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_paint_roller_colourise);
            else
                ((ImageButton) findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_arrow_hand);
        }
    }

    private activity_home_colourise.areas_adapter mAreasAdapter;
    private inspirational_tool[] tools;
    private boolean mToolboxOpened = false;
    private ValueAnimator val_anim;
    private ValueAnimator alpha_animator;
    private int start, end;
    private Point mScreenSize = new Point();
    public static boolean rotate_select_search;
    private boolean add_search_palette = false;
    private boolean alpha_in = true;
    private Point p;
    private View mToolbox;
    public String mHs3Filepath;
    private int mOrig = -1;
    private int mSelectedIndex = -1;
    private obj_library_image mImage;
    private int mSearchView;
    private int preset_level = -1;
    private boolean isSaving = false;

    private void instantiateProject()
    {
        HS3Render.CalcBoundingRects(DataStore.get().mHs3);

        // store project details
        DataStore.get().mProjectTemp.mProjectName = "Temp Project";
        DataStore.get().mProjectTemp.mCreated = "" + System.currentTimeMillis();
        DataStore.get().mProjectTemp.mModified = "" + System.currentTimeMillis();

        DataStore.get().mImageTemp.mLibImgId = mImage.getId();
        DataStore.get().mProjectTemp.mAddImage.min = 1;
        DataStore.get().mImageTemp.mTitle = mImage.getTitle();

        DataStore.get().mImageTemp.mId = "0";
        DataStore.get().mImageTemp.mUniqueIdx = "" + DataStore.get().mHs3.areas.length;
        DataStore.get().mImageTemp.mCreated = "" + System.currentTimeMillis();

        if (DataStore.get().mDataBundle.containsKey("intext"))
            DataStore.get().mImageTemp.mImageGroup = (String) DataStore.get().mDataBundle.get("intext");
        else
            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

        DataStore.get().mImageTemp.mModified = "" + System.currentTimeMillis();
        DataStore.get().mImageTemp.mInspirational = true;
        DataStore.get().mImageTemp.mWidth = DataStore.get().mHs3.width;
        DataStore.get().mImageTemp.mHeight = DataStore.get().mHs3.height;

        HS3Render.HS3.Area[] ar = DataStore.get().mHs3.areas;
        int count = 0;

        for (HS3Render.HS3.Area a : ar)
        {
            obj_project.obj_project_img_area pai = new obj_project.obj_project_img_area();
            if (a.flags < 2)
                pai.flags = 1;
            pai.colourid = DataStore.get().currentMem.colour_memory[count].mId;
            pai.paletteid = mImage.getPaletteId();
            pai.a_id = "" + (++count);
            pai.name = mImage.mAreas.get(count - 1).mDisplayname;

            pai.level = "" + a.level;
            pai.hotspot_x = a.hotx;
            pai.hotspot_y = a.hoty;
            pai.offsetRelU = "" + a.texture_offset_u;
            pai.offsetRelV = "" + a.texture_offset_v;
            pai.parent_id = a.parent;

            pai.rotation = "" + a.rotation;
            pai.scaleX = "" + a.scalex;
            pai.scaleY = "" + a.scaley;
            pai.corners = new Point[a.corners.length];
            int dy = 0;
            for (float[] dfg : a.corners)
            {
                pai.corners[dy++] = new Point((int) dfg[0], (int) dfg[1]);
            }

            pai.bounds = new int[]{a.bounds.left, a.bounds.top, a.bounds.width(), a.bounds.height()};

            DataStore.get().mImageTemp.mAreas.add(pai);
        }
        DataStore.get().mProjectTemp.mImages.add(DataStore.get().mImageTemp);

        Log.e("TAG", "TAG");
    }

    private Bitmap mKeepBitmap, mKeepBitmap2;

    private void init()
    {
        tools = new inspirational_tool[]
                {
                        new toolbox_toggle(),
                        new undo_button(),
                        new redo_button(),
                        new paint_mode(),
                        new pan_mode(),
                        new original_mode(),
                        new reset_button()
                };

        alpha_animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alpha_animator.setDuration(250);

        alpha_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float alpha = alpha_in ? (Float) animation.getAnimatedValue() : 1.0f - (Float) animation.getAnimatedValue();
                findViewById(R.id.colourise_area_list).setAlpha(alpha);
                findViewById(R.id.colourise_area_list).invalidate();
            }
        });

        alpha_animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (alpha_in)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAreasAdapter.notifyDataSetChanged();
                        }
                    });
                    findViewById(R.id.colourise_area_list).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!alpha_in)
                {
                    findViewById(R.id.colourise_area_list).setVisibility(View.INVISIBLE);
                    alpha_in = true;
                } else
                {
                    alpha_in = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });


        if (mOrig == 1)
        {
            ((original_mode) tools[5]).mOriginalMode = true;
            ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_unpainted_toggle);
        }

        String preset_group;
        if (DataStore.get().mProjectLoad != null)
            preset_group = DataStore.get().mImageLoad.mImageGroup;
        else
            preset_group = DataStore.get().gSetLastGroup();

        if (preset_group == null)
            preset_group = "i";

        if (!preset_group.equals("i") && !preset_group.equals("e"))
            preset_group = "i";

        obj_palette_group palette_group = DataStore.get().getPaletteGroupStore().getGroup(preset_group);

        if (palette_group == null)
        {
            finish();
            return;
        }

        add_search_palette = palette_group.mAllAllowed;

        if (!add_search_palette)
        {
            try
            {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            } catch (Exception e)
            {
            }
            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        mToolbox = findViewById(R.id.toolbox);
        if (getResources().getBoolean(R.bool.isTablet))
        {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(activity_home_colourise.this, 64));
            start = view_utils.dpToPx(getActivity(), 64);
            end = view_utils.dpToPx(getActivity(), 240);
        } else
        {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 48));
            start = view_utils.dpToPx(getActivity(), 48);
            end = view_utils.dpToPx(getActivity(), 240);
        }

        val_anim = ValueAnimator.ofInt(start, end);
        val_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int val = mToolboxOpened ? (Integer) animation.getAnimatedValue() : (end + start) - (Integer) animation.getAnimatedValue();
                ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - val);
                mToolbox.setLayoutParams(((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()));
                mToolbox.invalidate();

            }
        });
        val_anim.setDuration(500);

        try
        {
            new network_analytics().Builder(getActivity())
                    .setType(network_analytics.StatType.NORRETIX_INSP_IMAGE_SELECTED)
                    .setScreen(network_analytics.ScreenName.LIB_IMG_COLOURISE)
                    .setExtras(mImage.getId())
                    .create()
                    .postAnalytic();
        } catch (Exception e)
        {

        }

        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            }
        });

        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        if (mKeepBitmap != null)
        {
            mKeepBitmap.recycle();
            mKeepBitmap = null;
        }

        if (mKeepBitmap2 != null)
        {
            mKeepBitmap2.recycle();
            mKeepBitmap2 = null;
        }

        System.gc();

        if (mHs3Filepath != null)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ByteArrayInputStream is;
                        String decoded = file_utils.readFromFile(mHs3Filepath);
                        byte[] thing = Base64.decode(decoded, Base64.DEFAULT);
                        is = new ByteArrayInputStream(thing);
                        DataStore.get().mHs3 = new HS3Render.HS3();
                        HS3Render.HS3_load(is, DataStore.get().mHs3);
                        HS3Received(0, DataStore.get().mHs3);
                        HS3Render.CalcBoundingRects(DataStore.get().mHs3);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            t.run();
        }
        else
        {
            try
            {
                DataStore.get().currentMem.layer_memory = Integer.parseInt(mImage.getDefaultArea());
                mImage.getHs3(this);
            } catch (Exception e)
            {

            }
        }

        DataStore.get().mUndoChain.addPushPopListener(new LoudStack.StackPushPopListener()
        {
            @Override
            public void pushOccured(int stack_size)
            {
                Log.e("[ UNDO CHAIN ]", "PUSH with size: " + stack_size);
                if (stack_size == 0)
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                else
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            }

            @Override
            public void popOccured(int stack_size)
            {
                Log.e("[ UNDO CHAIN ]", "POP with size: " + stack_size);
                if (stack_size == 0)
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                else
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            }

            @Override
            public void stackCleared()
            {
                ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            }
        });

        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[1].perform_action();
            }
        });

        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rotate_select_search = true;
                Intent libraryIntent = new Intent(activity_home_colourise.this, activity_view_colours.class);
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchView);
                startActivity(libraryIntent);
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[6].perform_action();
            }
        });

        ((ImageButton) findViewById(R.id.button_original)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[5].perform_action();
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        isSaving = true;
        outState.putBoolean("save", true);
        outState.putInt("sel", mSelectedIndex);
        outState.putInt("preset", preset_level);
        outState.putBoolean("orig", ((original_mode) tools[5]).mOriginalMode);
        super.onSaveInstanceState(outState);
    }
}
