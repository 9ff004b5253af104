package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_area;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.HashMap;

public class activity_home_colourise extends Activity
        implements hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done {
    //controls/data
    private bitmap_manipulation_handler mBitmapHandler;
    private Point mScreenSize = new Point();
    private obj_library_image mImage;

    //flags
    private boolean mEditing = false;
    private long mRenderTime = 0;
    private boolean turn_from_orig = false, undo_perf = false;

    private Bitmap mKeepBitmap;

    private static obj_colour[] originalColours;

    //toolbox mechanism
    private inspirational_tool[] tools;
    private int start;

    //listviews
    private adapter adapter_2;
    private adapter_header header_adapter;


    public void saveCompleted() {
        view_utils.orientationSetup(getActivity());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggle_loader(true);
            }
        });

        if (!((original_mode) tools[5]).mOriginalMode) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (obj_project.obj_project_img img : DataStore.get().mProjectTemp.mImages) {
                        img.full = mBitmapHandler.getFull();
                    }

                    if (DataStore.get().mDataBundle.containsKey("flag_override")) {
                        try {
                            DataStore.get().mDataBundle.remove("flag_override");
                            DataStore.get().mProjectTemp.mProjectName = (String) DataStore.get().mDataBundle.get("project_name");
                            DataStore.get().mImageTemp.mTitle = (String) DataStore.get().mDataBundle.get("image_name");
                            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                data_online_project_handler.get_temp_hs3(DataStore.get().mImageTemp.mLibImgId, DataStore.get().mProjectTemp, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int c, Object... value) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DataStore.get().mHs3 = null;

                                                DataStore.get().did_save = true;
                                                DataStore.get().mAllColorCollections.clear();
                                                DataStore.get().mAllColorsResults.clear();
                                                DataStore.get().mAllColourResultSelected = null;

                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {
                                        //error
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggle_loader(false);
                                            }
                                        });
                                    }
                                });
                            } else {
                                DataStore.get().mImageTemp.mId = "0";
                                DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                                data_offline_project_handler_json.create_project(DataStore.get().mProjectTemp);
                                DataStore.get().did_save = true;

                                DataStore.get().mHs3 = null;

                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (DataStore.get().mDataBundle.containsKey("flag")) {
                        try {
                            if (DataStore.get().mImageTemp.mLibImgId == null || DataStore.get().mImageTemp.mLibImgId.equals("")) {
                                if (mImage != null) {
                                    DataStore.get().mImageTemp.mLibImgId = mImage.getId();
                                }
                            }
                            DataStore.get().mImageTemp.mTitle = (String) DataStore.get().mDataBundle.get("image_name");
                            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                data_online_project_handler.get_temp_hs3_for_add(DataStore.get().mImageTemp.mLibImgId, (obj_project) DataStore.get().mDataBundle.get("project_temp"), DataStore.get().mImageTemp, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int c, Object... value) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DataStore.get().mHs3 = null;

                                                DataStore.get().did_save = true;
                                                DataStore.get().mAllColorCollections.clear();
                                                DataStore.get().mAllColorsResults.clear();
                                                DataStore.get().mAllColourResultSelected = null;
                                                DataStore.get().mForwardProjectId = ((obj_project) DataStore.get().mDataBundle.get("project_temp")).mProjectId;

                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {
                                        //error
                                    }
                                });
                            } else {
                                DataStore.get().mForwardProjectId = (String) DataStore.get().mDataBundle.get("project_id");
                                obj_project prjx = data_offline_project_handler_json.load_project((String) DataStore.get().mDataBundle.get("project_id"));
                                data_offline_project_handler_json.add_image(prjx, DataStore.get().mImageTemp);
                                DataStore.get().did_save = true;

                                DataStore.get().mAllColorCollections.clear();
                                DataStore.get().mAllColorsResults.clear();
                                DataStore.get().mAllColourResultSelected = null;

                                DataStore.get().mHs3 = null;

                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!mEditing) {
                            HashMap<String, obj_project> projects = new HashMap<>();

                            fragment_choose_destination frg = new fragment_choose_destination();

                            frg.setProject(DataStore.get().mProjectTemp);
                            frg.setImage(DataStore.get().mProjectTemp.mImages.get(0));

                            DataStore.get().mStarterFragment = frg;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggle_loader(false);

                                    Intent intent = new Intent(getActivity(), activity_extended_fragment_temp_holder.class);
                                    startActivityForResult(intent, 0);
                                }
                            });
                        } else {
                            try {
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    data_online_project_handler.update_image(DataStore.get().mProjectTemp, DataStore.get().mImageTemp, new data_online_project_handler.project_callbacks() {
                                        @Override
                                        public void project_event_completed(int c, Object... value) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    data_online_project_handler.clear_images_images(DataStore.get().mImageTemp);

                                                    DataStore.get().mHs3 = null;

                                                    DataStore.get().did_save = true;

                                                    DataStore.get().mAllColorCollections.clear();
                                                    DataStore.get().mAllColorsResults.clear();
                                                    DataStore.get().mAllColourResultSelected = null;

                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void project_event_error() {
                                            //error
                                        }
                                    });
                                } else {
                                    data_offline_project_handler_json.alter_image(DataStore.get().mProjectTemp, DataStore.get().mImageTemp);

                                    DataStore.get().mHs3 = null;
                                    DataStore.get().did_save = true;

                                    DataStore.get().mAllColorCollections.clear();
                                    DataStore.get().mAllColorsResults.clear();
                                    DataStore.get().mAllColourResultSelected = null;

                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        } else {
            ((original_mode) tools[5]).mOriginalMode = false;

            async_updater_cb worker = new async_updater_cb(new it_done() {
                @Override
                public void it_done() {
                    saveCompleted();
                }
            });

            worker.execute(new DataStore.memoryObject[] {});
        }
    }

    public void updateAssign(final Bitmap bmap) {
        if (mKeepBitmap != null) {
            mKeepBitmap.recycle();
            mKeepBitmap = null;
        }

        mKeepBitmap = bmap;

        mBitmapHandler.showWithoutHotspot = false;
        mBitmapHandler.updateBitmap(bmap);

        if (findViewById(R.id.home_colourise_loading_screen).getVisibility() != View.GONE) {
            findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);
        }

        if (adapter_2 != null) {
            adapter_2.notifyDataSetChanged();
            adapter_2.scrollTo();
        }

        if (header_adapter != null) {
            header_adapter.notifyDataSetChanged();
        }

        if (findViewById(R.id.floating_colour_cell).getVisibility() == View.INVISIBLE && !((original_mode) tools[5]).mOriginalMode && !turn_from_orig && !undo_perf) {
            final int rs;

            try {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
                rs = mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hotx, DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hoty)).x;

                int result;
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    result = mScreenSize.x - rs;
                } else {
                    result = rs;
                }

                // keep the floating cell fully on screen
                if (view_utils.distance(new Point(result, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                    result = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                }

                params.setMargins(0, mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hotx, DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hoty)).y, 0, 0);
                params.setMarginStart(result);

                findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                findViewById(R.id.floating_colour_cell).invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (DataStore.get().currentMem.colour_memory != null) {
                obj_colour c = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory];

                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor(c.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(c.mName);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor(c.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(c.mDisplayCode);
                findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mSRGB));

                findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
                    anim.setDuration(500);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            findViewById(R.id.floating_colour_cell).setAlpha((Float) animation.getAnimatedValue());
                        }
                    });

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                            findViewById(R.id.floating_colour_cell).setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    anim.start();
                }
            }, 500);
        } else {
            if (turn_from_orig) {
                turn_from_orig = false;
            } else if (undo_perf) {
                undo_perf = false;
            }
        }

        double x = System.currentTimeMillis() - mRenderTime;
        Log.e("Render Time: ",  x/1000 + "s");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void initMem(DataStore.memoryObject mem_obj, int len) {
        if (mem_obj.colour_memory == null) {
            originalColours = new obj_colour[len];

            mem_obj.colour_memory = new obj_colour[len];
            mem_obj.paint_memory = new boolean[len];
            mem_obj.palette_id = new String[len];
            mem_obj.alg = new String[len];

            if (mImage != null) {
                int _i = 0;
                for (obj_area obj : mImage.getAreas()) {
                    mem_obj.colour_memory[_i] = DataStore.get().getColourStore().getColourById(obj.getStarterId());
                    originalColours[_i] = DataStore.get().getColourStore().getColourById(obj.getStarterId());

                    mem_obj.paint_memory[_i] = false;
                    mem_obj.palette_id[_i] = "";
                    mem_obj.alg[_i] = obj.mAlgX;

                    _i++;
                }
            } else {
                int _i = 0;
                for (obj_project.obj_project_img_area a : DataStore.get().mImageTemp.mAreas) {
                    mem_obj.colour_memory[_i] = DataStore.get().getColourStore().getColourById(a.colourid);
                    mem_obj.palette_id[_i] = a.paletteid;

                    originalColours[_i] = DataStore.get().getColourStore().getColourById(a.colourid);

                    mem_obj.paint_memory[_i] = true;
                    mem_obj.alg[_i] = a.algX;

                    _i++;
                }
            }
        }
    }

    private void generateCommandList(boolean undo_redo) {
        int i = 0;

        for (obj_colour c : DataStore.get().currentMem.colour_memory) {
            DataStore.get().CommandList[i] = new HS3Render.RenderCmd();

            if (c.isTexture()) {
                // texture mode
                DataStore.get().CommandList[i].mode = 3;
                DataStore.get().CommandList[i].scale = Float.parseFloat(String.valueOf(c.mTexScale));

                if (undo_redo) {
                    DataStore.get().CommandList[i].texture = cms_calls.getMipmapFromDisk(c.mId);
                }
            } else {
                // flat colour mode
                DataStore.get().CommandList[i].mode = 2;
                DataStore.get().CommandList[i].paint = Color.parseColor("#" + c.mSRGB);
            }

            HS3Render.render_config def_alg;
            if (DataStore.get().currentMem.alg[i].equals("100")) {
                def_alg = HS3Render.render_config.ALT2e;
            } else {
                def_alg = HS3Render.render_config.ALT2;
            }

            DataStore.get().CommandList[i].algx = def_alg;

            // top-level areas pass their colour on to their mapped child areas
            if (DataStore.get().mHs3.areas[i].parent == -1 && DataStore.get().mAreaMapping.containsKey(i)) {
                for (int r : DataStore.get().mAreaMapping.get(i)) {
                    DataStore.get().CommandList[r].algx = def_alg;

                    if (c.isTexture()) {
                        DataStore.get().CommandList[r].mode = 3;
                        DataStore.get().CommandList[r].scale = Float.parseFloat(String.valueOf(c.mTexScale));

                        if (undo_redo) {
                            DataStore.get().CommandList[r].texture = cms_calls.getMipmapFromDisk(c.mId);
                        }
                    } else {
                        DataStore.get().CommandList[r].mode = 2;
                        DataStore.get().CommandList[r].paint = Color.parseColor("#" + c.mSRGB);
                        DataStore.get().CommandList[r].scale = 1.0f;
                        DataStore.get().CommandList[r].texture = new HS3Render.HS3_texture();
                    }
                }
            }

            i++;
        }
    }

}
