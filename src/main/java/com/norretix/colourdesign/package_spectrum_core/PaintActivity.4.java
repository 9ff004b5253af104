package com.norretix.colourdesign.package_spectrum_core;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;

public class PaintActivity extends Activity implements UpdateListener, ImageGestureController.InteractionListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {
    private static String last_palette;
    private static boolean allcoloured;
    protected static SpectrumColor mCurrentColor;
    private ValueAnimator alpha_animator;
    private boolean alpha_in = true;

    public static boolean PaintModeEnabled = true;
    public static boolean OriginalModeEnabled;

    public static obj_project mProjectTemp;
    public static UpdateListener mUpdateListener;

    private adapter_header mHeaderAdapter;
    private adapter mColAdapter;
    private areas_adapter mAreasAdapter;

    public float brushSize;
    public boolean canActuateToolTray;
    public boolean toolTrayOut;

    private ImageGestureController controller;
    public Tool currentTool;

    public ProgressDialog progress;
    public Activity thisAct = this;
    private int mSearchView;

    protected ProgressDialog getProgress() {
        return progress;
    }

    protected void refreshUndo() {
        if (SingletonModel.getCurrentCanvas().canUndo()) {
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            findViewById(R.id.button_toolbox_undo).setAlpha(1.0F);
        } else {
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            findViewById(R.id.button_toolbox_undo).setAlpha(0.5f);
        }
        if (SingletonModel.getCurrentCanvas().canRedo()) {
            findViewById(R.id.button_toolbox_redo).setAlpha(1.0F);
        } else {
            findViewById(R.id.button_toolbox_redo).setAlpha(0.5f);
        }
    }

    public void setPolygonButtons(boolean onOff) {
        View undo = findViewById(R.id.paint_button_poly_undo);
        View done = findViewById(R.id.paint_button_poly_done);

        if (onOff) {
            undo.setVisibility(View.VISIBLE);
            done.setVisibility(View.VISIBLE);
        } else {
            undo.setVisibility(View.INVISIBLE);
            done.setVisibility(View.INVISIBLE);
        }
    }

    public void actionPolygon(View button) {
        if (currentTool instanceof PolyTool) {
            PolyTool polyTool = (PolyTool) currentTool;
            final PaintCanvasView canvasView = (PaintCanvasView) findViewById(R.id.paint_view);

            switch (button.getId()) {
                case R.id.paint_button_poly_done:
                    Command cmd = polyTool.prepareCommand(mCurrentColor);
                    if (cmd != null) {
                        SingletonModel.getCurrentCanvas().execute(cmd);
                        if (controller != null) {
                            controller.setInteracting(false);
                        }
                        setProgress();
                    }
                    canvasView.invalidate();
                    refreshUndo();
                    break;
                case R.id.paint_button_poly_undo:
                    polyTool.removeLast();
                    canvasView.invalidate();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (save_pressed) {
            //Remove save Texture by default
            if (PaintActivity.mProjectTemp.mImages.size() > 0)
                PaintActivity.mProjectTemp.mImages.remove((PaintActivity.mProjectTemp.mImages.size() - 1));

            save_pressed = false;
        }

        if (mHeaderAdapter != null) {
            mHeaderAdapter.sortList();
            mHeaderAdapter.notifyDataSetChanged();
        }

        //Select the search results palette after returning from a search
        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty()) {
            //Retrieve the List Position
            int i = 0;
            for (Object item : mHeaderAdapter.mSortedList) {
                obj_palette pal = (obj_palette) item;
                if (pal.mType.equals("results")) {
                    mSearchView = i;
                    break;
                }
                i++;
            }
            custom_view_horizontal_listview horiz_list = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
            horiz_list.scrollToPosition(mSearchView);

            Handler on_loaded = new Handler();
            on_loaded.postDelayed(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                DataStore.get().select_search = false;
                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSearchView) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                                //CurrentColour
                                if (DataStore.get().mAllColourResultSelected != null)
                                    mCurrentColor = new SpectrumColor(DataStore.get().mAllColourResultSelected);
                                if (mColAdapter != null) {
                                    mColAdapter.notifyDataSetChanged();
                                    Handler refresh = new Handler();
                                    refresh.postDelayed(new Runnable() {
                                        public void run() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mColAdapter.scrollTo();
                                                }
                                            });
                                        }
                                    }, 100);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }, 100);
        } else if (allcoloured && DataStore.get().mAllColorCollections.isEmpty()) {
            int id = -1;
            int i = 0;
            //Find the position of the last palette
            for (Object item : mHeaderAdapter.mSortedList) {
                obj_palette pal = (obj_palette) item;
                if (pal.getId().equals(last_palette)) {
                    id = i;
                }
                ++i;
            }
            if (id != -1) {
                scroll_level = id;
                custom_view_horizontal_listview horiz_list = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
                horiz_list.scrollToPosition(scroll_level);


                Handler on_loaded = new Handler();
                on_loaded.postDelayed(new Runnable() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    DataStore.get().select_search = false;

                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                    }

                                    if (mColAdapter != null) {
                                        mColAdapter.notifyDataSetChanged();

                                        Handler refresh = new Handler();
                                        refresh.postDelayed(new Runnable() {
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        mColAdapter.scrollTo();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }, 100);
            }
        }

        //Reset
        if (allcoloured) allcoloured = false;
    }

    private int scroll_level = -1;

    private void configChanged() {
        brushSize = 0.05f;
        toolTrayOut = true;
        canActuateToolTray = true;
        final PaintCanvasView view = (PaintCanvasView) findViewById(R.id.paint_view);
        SingletonModel.getCurrentCanvas().setOnRenderListener(new PaintCanvas.OnRenderFinishedListener() {
            @Override
            public void onRenderFinished() {
                view.setRendering(false);
                if (controller != null) {
                    controller.setInteracting(true);
                }
                view.invalidate();
            }

            @Override
            public void onSliceAnimation() {
                view.invalidate();
            }
        });
        SingletonModel.getCurrentCanvas().cachePanic();
        view.invalidate();
        progress.hide();
    }

    public void change_setting(final View button) {
        int id = button.getId();

        switch (id) {
            case R.id.high_option:
                if (!findViewById(R.id.high_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.high_option).setSelected(true);
                    ((Button) findViewById(R.id.high_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getHighSettings(), ProcessSettings.getNullFiller());
                }
                break;
            case R.id.medium_option:
                if (!findViewById(R.id.medium_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.medium_option).setSelected(true);
                    ((Button) findViewById(R.id.medium_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getMediumSettings(), ProcessSettings.getNullFiller());
                }
                break;
            case R.id.low_option:
                if (!findViewById(R.id.low_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.low_option).setSelected(true);
                    ((Button) findViewById(R.id.low_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getLowSettings(), ProcessSettings.getNullFiller());
                }
                break;
            default:
                break;
        }
    }

    private void reset_backgrounds() {
        findViewById(R.id.high_option).setSelected(false);
        findViewById(R.id.medium_option).setSelected(false);
        findViewById(R.id.low_option).setSelected(false);
        ((Button) findViewById(R.id.low_option)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.medium_option)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.high_option)).setTextColor(Color.WHITE);
    }

    private boolean save_pressed = false;

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && alpha_in == false) {
            alpha_animator.start();
        } else {
            if (findViewById(R.id.loading_view).getVisibility() == View.INVISIBLE) {

                //Nullify the Things
                DataStore.get().mEndUserLoadImage = null;
                DataStore.get().mEndUserLoadArea = null;
                DataStore.get().mEndUserLoadProject = null;

                //Null Listener
                mUpdateListener = null;
                controllerNull();

                //Kill Everything
                if (SingletonModel.getCurrentCanvas() != null) {
                    SingletonModel.getCurrentCanvas().free();
                }

                //Reset the model state
                SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
                SingletonModel.setImageGestureController(null);
                SingletonModel.setCurrentToolButtonStrategy(null);
                SingletonModel.setCurrentMagicSubmask(null);
                SingletonModel.setCurrentPaintImage(null);
                SingletonModel.setCurrentPaintColor(null);
                //Remove Drawing Slices
                SingletonModel.getInstance(getActivity()).slices.clear();
                try {
                    ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
                } catch (Exception e) {

                }
                SingletonModel.setSeekbarAndTextView(null, null);

                SingletonModel.mResizeCallback = null;
                SingletonModel.mRenderComp = null;
                SingletonModel.mCallback = null;

                // Free all hotspots from associated layers.
                for (Hotspot hotspot : SingletonModel.getCurrentHotspots()) {
                    hotspot.referenceLayer = null;
                }
                SingletonModel.getCurrentHotspots().clear();
                for (Hotspot hotspot : SingletonModel.getUndoHotspots()) {
                    hotspot.referenceLayer = null;
                }
                SingletonModel.getUndoHotspots().clear();
                SingletonModel.clearPolyUpdate();
                DataStore.get().mAllColorCollections.clear();
                DataStore.get().mAllColorsResults.clear();
                DataStore.get().mAllColourResultSelected = null;
                DataStore.get().mEndUserAdding = false;
                OriginalModeEnabled = false;
                PaintModeEnabled = true;
                super.onBackPressed();
            }
        }
    }


    protected void setupPaintToolButton(int id, int splash, String title) {
        ((TextView) findViewById(id).findViewById(R.id.button_text)).setText(title);
        if (splash > 0) {
            ((ImageView) findViewById(id).findViewById(R.id.button_icon)).setImageResource(splash);
        }
    }


}
