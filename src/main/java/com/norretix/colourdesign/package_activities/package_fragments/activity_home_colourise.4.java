package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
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
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.ArrayList;

public class activity_home_colourise extends Activity implements hs3_callback,
        custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done {

    private Point mScreenSize = new Point();

    private boolean finished_loaded = false;

    private boolean loaded = false;

    private bitmap_manipulation_handler mBitmapHandler;
    private manipulation_translater mManipTrans;
    private int start;

    private ImageView mZoomableView;
    private Bitmap mKeepBitmap;

    private static obj_colour[] originalColours;
    private obj_colour mMatchingColour;

    private boolean assign_complete = false;

    private boolean alpha_in = true;

    private ValueAnimator alpha_animator;

    private adapter adapter_2;
    private adapter_header header_adapter;
    private areas_adapter mAreasAdapter;

    private inspirational_tool[] tools;

    private ArrayList<String>  mPaletteIds = new ArrayList<>();
    private ArrayList<Integer>  mPalleteIndexs = new ArrayList<>();
    private int mSearchView;

    private obj_library_image mImage;

    private int mSelectedIndex = -1;

    private int preset_level = -1;

    // Sets up the rendered image, its touch handling and the toolbox views once, then selects the header for the touched area.
    public void assign(Bitmap mBitmap) {
        Log.e("ASSIGN", "fired, bmap -> " + ((mBitmap == null) ? "null" : "non-null") + "; assign_complete -> " + ((assign_complete) ? "true" : "false"));
        if (mBitmap != null && !assign_complete)
        {
            assign_complete = true;

            if (mKeepBitmap != null) {
                mKeepBitmap.recycle();
                mKeepBitmap = null;
            }

            mKeepBitmap = mBitmap;
            mZoomableView = findViewById(R.id.hs3_render_imageview);

            mBitmapHandler = new bitmap_manipulation_handler(getActivity(), mZoomableView, this);

            mBitmapHandler.mPinched = new it_done() {
                @Override
                public void it_done() {
                    if (findViewById(R.id.floating_colour_cell).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    }
                }
            };

            if (preset_level == -1) {
                mBitmapHandler.mTouched = DataStore.get().currentMem.layer_memory;
            } else {
                DataStore.get().currentMem.layer_memory = preset_level;
                mBitmapHandler.mTouched = preset_level;
            }

            DataStore.get().undoLayer = DataStore.get().currentMem.layer_memory;


            mBitmapHandler.genPoints(DataStore.get().mHs3);

            mManipTrans = new manipulation_translater(mBitmapHandler);
            mZoomableView.setOnTouchListener(mManipTrans);
            mBitmapHandler.setBitmap(mBitmap);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBitmapHandler.sizeToScreen();
                }
            }, 300);

            findViewById(R.id.hotspot_layer).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (((pan_mode)tools[4]).mPanEnabled) {
                        return false;
                    }

                    if (motionEvent.getPointerCount() == 1) {
                        int i = 0;
                        for (HS3Render.HS3.Area area: DataStore.get().mHs3.areas) {
                            if (area.parent == -1) {
                                if (view_utils.distance(new Point((int)motionEvent.getX(), (int)motionEvent.getY()), mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty))) < view_utils.dpToPx(getActivity(), 16)) {
                                    DataStore.get().undoLayer = DataStore.get().currentMem.layer_memory;
                                    DataStore.get().currentMem.layer_memory = i;
                                    mBitmapHandler.mTouched = i;
                                    mBitmapHandler.updateHotspots = true;
                                    mBitmapHandler.update();
                                    adapter_2.notifyDataSetChanged();
                                    adapter_2.scrollTo();

                                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)findViewById(R.id.floating_colour_cell).getLayoutParams();

                                    int x_pos = mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty)).x;

                                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                                        x_pos = mScreenSize.x - x_pos;
                                    }

                                    if (view_utils.distance(new Point(x_pos, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                                        x_pos = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                                    }

                                    params.setMargins(0, mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty)).y, 0, 0);
                                    params.setMarginStart(x_pos);
                                    findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                                    findViewById(R.id.floating_colour_cell).invalidate();

                                    if (loaded && ((original_mode)tools[5]).mOriginalMode) {
                                        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                                    } else {
                                        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
                                    }

                                    obj_colour mClickedColour = (((original_mode)tools[5]).mOriginalMode) ? originalColours[i] : DataStore.get().currentMem.colour_memory[i];

                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor((mClickedColour.isLight) ? getResources().getColor(R.color.charcoal) : Color.WHITE);

                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(mClickedColour.mName);
                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor((mClickedColour.isLight) ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(mClickedColour.mDisplayCode);

                                    findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + mClickedColour.mSRGB));
                                    mMatchingColour = mClickedColour;

                                    header_adapter.sortList();
                                    header_adapter.notifyDataSetChanged();

                                    String mPallete = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;
                                    if (mPaletteIds.contains(mPallete)) {
                                        final int mIndex = mPalleteIndexs.get(mPaletteIds.indexOf(mPallete));
                                        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mIndex);
                                        mSelectedIndex = mIndex;
                                    } else {
                                        if (mSelectedIndex != mSearchView) {
                                            mSelectedIndex = 0;
                                        }
                                    }

                                    try {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                (getActivity()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                            } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                            } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                            }
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                });
                                            }
                                        }, 100);
                                    } catch (Exception e) {

                                    }

                                    return true;
                                }
                            }
                            i++;
                        }
                    }

                    return false;
                }

            });

            findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveCompleted();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.e("Log", "pause");
                }
            });

            findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataStore.get().mAllColorCollections.clear();
                    DataStore.get().mAllColorsResults.clear();
                    DataStore.get().mAllColourResultSelected = null;
                    DataStore.get().mHs3 = null;
                    finish();
                }
            });

            mAreasAdapter = new areas_adapter();
            ((ListView)findViewById(R.id.areas_listview)).setAdapter(mAreasAdapter);


            findViewById(R.id.colourise_area_list).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            ((TextView)findViewById(R.id.areas_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_title));
            ((TextView)findViewById(R.id.areas_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));

            findViewById(R.id.areas_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (findViewById(R.id.colourise_area_list).getAlpha() == 0 && alpha_in) {
                        alpha_animator.start();
                    } else if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && !alpha_in) {
                        alpha_animator.start();
                    }
                }
            });

            if (!getResources().getBoolean(R.bool.isTablet)) {
                getResources().getBoolean(R.bool.isLandscape);
            }

            try {
                (getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)findViewById(R.id.floating_colour_cell).getLayoutParams();

                        int x_pos = mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hotx, DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hoty)).x;

                        if (view_utils.distance(new Point(x_pos, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                            x_pos = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                        }

                        params.setMargins(x_pos, mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hotx, DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hoty)).y, 0, 0);
                        findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                        findViewById(R.id.floating_colour_cell).invalidate();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finished_loaded = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        try {
            final String mPallete = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;

            if (mPaletteIds.contains(mPallete)) {
                final int mIndex = (mSelectedIndex != -1) ? mSelectedIndex : mPalleteIndexs.get(mPaletteIds.indexOf(mPallete));
                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mIndex);
                mSelectedIndex = mIndex;
            } else {
                if (mSelectedIndex != mSearchView) {
                    mSelectedIndex = 0;
                }
                if (mPallete.equals("")) {
                    int i = 0;
                    for (obj_palette mPalette: header_adapter.mSortedList) {
                        if (mPalette.getColours().contains(DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour())
                                && !(mPalette.mType.equals("fav") || mPalette.mType.equals("user") || mPalette.mType.equals("allcolourcollections") || mPalette.mType.equals("results"))) {
                            mSelectedIndex = i;
                            break;
                        }
                        if (mPalette.getType().equals("all")) {
                            String mGroupId = (DataStore.get().mProjectLoad != null) ? DataStore.get().mImageLoad.mImageGroup : DataStore.get().gSetLastGroup();

                            if (DataStore.get().getPaletteGroupStore().getGroup(mGroupId).getColours().contains(DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour())) {
                                mSelectedIndex = i;
                                break;
                            }
                        }
                        i++;
                    }
                }
            }
            ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSelectedIndex);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    (getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                            } catch (Exception e) {

                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    (getActivity()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter_2.scrollTo();
                                        }
                                    });
                                }
                            }, 10);
                        }
                    });
                }
            }, 10);

        } catch (Exception e) {
        }
    }

}
