package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
* A BrushStrokePaintLayer represents a stroke brushed by the user onto the canvas.
* This class caches a user's stroke input, to later be reproduced by the controller
* through a paint command.
*/
public class BrushStrokePaintLayer extends StrokePaintLayer
{
	private static final String TAG = "BrushStrokePaintLayer";
	
	private float brushSize;
	private Paint paint;
	private final Momento momento;
	/**
	 * -1 marks a scale that has not been set yet.
	 */
	private float mScaleX = -1.0f;
	private float mScaleY = -1.0f;
	private List<Point> path;
	
	/**
	* Create a brush stroke layer from a momento. If a submask bitmap is given,
	* its alpha channel is used as the reference submask.
	*/
	public BrushStrokePaintLayer(final Momento momento, final Bitmap submask)
	{
		//Add this layer to the hotspot manager.
		if(!momento.erase)
			SingletonModel.addNewHotspot(momento.path.get(0), this, momento.color);
		else
			SingletonModel.addNewHotspot(momento.path.get(0), this, momento.color, true);
		
		// The hotspot above receives this layer before any field is set. It needs a non-empty
		// path.
		this.momento = momento;
		this.path = momento.path;
		this.brushSize = momento.brushSize;
		this.color = momento.color;
		this.xOffset = momento.bounds.x;
		this.yOffset = momento.bounds.y;
		this.erase = momento.erase;
		// Cleared so the autolevel submask is rebuilt for this layer.
		this.subMaskForAutolevel = null;
		
		if(submask == null)
			this.generateReferenceSubmask();
		else
		{
			Mat rsub = new Mat();
			// The bitmap becomes a four-channel Mat; channel 3, alpha, is kept as the
			// single-channel submask.
			Utils.bitmapToMat(submask, rsub);
			this.referenceSubmask = new Mat();
			Core.extractChannel(rsub, referenceSubmask, 3);
			rsub.release();
		}
	}
	
	/**
	* Create a new paint layer from a user stroke.
	*/
	public BrushStrokePaintLayer(final List<Point> path, final Rect bounds, final SpectrumColor color, final float brushSize, final boolean erase, final Bitmap subMask)
	{
		// The path list is stored as given, not copied.
		this(new Momento(path, bounds, color, brushSize, erase), subMask);
	}
	
	/**
	* Set up the stroke paint and offsets for a newly created BrushStrokePaintLayer.
	*/
	private void generateReferenceSubmask()
	{
		// A white stroke, brushSize wide, with round caps.
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(brushSize);
		this.xOffset = momento.bounds.x;
		this.yOffset = momento.bounds.y;
	}
	
	@Override
	public void setScaleX(float scalex)
	{
		mScaleX = scalex;
	}
	
	@Override
	public void setScaleY(float scaley)
	{
		mScaleY = scaley;
	}
	
	@Override
	public float getScaleX()
	{
		return mScaleX;
	}
	
	@Override
	public float getScaleY()
	{
		return mScaleY;
	}
	
	@Override
	public android.graphics.Point getOrigin()
	{
		// An empty path gives a null origin.
		if(path.size() > 0)
			return new android.graphics.Point((int) path.get(0).x, (int) path.get(0).y);
		return null;
	}
	
	@Override
	public Momento getMomento()
	{
		return momento;
	}
	
	public static class Momento implements CommandMomento
	{
		protected final List<Point> path;
		protected final Rect bounds;
		protected final SpectrumColor color;
		protected final float brushSize;
		protected final boolean erase;
		
		protected Momento(List<Point> path, Rect bounds, SpectrumColor color, float size, boolean erase)
		{
			this.path = path;
			this.bounds = bounds;
			this.color = color;
			this.brushSize = size;
			this.erase = erase;
		}
		
		public PaintLayer reanimate()
		{
			// No submask is passed, so the layer is rebuilt from the stroke path and registers a
			// new hotspot.
			return new BrushStrokePaintLayer(this, null);
		}
		
		public Rect getBounds()
		{
			return bounds;
		}
		
		@Override
		public boolean isErase()
		{
			return erase;
		}
	}
}
