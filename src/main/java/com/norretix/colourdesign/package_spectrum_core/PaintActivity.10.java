package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.MagicTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import com.norretix.colourdesign.package_utils.view_utils;

public class PaintActivity extends Activity implements
        ImageGestureController.InteractionListener,
        UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {

    private int current_tool = paintToolViews[0];

    protected static SpectrumColor mCurrentColor;

    private int current_int_tool = 0;
    private int current_int_erase = 0;

    private boolean mOpen = false;
    private boolean magicWasSelected = true;

    public static boolean PaintModeEnabled = true;
    public static boolean OriginalModeEnabled = false;

    public static UpdateListener mUpdateListener;
    private adapter mColAdapter;

    private ToolboxButtonHandler varButtonHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode==999) {
            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);

                DataStore.get().mEndUserLoadImage = null;
                DataStore.get().mEndUserLoadArea = null;
                DataStore.get().mEndUserLoadProject = null;

                mUpdateListener = null;
                controllerNull();
                PaintCanvas tempCanvas = SingletonModel.getCurrentCanvas();
                if(tempCanvas!=null)
                    tempCanvas.free();

                SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
                SingletonModel.setImageGestureController(null);
                SingletonModel.setCurrentToolButtonStrategy(null);
                SingletonModel.setCurrentMagicSubmask(null);
                SingletonModel.setCurrentPaintImage(null);
                SingletonModel.setCurrentPaintColor(null);
                ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
                SingletonModel.setSeekbarAndTextView(null,null);
                SingletonModel.getInstance(getActivity()).slices.clear();
                SingletonModel.mResizeCallback=null;
                SingletonModel.mRenderComp=null;
                SingletonModel.mCallback=null;
                SingletonModel.mBin=null;
                SingletonModel.mAct = null;


                for(Hotspot hot:SingletonModel.getCurrentHotspots()){
                    hot.referenceLayer=null;
                }

                SingletonModel.getCurrentHotspots().clear();


                for(Hotspot hot:SingletonModel.getUndoHotspots()){
                    hot.referenceLayer=null;
                }

                SingletonModel.getUndoHotspots().clear();
                SingletonModel.clearPolyUpdate();
                DataStore.get().mAllColorCollections.clear();
                DataStore.get().mAllColorsResults.clear();
                DataStore.get().mAllColourResultSelected = null;

                System.gc();
                OriginalModeEnabled = false;
                PaintModeEnabled = true;
                DataStore.get().mEndUserAdding = false;

                finish();
            } else {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }




    }

    @Override
    public void updateCompleted() {
        mColAdapter.notifyDataSetChanged();
    }


    @Override
    public void __init_sizing() {

        DataStore.get().mTextureSizing = true;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        __cancel();
                    }
                });

                ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.VISIBLE);
                ((TextView)SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.VISIBLE);

                findViewById(R.id.button_set).setVisibility(View.VISIBLE);
                findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SingletonModel.mCallback.__finish();
                    }
                });

                findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
                findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
                findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
                findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
            }
        });

    }

    public void selectTool(final View v, boolean... doNotToogle) {

        if (v.getId() == R.id.colourise_button_slice) {
            varButtonHandler.getButtonById(6).setEnabled(false);
            varButtonHandler.getButtonById(6).setAlpha(0.4F);
        } else {
            varButtonHandler.getButtonById(6).setEnabled(true);
            varButtonHandler.getButtonById(6).setAlpha(1.0F);
        }

        if (v.getId() == R.id.button_magic || v.getId() == R.id.button_brush) {
            if (!PaintModeEnabled)
                findViewById(R.id.button_pan).callOnClick();

            // untoggle every toolbox button except the ones with handler ids 2, 8 and 6
            varButtonHandler.toggleOffExcluding(2, 8, 6);
        }


        if (v.getId() == R.id.button_magic || v.getId() == R.id.colourise_button_erase) {
            if (v.getId() == R.id.button_magic) {
                if(!magicWasSelected)
                {
                    magicWasSelected = true;
                }
            }
        } else {
            if (magicWasSelected) {
                magicWasSelected = false;
            }


        }

        if(v.getId()!=R.id.colourise_button_erase &&
                SingletonModel.getCurrentToolButtonStrategy().isErasing())
        {
            SingletonModel.getCurrentToolButtonStrategy().selectErase();
            varButtonHandler.getButtonById(6).toggle(false);
        }


        if (mCurrentColor.mColour.mId.equals("DEFAULT"))
            return;

        if (v.getId() == R.id.colourise_button_poly || v.getId() == R.id.colourise_button_slice) {
            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(
                    0xFF000000, PorterDuff.Mode.SRC_IN));

            ((ImageButton) findViewById(R.id.button_brush)).setColorFilter(new PorterDuffColorFilter(
                    0xFF000000, PorterDuff.Mode.SRC_IN));
        }

        if(doNotToogle.length==0 && v.getId()!=R.id.button_brush && v.getId()!=R.id.button_magic)
        {
            toggleToolbox();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.slice_bin).setVisibility(View.INVISIBLE);
            }
        });

        if (v.getId() != R.id.colourise_button_poly) {
            if(SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof PolyTool)
            {
                ((PolyTool)SingletonModel.getCurrentToolButtonStrategy().getCurrentTool()).clearPoints();
                SingletonModel.getCurrentCanvas().asyncRender();
            }

            if (mOpen && v.getId() != R.id.colourise_button_erase) {
                ConstraintLayout.LayoutParams mParams = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(R.id.poly_header)).getLayoutParams();
                mParams.height = view_utils.dpToPx(getActivity(), 0);
                findViewById(R.id.poly_header).setLayoutParams(mParams);
                findViewById(R.id.poly_header).invalidate();
                mOpen = false;
            }
        }

        String imageGroup = DataStore.get().mEndUserLoadProject != null ?
                DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();

        if(imageGroup.equals("i")?
                !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
                :!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()))
        {
            if(v.getId()!=R.id.button_brush && v.getId()!=R.id.colourise_button_erase)
            {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(v.getId()!=R.id.button_magic && v.getId()!=R.id.colourise_button_erase)
            {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }

        PaintCanvasView paintView = ((PaintCanvasView) findViewById(R.id.paint_view));

        switch (v.getId()) {
            case R.id.colourise_button_erase:

                current_int_erase = SingletonModel.getCurrentToolButtonStrategy().isErasing()?0:1;

                SingletonModel.getCurrentToolButtonStrategy().selectErase();
                if(SingletonModel.getCurrentToolButtonStrategy().isErasing())
                {
                    if(SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof MagicTool)
                    {
                        varButtonHandler.toggleOffExcluding(2, 8, 6);
                        SingletonModel.getCurrentToolButtonStrategy().selectBrush();
                        if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                                    0xFF000000, PorterDuff.Mode.SRC_IN));
                        } else {
                            findViewById(current_tool).setBackground(null);
                        }
                        current_tool = R.id.button_brush;
                        ((ImageButton) findViewById(R.id.button_brush)).setColorFilter(new PorterDuffColorFilter(
                                getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                }
                else {
                    if(magicWasSelected)
                    {
                        varButtonHandler.toggleOffExcluding(2, 8, 6);
                        SingletonModel.getCurrentToolButtonStrategy().selectMagic();
                        if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                                    0xFF000000, PorterDuff.Mode.SRC_IN));
                        } else {
                            findViewById(current_tool).setBackground(null);
                        }
                        current_tool = R.id.button_magic;
                        ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(
                                getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                }

                paintView.invalidate();
                break;
            case R.id.button_brush:

                current_int_tool = 1;
                if(imageGroup.equals("i")
                        ?!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
                        :!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()))
                {
                    boolean isTexture = false;
                    for(PaintLayer lay:SingletonModel.getCurrentCanvas().paintLayerChain)
                    {
                        if(lay.getColor().mColour.isTexture())
                        {
                            findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                            isTexture = true;
                        }
                    }
                    if(!isTexture)
                        findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }

                SingletonModel.getCurrentToolButtonStrategy().selectBrush();
                paintView.invalidate();
                break;

            case R.id.button_magic:
            {
                boolean isTexture = false;
                for(PaintLayer lay:SingletonModel.getCurrentCanvas().paintLayerChain)
                {
                    if(lay.getColor().mColour.isTexture())
                    {
                        findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                        isTexture = true;
                    }
                }
                if(!isTexture)
                    findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);

                current_int_tool = 0;
                SingletonModel.getCurrentToolButtonStrategy().selectMagic();
                paintView.invalidate();
                break;
            }

            case R.id.colourise_button_poly:
                current_int_tool = 2;

                if (!mOpen) {
                    ConstraintLayout.LayoutParams mParams = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(R.id.poly_header)).getLayoutParams();
                    mParams.height = view_utils.dpToPx(getActivity(), 48);
                    findViewById(R.id.poly_header).setLayoutParams(mParams);
                    findViewById(R.id.poly_header).invalidate();
                    mOpen = true;
                }

                SingletonModel.getCurrentToolButtonStrategy().selectPoly();
                paintView.invalidate();
                break;
            case R.id.colourise_button_slice:
                current_int_tool = 3;

                SingletonModel.getCurrentToolButtonStrategy().selectSlice();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.slice_bin).setVisibility(View.VISIBLE);
                    }
                });

                paintView.invalidate();
                break;
            default:
                break;
        }

        if(v.getId()!=R.id.colourise_button_erase)
        {
            if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                        0xFF000000, PorterDuff.Mode.SRC_IN));
            } else {
                findViewById(current_tool).setBackground(null);
            }
            if (v.getId() == R.id.button_magic || v.getId() == R.id.button_brush) {
                current_tool = v.getId();
                ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                        getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
            } else {
                current_tool = v.getId();
                findViewById(current_tool).setBackgroundResource(R.drawable.drawable_tool_bg);
            }
        }
        else
        {
            if(SingletonModel.getCurrentToolButtonStrategy().isErasing())
            {
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setBackgroundResource(R.drawable.drawable_tool_bg);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_off));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setTextColor(getResources().getColor(R.color.norretixBlue));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setColorFilter(getResources().getColor(R.color.norretixBlue));
            }
            else
            {
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setBackgroundDrawable(null);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_on));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setTextColor(0xff000000);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setColorFilter(0xff000000);
            }

        }

    }
}
