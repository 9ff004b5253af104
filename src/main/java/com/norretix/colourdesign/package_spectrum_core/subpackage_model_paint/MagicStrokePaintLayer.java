/*
 * Paint layer for a single magic-wand fill from one contact point, with no drag points recorded.
 * It keeps its creation submask separate from the working submask, which prepare may replace with
 * an intersection against a slice submask. Its Momento records origin, bounds, colour and erase
 * flag, and reanimate rebuilds a layer from it for undo/redo. Each construction registers the
 * layer as a hotspot in the shared model.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class MagicStrokePaintLayer extends StrokePaintLayer
{
	private Momento momento;
	/**
	* The point of contact on the screen where the fill occurred
	* from.
	*/
	private Point origin;
	/**
	 * Scale factors start at -1 until a setter stores a value.
	 */
	private float mScalex = -1.0f;
	private float mScaley = -1.0f;
	/**
	* The Mat and Rect reflecting the submask that is used to create
	* this MagicStrokePaintLayer.
	*/
	private Mat originalReferenceMask;
	private Rect originalReferenceBounds;
	/**
	 * Non-static inner class; each instance keeps a reference to its enclosing layer.
	 */
	public class datacolor
	{
		public Point mOrigin;
		public Rect mBounds;
		public SpectrumColor mcolor;
		public boolean mErase;
		public datacolor(Point p, Rect b, SpectrumColor sc, boolean e)
		{
			this.mOrigin = p;
			this.mBounds = b;
			this.mcolor = sc;
			this.mErase = e;
		}
	
	}
	public MagicStrokePaintLayer(final Momento momento, final Mat submask, final Mat interMask)
	{
		// Registered at the momento's origin and colour on every construction, reanimation
		// included.
		SingletonModel.addNewHotspot(momento.origin, this, momento.color);
		this.momento = momento;
		this.color = momento.color;
		this.xOffset = momento.bounds.x;
		this.yOffset = momento.bounds.y;
		this.erase = momento.erase;
		this.origin = momento.origin;
		// When no submask is given, the original mask and original bounds remain null.
		if(submask != null)
		{
			this.referenceSubmask = submask;
			// Working and original mask share one Mat until a sliced prepare replaces the working
			// one.
			this.originalReferenceMask = submask;
			this.originalReferenceBounds = momento.bounds;
		}
		
		if(interMask != null)
			this.setIntersectMask(interMask);
	}
	
	/**
	* Create a new paint layer given a reference submask. This constructor does
	* NOT place an intersection mask.
	*/
	public MagicStrokePaintLayer(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase, final Mat submask)
	{
		// Passes a null intersection mask, so setIntersectMask is not called.
		this(new Momento(origin, bounds, color, erase), submask, null);
	}
	
	/**
	* Create a new paint layer given a reference submask.
	*/
	public MagicStrokePaintLayer(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase, final Mat submask, final Mat interMask)
	{
		this(new Momento(origin, bounds, color, erase), submask, interMask);
	}
	
	public datacolor getData()
	{
		// Bounds are the original bounds, not those of any later intersection.
		return new datacolor(this.origin, this.originalReferenceBounds, this.color, this.erase);
	}
	
	/**
	 * Returns new ARGB_8888 bitmaps, working mask first and original mask second, each sized to
	 * its own Mat.
	 */
	public Bitmap[] getMasks()
	{
		
		Bitmap mask1 = Bitmap.createBitmap(this.referenceSubmask.width(), this.referenceSubmask.height(), Bitmap.Config.ARGB_8888);
		Bitmap mask2 = Bitmap.createBitmap(this.originalReferenceMask.width(), this.originalReferenceMask.height(), Bitmap.Config.ARGB_8888);
		
		Utils.matToBitmap(this.referenceSubmask, mask1);
		Utils.matToBitmap(this.originalReferenceMask, mask2);
		return new Bitmap[]{mask1, mask2};
		
	}
	
	public void updateMasks()
	{
		Rect tpbounds = new Rect();
		Mat submask = new Mat();
		SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(origin, submask, tpbounds);
	}
	
	@Override
	public void prepare(final Submask sliceSubMask, final Mat occludedRegion, final Mat eraseRegion)
	{
		// With a slice, fresh Mats receive the intersection at the origin and the offsets move to
		// its bounds.
		if(sliceSubMask != null)
		{
			referenceSubmask = new Mat();
			intersectMask = new Mat();
			subMaskForAutolevel = null;
			
			//After the selection is sliced, the original reference mask is combined with the
			//slice submask.
			Rect tempBounds = new Rect();
			sliceSubMask.getIntersectionSubmaskAtPoint(origin, originalReferenceMask, originalReferenceBounds, referenceSubmask, tempBounds, intersectMask);
			
			this.xOffset = tempBounds.x;
			this.yOffset = tempBounds.y;
		}
		else
		{
			// Without a slice, the original mask and the momento's bounds corner are restored.
			referenceSubmask = originalReferenceMask;
			subMaskForAutolevel = null;
			this.xOffset = momento.bounds.x;
			this.yOffset = momento.bounds.y;
		}
		// Runs after the mask and offsets are settled so the superclass works on them.
		super.prepare(sliceSubMask, occludedRegion, eraseRegion);
	}
	
	public void setScaleX(float scalex)
	{
		this.mScalex = scalex;
	}
	
	public void setScaleY(float scaley)
	{
		this.mScaley = scaley;
	}
	
	public float getScaleX()
	{
		return this.mScalex;
	}
	
	public float getScaleY()
	{
		return this.mScaley;
	}
	
	public android.graphics.Point getOrigin()
	{
		// Truncates toward zero; (7.8, 3.1) gives (7, 3).
		return new android.graphics.Point((int) this.origin.x, (int) this.origin.y);
	}
	
	@Override
	public CommandMomento getMomento()
	{
		return this.momento;
	}
	
	
	public static class Momento implements CommandMomento
	{
		protected final Point origin;
		/**
		 * Public, unlike the other fields, so callers can read it directly as well as through
		 * getBounds.
		 */
		public final Rect bounds;
		protected final SpectrumColor color;
		protected final boolean erase;
		
		public Momento(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase)
		{
			this.origin = origin;
			this.bounds = bounds;
			this.color = color;
			this.erase = erase;
		}
		public PaintLayer reanimate()
		{
			// The rebuilt layer gets no submask or intersection mask, only what this snapshot
			// holds.
			return new MagicStrokePaintLayer(this, null, null);
		}
		
		public Rect getBounds()
		{
			return this.bounds;
		}
		
		public boolean isErase()
		{
			return this.erase;
		}
	}
}
