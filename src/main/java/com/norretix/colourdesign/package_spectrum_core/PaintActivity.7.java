package com.norretix.colourdesign.package_spectrum_core;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.BrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import java.util.Locale;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener,
		texture_sizing_callback, texture_resizing_callback, rendering_complete
{
	public static boolean OriginalModeEnabled;

	public static boolean PaintModeEnabled = true;

	public static org.opencv.core.Point mAwaitPoint;

	protected static SpectrumColor mCurrentColor;

	private ImageGestureController controller;

	// tool to use
	public Tool currentTool;

	private ToolboxButtonHandler varButtonHandler;

	// true if the press started on a hotspot
	public boolean hotspotOnDown = false;


	// index of the hotspot touched on press
	public int hotspotIndex = -1;

	// true if popup menu is currently open
	public boolean popupOpen = false;

	private RectF determineDrawPosition(PaintCanvasView view, Bitmap image)
	{
		RectF position = new RectF();

		boolean portrait = view.getWidth() < view.getHeight();

		if (portrait)
		{
			float height = image.getHeight() * 1f / image.getWidth() * view.getWidth();
			float half = view.getHeight() / 2f;
			position.set(0, half - height / 2, view.getWidth(), half + height / 2);
		}
		else
		{
			float width = image.getWidth() * 1f / image.getHeight() * view.getHeight();
			float half = view.getWidth() / 2f;
			position.set(half - width / 2, 0, half + width / 2, view.getHeight());
		}

		// always fit to the view height, overriding the result above
		float width = image.getWidth() * 1f / image.getHeight() * view.getHeight();
		float half = view.getWidth() / 2f;
		position.set(half - width / 2, 0, half + width / 2, view.getHeight());


		return position;
	}

	private org.opencv.core.Point onDownPoint = null;

	// press down on imageview
	@Override
	public void onDown(org.opencv.core.Point imagePoint)
	{
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{
			onDownPoint = imagePoint;

			Log.e("[ ON DOWN ]",
					String.format(Locale.ENGLISH, "%f, %f", imagePoint.x, imagePoint.y));

			if (mCurrentColor.mColour.mId.equals("DEFAULT")
					&& PaintActivity.PaintModeEnabled)
			{
				mAwaitPoint = imagePoint;
				return;
			}

			if (!popupOpen)
			{
				if (currentTool == null)
					return;

				mAwaitPoint = imagePoint;

				PaintCanvas canvas = SingletonModel.getCurrentCanvas();

	
				if(PaintActivity.PaintModeEnabled)
					currentTool.init(imagePoint, canvas.requestWorkingSurface(),
						canvas.requestWorkingLayer(), mCurrentColor,
						SingletonModel.didTouchHotspotNoErase(imagePoint));

				// skip hotspot detection while a poly tool already has points
				if (!(currentTool instanceof PolyTool && ((PolyTool) currentTool).hasPoints()))
				{
					hotspotOnDown = (SingletonModel.didTouchHotspot(imagePoint));
					hotspotIndex = SingletonModel.didTouchHotspotIndex(imagePoint);
				}

				((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
			}
		}
	}


	// dragging over imageview
	@Override
	public void onDrag(org.opencv.core.Point imagePoint, org.opencv.core.Point screenPoint)
	{
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{

			if (
				mCurrentColor.mColour.mId.equals("DEFAULT")
				&& PaintActivity.PaintModeEnabled)
			{
				return;
			}


			if (PaintActivity.OriginalModeEnabled)
			{
				PaintActivity.OriginalModeEnabled = false;
				varButtonHandler.toggleOffExcluding(6, 8, 4, 5);
			}

			if (!DataStore.get().mTextureSizing
					&& !DataStore.get().mResizeTextureSizing
					&& !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()
					&& !popupOpen)
			{
				if (currentTool == null)
					return;
				if (PaintActivity.PaintModeEnabled)
					currentTool.drag(imagePoint, screenPoint);
				((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}




	// releasing from imageview
	@Override
	public void onRelease(org.opencv.core.Point imagePoint, org.opencv.core.Point screenPoint)
	{
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{
			Log.e("[ ON RELEASE ]",
					String.format(Locale.ENGLISH, "%f, %f", imagePoint.x, imagePoint.y));

			if (
				mCurrentColor.mColour.mId.equals("DEFAULT")
				&& PaintActivity.PaintModeEnabled)
			{
				return;
			}


			if (PaintActivity.OriginalModeEnabled)
			{
				PaintActivity.OriginalModeEnabled = false;
				varButtonHandler.toggleOffExcluding(6, 8, 4, 5);
			}

			if (!DataStore.get().mTextureSizing
					&& !DataStore.get().mResizeTextureSizing
					&& !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()
					)
			{
				Command command = null;

				if (!popupOpen)
				{
					if (currentTool == null)
						return;

					if (PaintActivity.PaintModeEnabled)
					{
						command = currentTool.release(imagePoint, screenPoint,
								SingletonModel.didTouchHotspotNoErase(imagePoint) && hotspotOnDown);

					}


					// execute command
					if (command != null)
					{

						if (command instanceof StrokeCommand)
						{
							if (((StrokeCommand) command).getLayer() instanceof BrushStrokePaintLayer)
							{
							}
						}
						else if (command instanceof ChangeColorCommand)
						{
						}

						PaintCanvas canvas = SingletonModel.getCurrentCanvas();
						canvas.execute(command);


						if (controller != null)
							controller.setInteracting(false);

						setProgress();

					}

					((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
					refreshUndo();

					hotspotOnDown = false;
				}

				// show button 8 only with an active layer and toggle it from that layer's render algorithm
				if (SingletonModel.getCurrentCanvas().getActiveLayer() != null)
				{
					varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
					varButtonHandler.getButtonById(8).setEnabled(true);

					if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() ==
							HS3Render.render_config.ALT2)
					{
						varButtonHandler.getButtonById(8).toggle(true);
					}
					else
					{
						varButtonHandler.getButtonById(8).toggle(false);
					}
				}
				else
				{
					varButtonHandler.getButtonById(8).setVisibility(View.GONE);
					varButtonHandler.getButtonById(8).setEnabled(false);
				}

			}
		}
	}


}
