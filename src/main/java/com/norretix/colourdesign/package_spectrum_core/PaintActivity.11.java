package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.BrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PolygonStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeScaleCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.BrushTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.MagicTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import java.util.LinkedList;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {

  private static LinkedList<obj_colour> col_handler;
  protected static SpectrumColor mCurrentColor;
  public static boolean PaintModeEnabled = true;
  private ToolboxButtonHandler varButtonHandler;
  private adapter mColAdapter;
  private int lastSelectedHeader = 0;
  private int selectedHotspot = -1;
  private int showScale = 0;
  private int width;
  private int current_int_tool = 0;
  private int current_int_erase = 0;
  private boolean loaded = false;
  private boolean undo_redo = false;
  private boolean magicWasSelected = true;
  public Tool currentTool;

  @Override
  public void __finish() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

    if (!DataStore.get().mResizeTextureSizing) {
      DataStore.get().mTextureSizing = false;

      if (SingletonModel.mCapturedEvent != null) {
        getActivity().runOnUiThread(SingletonModel.mCapturedEvent);
        SingletonModel.getCurrentCanvas().endTextureScaling();
        ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
      }

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              onBackPressed();
            }
          });
          ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
          ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_save).setVisibility(View.VISIBLE);
          findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
          findViewById(R.id.button_search).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
          refreshUndo();
        }
      });

    } else {

      //resize!
      DataStore.get().mResizeTextureSizing = false;

      float scaleX = (((float) PaintCanvas.mTextureScaledRect.width()) / ((float) SingletonModel.getCurrentCanvas().paintLayerChain.get(selectedHotspot).getRect().width()));
      float scaleY = (((float) PaintCanvas.mTextureScaledRect.height()) / ((float) SingletonModel.getCurrentCanvas().paintLayerChain.get(selectedHotspot).getRect().height()));

      PaintCanvas.mTextureScaledRect = null;

      SingletonModel.getCurrentCanvas().endTextureScaling();
      ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
      SingletonModel.getCurrentCanvas().execute(new ChangeScaleCommand(selectedHotspot, scaleX, scaleY));


      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
          ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_save).setVisibility(View.VISIBLE);


          String endUserImage_group = (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();


          if (endUserImage_group.equals("i")
              ? !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
              : !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond())) {

            if (currentTool instanceof BrushTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);

          } else if (currentTool instanceof MagicTool) {
            findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
          }

          findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
          findViewById(R.id.button_search).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
          refreshUndo();
        }
      });

    }


  }


  @Override
  public void __cancel() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().clearActivePath();


    DataStore.get().mTextureSizing = false;
    if (currentTool instanceof MagicTool || currentTool instanceof BrushTool) {
      SingletonModel.getCurrentCanvas().refreshWorkingLayer();
      currentTool.clearActivePath();
    }

    SingletonModel.getCurrentCanvas().endTextureScaling();

    ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
    ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);


    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onBackPressed();
          }
        });

        findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_save).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public void __update() {

    findViewById(R.id.paint_view).invalidate();

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    try {
      col_handler = new LinkedList<>(mColAdapter.mCols);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (DataStore.get().mTextureSizing) __cancel();
    if (DataStore.get().mResizeTextureSizing) __resize_cancel();

    if (currentTool != null && currentTool instanceof PolyTool) {

      ((PolyTool) currentTool).clearPoints();


      SingletonModel.getCurrentCanvas().refreshWorkingLayer();
      findViewById(R.id.paint_view).invalidate();

    }


    if (getResources().getConfiguration().orientation == 2 && !getResources().getBoolean(R.bool.isTablet)) {
      PaintModeEnabled = false;
      findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
      findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
      findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
    } else PaintModeEnabled = true;


    outState.putInt("last", lastSelectedHeader);

    if (findViewById(R.id.area_scale_reset).getVisibility() == View.VISIBLE) {
      showScale = 1;
    } else if (getResources().getConfiguration().orientation == 2) {
      showScale = 0;
    }

    outState.putBoolean("loaded", loaded);
    outState.putInt("scale", showScale);
    outState.putInt("tool", current_int_tool);
    outState.putInt("erase", current_int_erase);
    outState.putBoolean("wasmagic", magicWasSelected);

    DataStore.get().mStoredColor = mCurrentColor;


    super.onSaveInstanceState(outState);
  }

  @Override
  public void __resising_choosing_init() {

    DataStore.get().mResizeTextureSizing = true;

    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {

        findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            __resize_cancel();
          }
        });

        findViewById(R.id.chooseAreaHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.button_set).setVisibility(View.VISIBLE);
        findViewById(R.id.button_set).setAlpha(0.5f);
        findViewById(R.id.button_set).setEnabled(false);
        findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            SingletonModel.mCallback.__finish();
          }
        });

        findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
        findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_search).setVisibility(View.INVISIBLE);

        findViewById(R.id.paint_view).invalidate();

      }
    });

  }

  @Override
  public void __resize_init(final org.opencv.core.Point start, final int hotspot) {

    if (hotspot < 0) return;

    selectedHotspot = hotspot;

    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {

        findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_set).setAlpha(1f);
        findViewById(R.id.button_set).setEnabled(true);

        ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.VISIBLE);
        ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.VISIBLE);

        findViewById(R.id.chooseAreaHeader).setVisibility(View.INVISIBLE);

        SingletonModel.getCurrentCanvas().startTextureScaling(SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getColor().mColour.mId, new Point((int) start.x, (int) start.y), SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getRect(), SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getScaleX());
      }

    });

  }

  @Override
  public void __resize_finish() {
    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
  }

  @Override
  public void __resize_cancel() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().clearActivePath();
    DataStore.get().mResizeTextureSizing = false;

    SingletonModel.getCurrentCanvas().endTextureScaling();
    SingletonModel.getCurrentCanvas().render();


    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onBackPressed();
          }
        });

        ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
        ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);

        findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
        findViewById(R.id.chooseAreaHeader).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_save).setVisibility(View.VISIBLE);

        if ((Boolean) (((DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup()).equals("i") ?
            DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst() :
            DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond())) {

          if (currentTool instanceof BrushTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);

        } else {

          if (currentTool instanceof MagicTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
        }


        findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
      }

    });

  }

  @Override
  public void __resize_update() {

    findViewById(R.id.paint_view).invalidate();

  }


  @Override
  public void complete() {

    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {


        if ((SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastCommand() instanceof StrokeCommand) && !undo_redo) {

          if (SingletonModel.getCurrentCanvas().lastCommand() instanceof StrokeCommand) {

            PaintLayer l = (((StrokeCommand) SingletonModel.getCurrentCanvas().lastCommand()).getLayer());

            if (((l instanceof BrushStrokePaintLayer) || (l instanceof PolygonStrokePaintLayer))) {

              String s = (l instanceof BrushStrokePaintLayer) ? (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup() : "p";

              if (!getResources().getBoolean(R.bool.isLandscape)) {
                boolean show = false;

                for (PaintLayer lo : SingletonModel.getCurrentCanvas().paintLayerChain) {
                  if (lo.getColor().mColour.isTexture()) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                    show = true;
                  }
                }

                if (!show) {
                  findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }
              }

              if (!SingletonModel.getCurrentCanvas().getLastLayer().isChild()) {

                org.opencv.core.Point pp = new org.opencv.core.Point(SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().x, SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().y);

                moveAndShowFloat((int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).x, (int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).y, SingletonModel.getCurrentCanvas().getLastLayer().getColor());
              }


              return;
            }
          }


          if (!SingletonModel.getCurrentCanvas().getLastLayer().isChild()) {

            org.opencv.core.Point pp = new org.opencv.core.Point(SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().x, SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().y);

            moveAndShowFloat((int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).x, (int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).y, SingletonModel.getCurrentCanvas().getLastLayer().getColor());
          }


        } else {
          undo_redo = false;
        }


        String s_ = (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();


        if (!getResources().getBoolean(R.bool.isLandscape)) {


          boolean show = false;

          for (PaintLayer lo : SingletonModel.getCurrentCanvas().paintLayerChain) {
            if (lo.getColor().mColour.isTexture()) {
              findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
              show = true;
            }
          }

          if (!show) {
            findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
          }
        }

        if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {

          varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
          varButtonHandler.getButtonById(8).setEnabled(true);

          if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
            varButtonHandler.getButtonById(8).toggle(true);
          } else {
            varButtonHandler.getButtonById(8).toggle(false);
          }
        } else {
          varButtonHandler.getButtonById(8).setVisibility(View.GONE);
          varButtonHandler.getButtonById(8).setEnabled(false);
        }
      }
    });


  }

}
