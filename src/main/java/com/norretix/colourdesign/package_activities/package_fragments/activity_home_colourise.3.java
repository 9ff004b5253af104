package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.ArrayList;

public class activity_home_colourise extends Activity implements hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done{
    private ValueAnimator alpha_animator;
    private adapter_header header_adapter;
    private bitmap_manipulation_handler mBitmapHandler;
    private View mToolbox;
    private boolean mToolboxOpened = false;
    private Point mScreenSize = new Point();
    private int mSearchView;
    private boolean add_search_palette = false;
    private areas_adapter mAreasAdapter;
    private boolean returning = false;
    private inspirational_tool[] tools;
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    private ArrayList<Integer> mPalleteIndexs = new ArrayList<>();
    private int mSelectedIndex = -1;
    private int mMatchingIndex = -1;

    private int mOrig = -1;

    // perform actions for inspirational_tool buttons
    public interface inspirational_tool
    {
        void perform_action();
    }

    // for toolbox opening and shutting with item
    private class toolbox_toggle implements inspirational_tool
    {
        @Override
        public void perform_action() {
            // only activate if in open state (click outside of area = disabled)
            if (((ConstraintLayout.LayoutParams)mToolbox.getLayoutParams()).getMarginStart() == (p.x - start) || ((ConstraintLayout.LayoutParams)mToolbox.getLayoutParams()).getMarginStart() == p.x-end)
            {

                mToolboxOpened = !mToolboxOpened;

                val_anim.start();
                alphaAnim.start();
            }
        }
    }

    // undo last action
    private class undo_button implements inspirational_tool
    {
        @Override
        public void perform_action() {
            // if undo close select list

            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);


            // undo it
            undo();
        }
    }

    // redo action
    private class redo_button implements inspirational_tool
    {
        @Override
        public void perform_action() {
            redo();
        }
    }

    // toggle paint mode
    private class paint_mode implements inspirational_tool
    {
        public boolean mPaintEnabled = true;

        @Override
        public void perform_action() {
            // toggle painting
            mPaintEnabled = !mPaintEnabled;

            if (mPaintEnabled)
            {
                ((ImageButton)findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_paint_roller_colourise);
            }
            else
            {
                ((ImageButton)findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_arrow_hand);
            }
        }
    }


    private int end;

    private void returning()
    {
        // initialise tools array
        tools = new inspirational_tool[]{new toolbox_toggle(), new undo_button(), new redo_button(), new paint_mode(), new pan_mode(), new original_mode(), new reset_button()};

        alpha_animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alpha_animator.setDuration(250);
        alpha_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float alpha;

                if (alpha_in)
                    alpha = (float) valueAnimator.getAnimatedValue();
                else
                    alpha = 1.0f - ((float) valueAnimator.getAnimatedValue());


                findViewById(R.id.colourise_area_list).setAlpha(alpha);
                findViewById(R.id.colourise_area_list).invalidate();
            }
        });

        alpha_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (alpha_in) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAreasAdapter.notifyDataSetChanged();
                        }
                    });

                    findViewById(R.id.colourise_area_list).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!alpha_in)
                {
                    findViewById(R.id.colourise_area_list).setVisibility(View.INVISIBLE);
                    alpha_in = true;
                }
                else
                    alpha_in = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // tapping the floating cell selects the palette of the touched area
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                String paletteid = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;

                int pal = 0;
                try {
                    pal = mPalleteIndexs.get(mPaletteIds.indexOf(paletteid));
                }
                catch (Exception e)
                {
                    // couldn't find a matching pallete id, try looking for objects that contain the colour - prepackaged images
                    obj_colour colour = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour();
                    int val = -1;
                    int index = 0;
                    for (obj_palette pals : header_adapter.mSortedList) {
                        if (pals.getColours().contains(colour))
                            val = index;
                        index++;
                    }

                    pal = val;
                }

                if (pal == -1)
                    pal = 0;

                custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                header_list.scrollToPosition(pal);
                mSelectedIndex = pal;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                                try {
                                    if ((int) header_list.getChildAt(0).getTag() == mSelectedIndex)
                                        header_list.getChildAt(0).callOnClick();
                                    else if ((int) header_list.getChildAt(1).getTag() == mSelectedIndex)
                                        header_list.getChildAt(1).callOnClick();
                                    else if ((int) header_list.getChildAt(2).getTag() == mSelectedIndex)
                                        header_list.getChildAt(2).callOnClick();
                                }
                                catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, 100);

            }
        });

        if (mOrig == 1)
        {
            // original mode - do button transition
            ((original_mode)tools[5]).mOriginalMode = true;
            ((ImageButton)findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_unpainted_icon);
        }

        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        String palette_group;
        // see if user has opened from template
        if (DataStore.get().mProjectLoad != null) {
            // materials
            palette_group = DataStore.get().mImageLoad.mImageGroup;
        }

        // no, they came from calling app
        else {
            // materials
            palette_group = DataStore.get().gSetLastGroup();
        }


        if (DataStore.get().getPaletteGroupStore().getGroup(palette_group).mAllAllowed)
        {
            add_search_palette = true;
        }
        else
        {
            // search is not allowed for this group, so remove it from the ui
            try {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                // do nothing
            }

            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        mToolbox = findViewById(R.id.toolbox);

        if (getResources().getBoolean(R.bool.isTablet)) {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 64));
            start = view_utils.dpToPx(getActivity(), 64);
            end = view_utils.dpToPx(getActivity(), 240);

        } else {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 48));
            start = view_utils.dpToPx(getActivity(), 48);
            end = view_utils.dpToPx(getActivity(), 240);
        }


        val_anim = ValueAnimator.ofInt(start, end);
        val_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val;
                if (mToolboxOpened)
                    val = (int) valueAnimator.getAnimatedValue();

                else
                    val = start+end - (int) valueAnimator.getAnimatedValue();

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mToolbox.getLayoutParams();
                lp.setMarginStart(p.x - val);
                mToolbox.setLayoutParams(lp);
                mToolbox.invalidate();
            }
        });
        val_anim.setDuration(500);

        DataStore.get().mUndoChain.addPushPopListener(new LoudStack.StackPushPopListener() {
            @Override
            public void pushOccured(int stack_size) {
                Log.e("[ UNDO CHAIN ]", "PUSH with size: " + stack_size);

                if (stack_size == 0)
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                }
                else
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
                }
            }

            @Override
            public void popOccured(int stack_size) {
                Log.e("[ UNDO CHAIN ]", "POP with size: " + stack_size);

                if (stack_size == 0)
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                }
                else
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
                }
            }

            @Override
            public void stackCleared() {
                ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            }
        });


        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[1].perform_action();
            }
        });


        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_home_colourise.this, activity_view_colours.class);
                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchView);
                startActivity(intent);
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[6].perform_action();
            }
        });

        ((ImageButton)findViewById(R.id.button_original)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[5].perform_action();
            }
        });

        HS3Received(0, DataStore.get().mHs3);
    }


    private Point p;
    private ValueAnimator val_anim;
    private int start;

    private boolean alpha_in = true;

    private void gotoMatching()
    {
        if (mMatchingIndex == -1)
        {
            Log.e("[ MATCHING ]", "-1");
            return;
        }

        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mMatchingIndex);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                        try {
                            // click the matching palette if it is one of the first visible items
                            if ((int) header_list.getChildAt(0).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(0).callOnClick();
                            }
                            else if ((int) header_list.getChildAt(1).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(1).callOnClick();
                            }
                            else if ((int) header_list.getChildAt(2).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(2).callOnClick();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 100);
    }


}
