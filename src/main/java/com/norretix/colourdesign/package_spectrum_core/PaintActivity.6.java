package com.norretix.colourdesign.package_spectrum_core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button_code;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.DrawableToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {
    protected static SpectrumColor mCurrentColor;

    private ObjectAnimator
            OverlayAlphaAnim,
            OverlayAlphaAnimIn,
            ExtraTapAlphaIn;

    private ImageGestureController controller;

    private adapter mColAdapter;
    private adapter_header mHeaderAdapter;

    public ProgressDialog progress;

    private RectF sheet;

    private ToolboxButtonHandler varButtonHandler;

    private boolean first_load = true;

    private int   lastSelectedHeader = 0,
            skip_init = 0,
            current_int_tool = 0, //0 means magic wand is active, 1 is brush is active
            col_scroll_level = -1;

    private boolean loaded = false;

    private boolean show_ttr = false;
    private boolean returning = false;

    private void setupDisplay() {

        //Grab the current PaintCanvasView
        //The view that allows for rendering of a PaintCanvas
        final PaintCanvasView paintView = ((PaintCanvasView) findViewById(R.id.paint_view));

        //Grab the rootview of the paint display
        //This is required to set the distinct background colour of the view outside of the sheet
        View rootView = findViewById(R.id.paint_root_view);

        //Get the current bitmap for the PaintCanvasView
        Bitmap bmp = SingletonModel.getCurrentPaintImage();

        progress = new ProgressDialog(this);
        progress.setIndeterminate (true);
        progress.setMessage        ("Generating submask");
        progress.setProgressStyle  (ProgressDialog.STYLE_SPINNER);

        rootView.setBackgroundColor(Color.parseColor("#DDDDDD"));

        PaintCanvas mCanvas = SingletonModel.getCurrentCanvas();

        if (!mCanvas.hasBackground()) {
            mCanvas.setBackground(bmp);
        }

        sheet = determineDrawPosition(paintView, bmp);

        paintView.attachPaintCanvas(mCanvas, sheet);

        controller = new ImageGestureController(sheet, new org.opencv.core.Point(bmp.getWidth(), bmp.getHeight()), new RectF(paintView.getLeft(), paintView.getTop(), paintView.getRight(), paintView.getBottom()));

        SingletonModel.setImageGestureController(controller);

        controller.setManipulationListener(new ImageGestureController.ManipulationListener() {
            @Override
            public void onManipulated() {
                paintView.invalidate();
            }

            @Override
            public void onDrawnAboveBottom() {
            }
        });
        controller.setInteractionListener(this);

        paintView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controller != null) {
                    return controller.handleGesture(event);
                }
                return false;
            }
        });

        if (!returning) {

            String gtype;

            if (DataStore.get().mEndUserLoadProject == null) {
                gtype = DataStore.get().gSetLastGroup();
            } else {
                gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
            }

            //Hide the magic wand when the manifest disables it for this image group
            switch (gtype) {
                case "i":
                    if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst()) {
                        findViewById(R.id.button_magic).setVisibility(View.GONE);
                        current_int_tool = 1;
                        findViewById(R.id.overview_magic_text).setVisibility(View.GONE);
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                        ((ImageButton) (findViewById(R.id.button_magic).getVisibility() == View.GONE ? findViewById(R.id.button_brush) : findViewById(R.id.button_magic))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                    break;
                case "e":
                    if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()) {
                        findViewById(R.id.button_magic).setVisibility(View.GONE);
                        current_int_tool = 1;
                        findViewById(R.id.overview_magic_text).setVisibility(View.GONE);
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                        ((ImageButton) (findViewById(R.id.button_magic).getVisibility() == View.GONE ? findViewById(R.id.button_brush) : findViewById(R.id.button_magic))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                    break;
            }

        }

        if (first_load) {
            if (current_int_tool == -1 && skip_init == 0) {
                SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                ((ImageButton) (findViewById(R.id.button_magic).getVisibility() != View.GONE ? findViewById(R.id.button_magic) : findViewById(R.id.button_brush))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                if (findViewById(R.id.button_magic).getVisibility() == View.GONE) {
                    current_int_tool = 1;
                } else {
                    current_int_tool = 0;
                }
            }
        }

        if (DataStore.get().mEndUserLoadProject != null) {
            if (first_load) {

                if (!loaded) {
                    loaded = true;

                    //Initially load project data
                    show_ttr = false;

                    SingletonModel.load_project(DataStore.get().mEndUserLoadImage);

                    if (SingletonModel.getCurrentCanvas().paintLayerChain.size() > 0) {

                        try {
                            SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(DataStore.get().mEndUserLoadImage.mAreas.indexOf(DataStore.get().mEndUserLoadArea)));
                        } catch (IndexOutOfBoundsException e) {
                            int pos = -1;
                            int post = 0;

                            for (PaintLayer pl : SingletonModel.getCurrentCanvas().paintLayerChain) {

                                if (pl.getAID().equals(DataStore.get().mEndUserLoadArea.a_id)) {
                                    pos = post;
                                }

                                post++;
                            }

                            if (pos != -1) {
                                SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(pos));
                            }
                        }
                    }

                    //Ensure cs btn is viewable

                    if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {
                        //Show the controls
                        varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                        varButtonHandler.getButtonById(8).setEnabled(true);
                        //Set the toggle state from the layer's algorithm
                        if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
                            varButtonHandler.getButtonById(8).toggle(true);
                        } else {
                            varButtonHandler.getButtonById(8).toggle(false);
                        }
                    }

                    //Select Colour

                    if (DataStore.get().mEndUserLoadArea != null) {

                        if (DataStore.get().mEndUserLoadArea.paletteid.equals("")) {
                            //Search for Colour In All Collections

                            //Get the area's colour
                            obj_colour standard = DataStore.get().mEndUserLoadArea.getColour();

                            //Initialise the Current Colour Position and Confirmation Boolean
                            int POS = 0;
                            boolean FOUND = false;

                            //Iterate through the adapter's sorted list obj_paletts
                            for (Object item : mHeaderAdapter.mSortedList) {
                                obj_palette p = (obj_palette) item;
                                //Skip user generated and favourites collections
                                if (!p.mType.equals("fav") && !p.mType.equals("user")) {

                                    //If the colour is in this collection
                                    if (p.getColours().contains(standard)) {
                                        //Set that a colour was found
                                        FOUND = true;
                                        //Set the position of the colour
                                        col_scroll_level = p.getColours().indexOf(standard);
                                        break;
                                    } else {
                                        if (p.getType().equals("all")) {

                                            String gtype;

                                            if (DataStore.get().mEndUserLoadProject == null) {
                                                gtype = DataStore.get().gSetLastGroup();
                                            } else {
                                                gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
                                            }

                                            //Check the image group's full colour list
                                            if (DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().contains(standard)) {
                                                FOUND = true;
                                                col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().indexOf(standard);
                                                Log.e("Search For Colour", "Found In All Collections");
                                                break;
                                            }
                                        }
                                    }
                                }
                                POS++;
                            }
                            if (!FOUND) {
                                POS = -1;
                            }
                            Log.e("Search For Colour", "POS -> " + POS);
                            if (POS == -1) {
                                POS = 0;
                            }

                            lastSelectedHeader = POS;

                            Log.e("POS", "" + POS);

                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }, 100);
                        } else {

                            mColAdapter.mCurrentPalette = DataStore.get().getPaletteStore().getPaletteById(DataStore.get().mEndUserLoadArea.paletteid);

                            //Find POS of the associated palette
                            int POS = -1;
                            try {
                                POS = mHeaderAdapter.mSortedList.indexOf(mColAdapter.mCurrentPalette);
                            } catch (Exception e) {}

                            if (POS == -1) {
                                //Get the area's colour
                                obj_colour standard = DataStore.get().mEndUserLoadArea.getColour();

                                //Initialise the Current Colour Position and Confirmation Boolean
                                POS = 0;
                                boolean FOUND = false;

                                //Iterate through the adapter's sorted list obj_paletts
                                for (Object item : mHeaderAdapter.mSortedList) {
                                    obj_palette p = (obj_palette) item;
                                    //Skip user generated and favourites collections
                                    if (!p.mType.equals("fav") && !p.mType.equals("user")) {

                                        //If the colour is in this collection
                                        if (p.getColours().contains(standard)) {
                                            //Set that a colour was found
                                            FOUND = true;
                                            //Set the position of the colour
                                            col_scroll_level = p.getColours().indexOf(standard);
                                            break;
                                        } else {
                                            if (p.getType().equals("all")) {

                                                String gtype;

                                                if (DataStore.get().mEndUserLoadProject == null) {
                                                    gtype = DataStore.get().gSetLastGroup();
                                                } else {
                                                    gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
                                                }

                                                //Check the image group's full colour list
                                                if (DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().contains(standard)) {
                                                    FOUND = true;
                                                    col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().indexOf(standard);
                                                    Log.e("Search For Colour", "Found In All Collections");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    POS++;
                                }
                                if (!FOUND) {
                                    POS = -1;
                                }
                                Log.e("Search For Colour", "POS -> " + POS);
                                if (POS == -1) {
                                    POS = 0;
                                }

                                lastSelectedHeader = POS;

                                Log.e("POS", "" + POS);

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }, 100);
                            } else {

                                lastSelectedHeader = POS;

                                Log.e("POS", "" + POS);

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);
                            }
                        }

                        //Fetch the data of the selected colour
                        mCurrentColor = new SpectrumColor(DataStore.get().mEndUserLoadArea.getColour());
                        mCurrentColor.mPaletteId = DataStore.get().mEndUserLoadArea.paletteid;

                        mColAdapter.notifyDataSetChanged();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mColAdapter.scrollToSecondary();
                                    }
                                });

                            }
                        }, 100);
                    }
                }
            }
        }

        first_load = false;

        if (DataStore.get().mFirstAppRunEndUser) {

            if (getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                if (show_ttr) {
                    findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.overlay_root).setVisibility(View.GONE);
                findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
            } else {

                DataStore.get().mFirstAppRunEndUser = false;

                //Show the overlay root
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                //Show the dimiss background layer
                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);

                //Assign the on touch listener to dismiss the help overlay
                findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //Assign a propert alpha out animator
                        OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                        OverlayAlphaAnim.setDuration(500);
                        OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                PaintLayer cl = SingletonModel.getCurrentCanvas().getActiveLayer();
                                if (cl == null) {
                                    //No active layer yet
                                    //Hide the continue as straight button
                                    varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                                    varButtonHandler.getButtonById(8).setEnabled(false);
                                    if (!loaded) {
                                        if (ExtraTapAlphaIn == null) {
                                            ExtraTapAlphaIn = ObjectAnimator.ofFloat(findViewById(R.id.tap_to_remove), "alpha", 0, 1);
                                            ExtraTapAlphaIn.setDuration(500);
                                            ExtraTapAlphaIn.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                    findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            });
                                        }
                                        //Show the extra layer
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ExtraTapAlphaIn.start();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                //Hide the overlay once faded out
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.overlay_root).setVisibility(View.GONE);
                                        findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        //Start the animation
                        OverlayAlphaAnim.start();

                        return true;
                    }
                });
            }
        } else {
            if (show_ttr) {
                findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.overlay_root).setVisibility(View.GONE);
            findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
        }

        //Assign the help button on click to the runnable which shows the overlay with help

        findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OverlayAlphaAnimIn = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 0, 1);
                OverlayAlphaAnimIn.setDuration(500);

                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                OverlayAlphaAnimIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //Assign the dismiss on Touch Listener
                        findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                //Assign a propert alpha out animator

                                OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                                OverlayAlphaAnim.setDuration(500);
                                OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        SingletonModel.getCurrentCanvas().getActiveLayer();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.overlay_root).setVisibility(View.GONE);
                                                findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                //Start the animation
                                OverlayAlphaAnim.start();

                                return true;
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                //Start the animation
                OverlayAlphaAnimIn.start();
            }
        });


        //Assign the toolbox on click to the runnable which toggles the toolbox and shows the help overlay

        varButtonHandler.getButtonById(9).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public boolean allowClick() {
                return true;
            }

            @Override
            public void onClick(View inherit, boolean state) {
                toggleToolbox();
                OverlayAlphaAnimIn = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 0, 1);
                OverlayAlphaAnimIn.setDuration(500);

                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                OverlayAlphaAnimIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //Assign the dismiss on Touch Listener
                        findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                //Assign a propert alpha out animator

                                OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                                OverlayAlphaAnim.setDuration(500);
                                OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        SingletonModel.getCurrentCanvas().getActiveLayer();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.overlay_root).setVisibility(View.GONE);
                                                findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                //Start the animation
                                OverlayAlphaAnim.start();

                                return true;
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                //Start the animation
                OverlayAlphaAnimIn.start();
            }
        };
    }
}
