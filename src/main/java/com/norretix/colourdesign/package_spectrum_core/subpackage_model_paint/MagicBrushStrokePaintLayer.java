/*
 * Paint layer for a magic-wand fill started at one screen point, keeping the submask it was
 * created with apart from the working submask that is rendered. A Momento holds origin, bounds,
 * colour, erase flag and drag points, so the layer can be rebuilt through reanimate for undo/redo.
 * Each construction registers the layer as a hotspot at its origin in the shared model. Before
 * rendering, prepare either intersects the original mask with a slice submask and moves the
 * offsets to the intersection's bounds, or restores the original mask and the momento's offsets,
 * then hands over to the superclass.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
* A MagicBrushStrokePaintLayer represents a stroke brushed by the user onto the canvas.
* It is performed once with the magic wand selected. This layer will increase to cover
* an area specified by the point borders on the image.
*/
public class MagicBrushStrokePaintLayer extends StrokePaintLayer
{
	/**
	 * Snapshot returned by getMomento; its bounds supply the offsets whenever prepare runs without
	 * a slice.
	 */
	private Momento momento;
	/**
	* The point of contact on the screen where the fill occurred
	* from.
	*/
	private Point origin;
	
	/**
	* The Mat and Rect reflecting the submask that is used to create
	* this MagicBrushStrokePaintLayer.
	*/
	private Mat originalReferenceMask;
	/**
	 * Passed alongside the original mask when intersecting with a slice; set only when a submask
	 * is given at construction.
	 */
	private Rect originalReferenceBounds;
	
	/**
	 * Both scale factors start at -1 and hold whatever the setters last stored.
	 */
	private float mScaleX = -1.0f;
	private float mScaleY = -1.0f;
	private ArrayList<Point> mDragPoints;
	
	public MagicBrushStrokePaintLayer(final Momento momento, final Mat submask, final Mat interMask)
	{
		// The hotspot is keyed by the momento's origin and colour, so registration happens on
		// every construction, including reanimation.
		SingletonModel.addNewHotspot(momento.origin, this, momento.color);
		this.momento = momento;
		this.color = momento.color;
		this.xOffset = momento.bounds.x;
		this.yOffset = momento.bounds.y;
		this.erase = momento.erase;
		this.origin = momento.origin;
		this.mDragPoints = momento.mPoints;
		
		// Without a submask, originalReferenceMask and originalReferenceBounds stay null, which is
		// what reanimate produces.
		if(submask != null)
		{
			this.referenceSubmask = submask;
			// The same Mat serves as working and original mask until prepare gives
			// referenceSubmask a fresh intersection.
			this.originalReferenceMask = submask;
			this.originalReferenceBounds = momento.bounds;
		}
		
		if(interMask != null)
		{
			this.setIntersectMask(interMask);
		}
	}
	
	/**
	* Create a new paint layer given a reference submask. This constructor does
	* NOT place an intersection mask.
	*/
	public MagicBrushStrokePaintLayer(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase, final Mat submask, ArrayList<Point> dragpoints)
	{
		this(new Momento(origin, bounds, color, erase, dragpoints), submask, null);
	}
	
	/**
	* Create a new paint layer given a reference submask.
	*/
	public MagicBrushStrokePaintLayer(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase, final Mat submask, final Mat interMask, ArrayList<Point> dragpoints)
	{
		this(new Momento(origin, bounds, color, erase, dragpoints), submask, interMask);
	}
	
	/**
	 * Converts the working mask and then the original mask into new ARGB_8888 bitmaps of their own
	 * sizes, in that order.
	 */
	public Bitmap[] getMasks()
	{
		Bitmap mask1 = Bitmap.createBitmap(referenceSubmask.width(), referenceSubmask.height(), Bitmap.Config.ARGB_8888);
		Bitmap mask2 = Bitmap.createBitmap(originalReferenceMask.width(), originalReferenceMask.height(), Bitmap.Config.ARGB_8888);
		
		Utils.matToBitmap(referenceSubmask, mask1);
		Utils.matToBitmap(originalReferenceMask, mask2);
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
		// With a slice, new Mats receive the intersection of the original mask with the slice at
		// the origin, and the offsets follow the intersection's bounds.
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
			// Without a slice the layer returns to its original mask and the momento's bounds
			// corner, undoing any earlier sliced preparation.
			referenceSubmask = originalReferenceMask;
			subMaskForAutolevel = null;
			this.xOffset = momento.bounds.x;
			this.yOffset = momento.bounds.y;
		}
		// The superclass step runs last so it sees the mask and offsets chosen above.
		super.prepare(sliceSubMask, occludedRegion, eraseRegion);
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
		// The int cast truncates toward zero, so (12.9, 4.2) becomes (12, 4).
		return new android.graphics.Point((int) origin.x, (int) origin.y);
	}
	
	@Override
	public CommandMomento getMomento()
	{
		return momento;
	}
	
	/**
	 * Undo/redo snapshot; reanimate builds a new layer from it without a submask or intersection
	 * mask.
	 */
	public static class Momento implements CommandMomento
	{
		protected final Point origin;
		protected final Rect bounds;
		protected final SpectrumColor color;
		protected final boolean erase;
		protected final ArrayList<Point> mPoints;
		
		/**
		 * This form leaves the drag points null.
		 */
		public Momento(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase)
		{
			this.origin = origin;
			this.bounds = bounds;
			this.color = color;
			this.erase = erase;
			this.mPoints = null;
		}
		
		public Momento(final Point origin, final Rect bounds, final SpectrumColor color, final boolean erase, ArrayList<Point> points)
		{
			this.origin = origin;
			this.bounds = bounds;
			this.color = color;
			this.erase = erase;
			this.mPoints = points;
		}
		
		@Override
		public Rect getBounds()
		{
			return bounds;
		}
		
		@Override
		public PaintLayer reanimate()
		{
			return new MagicBrushStrokePaintLayer(this, null, null);
		}
		
		@Override
		public boolean isErase()
		{
			return this.erase;
		}
	}
	
	/**
	 * The bounds returned are the original bounds, null when the layer was built without a
	 * submask.
	 */
	public datacolor getData()
	{
		return new datacolor(origin, originalReferenceBounds, color, erase);
	}
	/**
	 * Non-static inner class, so each instance holds a reference to the layer that created it.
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
}
