package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.util.Log;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
* A BlendLayer is a layer that holds information about the
* amount of brightness level to apply to a region of pixels
* on a paintLayer's textured output.
*/
public class BlendLayer
{
	//Each layer needs to be hashed with a key, so the HS3 renderer can retrieve it
	private static BlendLayer[] layerMap;
	/**
	 * Counts inserts, not live layers; it is also the next key handed out, and several keys can
	 * point at one merged layer.
	 */
	private static int layerCount;
	private static final int DEFAULT_SIZE = 32;
	private int autolevel;
	
	/**
	* All current layers; intersecting layers of the same color are merged.
	*/
	private static List<BlendLayer> layers;
	private SpectrumColor mColor;
	private List<Integer> keys;
	
	/**
	* This is the full-size mask which represents this
	* paint-layer's user-input paint. The paint lies
	* within bounds.
	*/
	private Mat mask;
	
	/**
	* These are bounds that indicate exactly where this
	* paint-layer exists.
	*/
	private Rect bounds;
	
	
	/**
	 * bounds must lie inside dims and sourceMask must be the size of bounds. This constructor
	 * stores itself at layerMap[layerCount], so insert must have grown the map first.
	 */
	private BlendLayer(final Size dims, final Mat sourceMask, final Rect bounds, final SpectrumColor color)
	{
		Mat fullMask = Mat.zeros(dims, CvType.CV_8UC1);
		Mat roiMask = new Mat(fullMask, bounds);
		sourceMask.copyTo(roiMask);
		this.mask = fullMask;
		this.mColor = color;
		this.bounds = bounds;
		
		//Instances are stored in an array and retrieved using a key.
		keys = new LinkedList();
		keys.add(layerCount);
		layerMap[layerCount] = this;
		autolevel = -1;
	}
	
	/**
	* Creates a new BlendLayer, which merges a list of existing BlendLayers into one.
	*/
	private BlendLayer(List<BlendLayer> src)
	{
		// Size, type, colour and bounds come from the first layer. bounds is that layer's own Rect
		// object, so widening it below also changes that object.
		this.mask = Mat.zeros(src.get(0).mask.size(), src.get(0).mask.type());
		this.mColor = src.get(0).mColor;
		keys = new LinkedList();
		bounds = src.get(0).bounds;
		autolevel = -1;
		//The mask is built by OR'ing all masks. The bounds is the smallest rectangle
		//that contains all masks.
		for(BlendLayer l : src)
		{
			Core.bitwise_or(mask, l.mask, mask);
			keys.addAll(l.keys);
			// x and y are lowered before width and height so the far edges are measured from the
			// new origin.
			bounds.x = Math.min(bounds.x, l.bounds.x);
			bounds.y = Math.min(bounds.y, l.bounds.y);
			bounds.width = Math.max(bounds.width, l.bounds.width + l.bounds.x - bounds.x);
			bounds.height = Math.max(bounds.height, l.bounds.height + l.bounds.y - bounds.y);
			// After OR'ing, each source mask is released; the merged layer holds the only live
			// mask.
			l.mask.release();
			//Merged layers should not exist anymore.
			layers.remove(l);
		}
		
		//Update the keys to use the merged layer.
		for(int i : keys)
			layerMap[i] = this;
	}
	
	/**
	* Check whether two layers intersect, where the other layer is an incoming mask.
	*/
	public boolean intersection(final Mat otherMask, final Rect bounds)
	{
		Mat thisMaskDilated = new Mat(mask.size(), mask.type());
		// A 2x2 dilation makes masks that only touch, without overlapping, still count as
		// intersecting.
		Imgproc.dilate(mask, thisMaskDilated, Mat.ones(2, 2, CvType.CV_8UC1));
		// bounds must lie inside this mask and otherMask must be bounds-sized. The AND writes into
		// a view of the dilated copy, so this.mask is left unchanged.
		Mat roi = new Mat(thisMaskDilated, bounds);
		Core.bitwise_and(roi, otherMask, roi);
		boolean result = Core.countNonZero(roi) > 0;
		thisMaskDilated.release();
		return result;
	}
	
	/**
	* Calculate the autolevel for this layer.
	* Note: If the autolevel is already set for this layer
	* (other than the default -1), it is not calculated
	* to avoid using CPU resources.
	*/
	public void determineAutolevel(final Mat grayFull)
	{
		// -1 means not computed. Merged layers start at -1, so only they and new layers are
		// recalculated.
		if(autolevel == -1)
		{
			Log.d("AUTOLEVEL", "Calculating autolevel");
			autolevel = areaAutolevel(grayFull, mask);
		}
	}
	
	private int areaAutolevelReferenceImpl(final Mat grayFull, final Mat subSurface)
	{
		return 0;
	}
	
	/**
	* Reference implementation using Java methods instead of
	* OpenCV/JNI. Only every fifth pixel is sampled.
	*/
	private int[] calcHistogramReferenceImpl(final Mat src, final Mat mask)
	{
		int[] hist = new int[256];
		//Get pixels
		final int pixel_count = src.height() * src.width();
		// Assumes single-channel 8-bit Mats, with a mask at least as large as src, since the same
		// index p reads both.
		byte[] pixels = new byte[pixel_count];
		byte[] maskpixels = new byte[mask.height() * mask.width()];
		src.get(0, 0, pixels);
		mask.get(0, 0, maskpixels);
		//Calculate histogram
		for(int p = 0; p < pixel_count; p += 5)
		{
			if(maskpixels[p] != 0)
			{
				// The mask turns the signed Java byte into a bin index from 0 to 255.
				int pbinval = (int)(pixels[p] & 0xFF);
				hist[pbinval]++;
			}
		}
		return hist;
	}
	
	/**
	* Calculate the autolevel of a submask given a source (gray) image and mask.
	*/
	private int areaAutolevel(final Mat src, final Mat mask)
	{
		// Bins at or below 7% of the tallest bin are ignored.
		final float midThresh = 0.07f;
		
		//Calculate entire histogram
		int[] histdata = calcHistogramReferenceImpl(src, mask);
		
		//Obtain peak
		int peak = 0;
		for(int i = 0; i < 256; i++)
		{
			int d = histdata[i];
			if(d > peak)
				peak = d;
		}
		
		//Obtain left and right thresholds
		int threshold_left = 0, threshold_right = 0, def_threshold = 0, max_left = 0, max_right = 0;
		for(int i = 0; i < 256; i++)
		{
			int k = histdata[i];
			// With an empty mask peak is 0 and val is NaN, so no bin is skipped, def_threshold
			// ends at 255 and the result is 381.
			float val = k * 1.0f / peak;
			if(val <= midThresh)
				continue;
			// Bins above 127 count as the bright side. def_threshold ends at the highest bin that
			// passed the cut.
			if(i > 127 && k > max_right)
			{
				threshold_right = i;
				def_threshold = i;
				max_right = k;
			}
			else if(i <= 127 && k > max_left)
			{
				threshold_left = i;
				def_threshold = i;
				max_left = k;
			}
			else
			{
				def_threshold = i;
			}
		}
		
		//Obtain contiguous threshold
		threshold_left = Math.max(threshold_left, threshold_right);
		// Example: bright peak 180 and last significant bin 220 give a difference of 40, a
		// threshold of 200 and a result of 600.
		int difference = def_threshold - threshold_left;
		threshold_left = Math.max(threshold_left, threshold_left + difference / 2);
		// The floor of 10 keeps the result at least 30; the largest result is 765.
		int threshold = Math.max(threshold_left, 10);
		return threshold * 3;
	}
	
	/**
	 * Returns a key for requestAutolevel. The key stays valid after later merges, until refresh.
	 */
	public static int insert(final Size dims, final Mat mask, final Rect bounds, final SpectrumColor color)
	{
		if(layers == null)
			layers = new LinkedList<>();
		if(BlendLayer.layerMap == null)
			BlendLayer.layerMap = new BlendLayer[DEFAULT_SIZE];
		
		//Increase the size of the layer map array if needed
		if(BlendLayer.layerCount == BlendLayer.layerMap.length)
		{
			// The map doubles before the constructor writes layerMap[layerCount], so that index is
			// always in range.
			BlendLayer[] newmap = new BlendLayer[BlendLayer.layerMap.length * 2];
			for(int i = 0; i < BlendLayer.layerMap.length; i++)
				newmap[i] = BlendLayer.layerMap[i];
			BlendLayer.layerMap = newmap;
		}
		
		List<BlendLayer> layersToMerge = new LinkedList<>();
		for(BlendLayer l : layers)
		{
			// Colours are compared by reference, so only layers sharing the same SpectrumColor
			// instance merge.
			if(l.mColor == color && l.intersection(mask, bounds))
			{
				layersToMerge.add(l);
			}
		}
		// The new layer registers its key before any merge; the merge then repoints that key to
		// the merged layer.
		BlendLayer result = new BlendLayer(dims, mask, bounds, color);
		//If result needs to be merged with existing layers
		if(!layersToMerge.isEmpty())
		{
			layersToMerge.add(result);
			result = new BlendLayer(layersToMerge);
		}
		layers.add(result);
		// Returns the key the constructor used, then advances the counter.
		return ++BlendLayer.layerCount - 1;
	}
	
	/**
	* Dispose all existing layers and reset the layer map.
	*/
	public static void refresh()
	{
		// Keys restart at 0 afterwards, so keys issued earlier must not be used.
		if(layers != null)
			for(BlendLayer l : layers)
				l.mask.release();
		layers = null;
		layerMap = null;
		BlendLayer.layerCount = 0;
	}
	
	/**
	* Calculate the autolevel on the Mats for all BlendLayers in the model cache.
	* This is the method the renderer should use to call the autolevel.
	*/
	public static void calcAutolevel(final Mat grayFull)
	{
		if(BlendLayer.layers != null)
		{
			Log.d("AUTOLEVEL", "Calculating autolevel for " + BlendLayer.layers.size() + " layers");
			for(BlendLayer l : BlendLayer.layers)
			{
				l.determineAutolevel(grayFull);
			}
		}
	}
	
	/**
	* Request the precalculated autolevel.
	*/
	public static int requestAutolevel(final int hashcode)
	{
		// hashcode must be a key returned by insert since the last refresh.
		if(BlendLayer.layerMap != null)
			return BlendLayer.layerMap[hashcode].autolevel;
		return -1;
	}
}
