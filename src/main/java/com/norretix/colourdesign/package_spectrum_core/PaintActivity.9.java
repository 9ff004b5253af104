package com.norretix.colourdesign.package_spectrum_core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.SelectAreaCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Locale;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {
    private static final String   TAG;    //Tag for logger
    protected static     SpectrumColor mCurrentColor;
    public static boolean OriginalModeEnabled = false;

    public static boolean PaintModeEnabled = true;
    public               Tool             currentTool;
    private              ToolboxButtonHandler varButtonHandler;
    private              Point            mScreenSize     = new Point();
    private              adapter          mColAdapter;
    private              adapter_header   mHeaderAdapter;
    private              ArrayList<String> mPaletteIds      = new ArrayList<>();
    private              ArrayList<Integer> mPaletteIndexs = new ArrayList<>();
    private int mSelectedIndex;
    private int lastSelectedHeader = 0;
    public boolean hotspotOnDown = false;
    public boolean popupOpen = false;
    private RectF sheet;
    private ImageGestureController controller;
    private int col_scroll_level = -1;

    private void moveAndShowFloatStatic(int x, int y, SpectrumColor... color){
        if (OriginalModeEnabled) return;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
        // Keep the floating cell fully on screen near the right edge
        x = view_utils.distance(new Point(x, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212) ? mScreenSize.x - view_utils.dpToPx(getActivity(), 212) : x;
        params.setMargins(0, y, 0, 0);
        params.setMarginStart(x);
        findViewById(R.id.floating_colour_cell).setLayoutParams(params);
        findViewById(R.id.floating_colour_cell).invalidate();
        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
        findViewById(R.id.floating_colour_cell).setAlpha(1);
        SpectrumColor SC = color.length > 0 ? color[0] : mCurrentColor;
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor(SC.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(SC.mColour.mName);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor(SC.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(SC.mColour.mDisplayCode);
        findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + SC.mColour.mSRGB));
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    final String id = mCurrentColor.mPaletteId;
                    if (id.equals("")) {
                        // Find the header palette that holds the loaded area's colour
                        final obj_colour col = DataStore.get().mEndUserLoadArea.getColour();
                        int pos = 0;
                        for (Object item : mHeaderAdapter.mSortedList) {
                            obj_palette palette = (obj_palette) item;
                            if (!palette.mType.equals("fav") && !palette.mType.equals("user")) {
                                if (palette.getColours().contains(col)) {
                                    col_scroll_level = palette.getColours().indexOf(col);
                                    break;
                                } else if (palette.getType().equals("all")) {
                                    String id_all = DataStore.get().mEndUserLoadProject != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();
                                    if (DataStore.get().getPaletteGroupStore().getGroup(id_all).getColours().contains(col)) {
                                        col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(id_all).getColours().indexOf(col);
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                            pos++;
                        }
                        pos = pos == mHeaderAdapter.mSortedList.size() ? -1 : pos;
                        Log.e("Search For Colour", "POS -> " + pos);
                        pos = pos == -1 ? 0 : pos;
                        lastSelectedHeader = pos;
                        Log.e("POS", ""+pos);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(pos);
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
                                });
                            }
                        }, 100);
                        return;
                    }
                    int pos = mPaletteIndexs.get(mPaletteIds.indexOf(id));
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(pos);
                    mSelectedIndex = pos;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                        } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                        } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    }, 100);
                } catch (Exception e) {

                }
            }
        });
    }

    public void onTouch(org.opencv.core.Point position) {
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) return;
        Log.e("[ ON TOUCH ]", String.format(Locale.ENGLISH, "%f, %f", position.x, position.y));
        if (DataStore.get().mResizeTextureSizing) {
            if (SingletonModel.getTouchedHotspot(position) != null && hotspotOnDown) {
                if (SingletonModel.getTouchedHotspot(position).referenceLayer.getColor().mColour.isTexture())
                    __resize_init(position, SingletonModel.getCurrentCanvas().paintLayerChain.indexOf((SingletonModel.getTouchedHotspot(position).referenceLayer)));
            }
            return;
        }
        if (!DataStore.get().mTextureSizing && !DataStore.get().mResizeTextureSizing && !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()) {
            if (mCurrentColor.mColour.mId.equals ("DEFAULT") && PaintModeEnabled) return;
            if (popupOpen) return;
            if (currentTool == null) return;
            Command cmd = !PaintModeEnabled ? null : currentTool.touch(SingletonModel.didTouchHotspotNoErase(position) && hotspotOnDown);

            if (cmd != null && cmd instanceof SelectAreaCommand && !OriginalModeEnabled) {
                SelectAreaCommand selectAreaCommand = (SelectAreaCommand) cmd;
                SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()));
                int x = (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getOrigin().x, 0)).x;
                moveAndShowFloatStatic(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? mScreenSize.x - x : x,
                        (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(0,SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getOrigin().y)).y,
                        SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getColor());
            }
            else if (cmd != null) {
                if (cmd instanceof ChangeColorCommand) {
                    ChangeColorCommand changeColorCommand = (ChangeColorCommand) cmd;
                    if (SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getColor().mColour.mId.equals(changeColorCommand.getColor().mColour.mId)) {
                        if (!OriginalModeEnabled && !SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).isErase()) {
                            int x = (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getOrigin().x, 0)).x;
                            moveAndShowFloatStatic(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? mScreenSize.x - x : x,
                                    (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(0,SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getOrigin().y)).y,
                                    new SpectrumColor(changeColorCommand.getColor().mColour));
                        }
                        if (!SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).isChild()) {
                            SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.paint_view).invalidate();
                            }
                        });
                        if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                            varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                            varButtonHandler.getButtonById(8).setEnabled(true);
                            if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX()== HS3Render.render_config.ALT2) varButtonHandler.getButtonById(8).toggle(true);
                            else varButtonHandler.getButtonById(8).toggle(false);
                        } else {
                            varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                            varButtonHandler.getButtonById(8).setEnabled(false);
                        }
                        return;
                    }
                }
                if (OriginalModeEnabled) {
                    OriginalModeEnabled = false;
                    findViewById(R.id.button_toolbox_original).setBackground(null);
                }
                SingletonModel.getCurrentCanvas().execute(cmd);
                if (controller != null) controller.setInteracting(false);
                setProgress();
                if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                    varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                    varButtonHandler.getButtonById(8).setEnabled(true);
                    if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2)
                        varButtonHandler.getButtonById(8).toggle(true);
                    else varButtonHandler.getButtonById(8).toggle(false);
                } else {
                    varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                    varButtonHandler.getButtonById(8).setEnabled(false);
                }
            } else if (OriginalModeEnabled) {
                OriginalModeEnabled = false;
                findViewById(R.id.button_toolbox_original).setBackground(null);
                ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SingletonModel.getCurrentCanvas().render();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.paint_view).invalidate();
                                ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(false);
                            }
                        });
                    }
                }).start();
            }

            if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                varButtonHandler.getButtonById(8).setEnabled(true);
                if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2)
                    varButtonHandler.getButtonById(8).toggle(true);
                else varButtonHandler.getButtonById(8).toggle(false);
            } else {
                varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                varButtonHandler.getButtonById(8).setEnabled(false);
            }
            ((PaintCanvasView)findViewById(R.id.paint_view)).invalidate();
            refreshUndo();
            hotspotOnDown = false;
        }
    }

    public void onLongPress(org.opencv.core.Point position) {
        try {
            Log.d(TAG, "Long Press!");
            if (currentTool == null) {
                Log.d(TAG, "Null Detected!");
                return;
            }
            hotspotOnDown = false;
        } catch (Exception e) {}
    }

    @Override
    public void onDoubleTap(org.opencv.core.Point point) {
        final PaintCanvasView paintCanvasView = (PaintCanvasView) findViewById(R.id.paint_view);
        findViewById(R.id.paint_root_view);

        Bitmap paintImage = SingletonModel.getCurrentPaintImage();
        paintCanvasView.attachPaintCanvas(SingletonModel.getCurrentCanvas(), sheet = determineDrawPosition(paintCanvasView, paintImage));


        controller = new ImageGestureController(sheet,
            new org.opencv.core.Point(paintImage.getWidth(), paintImage.getHeight()),
            new RectF(paintCanvasView.getLeft(), paintCanvasView.getTop(), paintCanvasView.getRight(), paintCanvasView.getBottom()));
        SingletonModel.setImageGestureController(controller);
        controller.setManipulationListener(new ImageGestureController.ManipulationListener() {
            @Override
            public void onManipulated() {
                findViewById(R.id.paint_view).invalidate();
            }

            @Override
            public void onDrawnAboveBottom() {

            }
        });
        controller.setInteractionListener(PaintActivity.this);
        paintCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return controller.handleGesture(event);
            }
        });

        paintCanvasView.invalidate();
        refreshUndo();
    }

    private void setProgress() {
        ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
    }

}
