/*
 * Loads a layered picture (a leading JPEG, then tagged chunks holding the original pixels, a
 * per-pixel area mask, the area count and per-area layout records) into an HS3, then recolours it
 * area by area into a display bitmap. HS3_load must run first: it fills orig, disp, mask and
 * areas, computes bounding boxes and builds each area's projective texture transform with the
 * pmap_* helpers. HS3_render walks the mask over a rectangle and picks a mode per area from a
 * RenderCmd table indexed by area id. It either copies the original, leaves disp alone, paints a
 * solid colour, or samples a mip-mapped texture through the composed transform. Colours are
 * converted with HSB, and retreive_output_hsv keeps the target's hue and saturation while mapping
 * the original brightness into a band around the target's brightness. Textures come from raw
 * resources through a static most-recently-used cache that needs setTextureCacheSize and mContext
 * set beforehand.
 */
package com.norretix.colourdesign.hs3_renderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.norretix.colourdesign.custom_classes.AndroidFXAA;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class HS3Render {
	/**
	 * Static switch shared by all callers: when true, the three-argument HS3_render runs
	 * HS3_AntiAliasing on the bitmap, but only after a render that was not interrupted.
	 */
	public static boolean doAntiAliasing = true;
	/**
	 * Result codes of the pmap_* functions; pmap_quad_quad ORs two codes, so AFFINE (0) |
	 * PROJECTIVE (1) gives PROJECTIVE, while BAD is returned before any OR.
	 */
	static final int PMAP_BAD = -1;
	static final int PMAP_AFFINE = 0;
	static final int PMAP_PROJECTIVE = 1;
	/**
	 * Read only by getTextureFromCache, which resolves raw resources through it, so it must be set
	 * before the first cache miss.
	 */
	public static Context mContext = null;
	/**
	 * Maximum entry count of the texture cache; the key and data vectors are parallel, stay in the
	 * same order, and keep the most recently used texture at index 0.
	 */
	private static int texturecache_size;
	private static Vector<HS3_texture> texturecache_data;
	private static Vector<Integer> texturecache_keys;

	/**
	 * Decoded picture: orig and disp are row-major ARGB arrays of width*height, and mask has one
	 * byte per pixel with each row padded to a multiple of 4 bytes. A mask byte holds area id + 1,
	 * so byte 0 becomes id 255 after the "- 1 & 0xFF" used elsewhere and means no area.
	 */
	public static final class HS3 {
		public int orig[];
		public int disp[];
		public byte mask[];
		public int width;
		public int height;
		public Area areas[];
		private float [] max_area_diffs;
		public Mat mat;
		public Mat color_mat;
		public Mat out_mat;

		private int [] hsp_perceived_brightness_levels = new int[255];
		/**
		 * Uses the padded row stride: for width 5 the stride is 8, so (2,3) reads mask[26].
		 * Returns -1 when the index is out of range and stored byte minus one otherwise, so byte 0
		 * also yields -1; the byte is taken signed, without & 0xFF.
		 */
		public int getMaskPixelValue(final int x, final int y) {
			int p = ((y * ((width + 3) & ~3)) + x);
			if(p < 0 || mask.length <= p)
				return -1;
			return ((int) mask[p]) -1;
		}

		/**
		 * Coordinates outside the image give null; inside, an id of -1 from the mask also ends as
		 * null in getAreaById.
		 */
		public Area getAreaFromMaskPixel(final int x, final int y, final boolean convert_child_to_parent) {
			if(x < 0 || x >= width
			|| y < 0 || y >= height)
				return null;
			return getAreaById(getMaskPixelValue(x,y), convert_child_to_parent);
		}

		/**
		 * The loop only stops early when 0 <= id < areas.length, so negative or too-large ids
		 * leave cnt at areas.length and return null. With convert_child_to_parent a single step to
		 * the parent is taken; a parent's own parent is not followed.
		 */
		public Area getAreaById(final int id, final boolean convert_child_to_parent) {
			int cnt = 0;
			while(cnt < areas.length) {
				if(id == cnt)
					break;
				cnt++;
			}

			if(cnt >= areas.length)
				return null;

			Area area = areas[cnt];
			if(convert_child_to_parent && area.parent != -1)
				area = areas[area.parent];

			return area;
		}

		/**
		 * parent is -1 for a top-level area and otherwise an index into areas (it stays 0 until a
		 * 'layp' record sets it). corners are four image-space points, texture_transform is the
		 * 3x3 row-vector matrix from pmap_poly that maps (x, y, 1) to homogeneous texture
		 * coordinates, and bounds has exclusive right/bottom once CalcBoundingRects has grown it.
		 */
		public static final class Area {
			public String name;
			public int flags;
			public int parent;
			public int level;
			public float[][] corners;
			public float[][] texture_transform;
			public Rect bounds;
			public float texture_offset_u;
			public float texture_offset_v;
			public int hotx;
			public int hoty;

			/**
			 * Defaults of 1 only survive when no 'layp' chunk is read; rotation is in degrees and
			 * is converted with pi/180 in HS3_render.
			 */
			public float scalex = 1f, scaley = 1f, rotation;
		}
	}

	/**
	 * Mip chain where level i has w[i] x h[i] ARGB pixels in data[i] and level 0 is the one loaded
	 * or decoded first. w0_on_h0 rescales v in HS3_render so that one texture unit spans w0 texels
	 * on both axes.
	 */
	public static final class HS3_texture {
		public int w[];
		public int h[];
		public float w0_on_h0;
		public int data[][];
		public int mimapnum;
	}

	/**
	 * One command per area, looked up as colortable[area id]. For TEXTURE, rotation is added to
	 * the area's rotation, a non-zero scale divides the area's scale, and the offsets are applied
	 * last. For PAINT only the hue and saturation of paint survive; output alpha is always 255.
	 */
	public static final class RenderCmd {
		public static final int INVISIBLE = 0;
		public static final int DONTRENDER = 1;
		public static final int PAINT = 2;
		public static final int TEXTURE = 3;

		public int mode; /* One of INVISIBLE, DONTRENDER, PAINT or TEXTURE */
		public int paint; /* 0xAARRGGBB value to paint with */
		public HS3_texture texture; /* Mip-mapped texture used in TEXTURE mode */
		public float texture_offset_u;
		public float texture_offset_v;
		public float rotation;
		public float scale;
		public float[] hsv = new float[3];
		public render_config algx = render_config.ALT2e;
	}

	// Display algorithms for changing colours
	public enum render_config {
		/**
		 * retreive_output_hsv tells these apart only by identity: ALT2 selects one set of
		 * brightness bands and any other value selects the second set.
		 */
		ALT2(1.0f,
				new int[]{0,-100},
				new int[]{100,0},
				new int[]{60,30},
				new int[]{12,100},
				"101"),

		ALT2e(0.95f,
				new int[]{0,-100},
				new int[]{100,0},
				new int[]{40,50},
				new int[]{12,100},
				"100");

		public float percent;
		public int[] min_diffs;
		public int[] max_diffs;
		public int[] new_min_diffs;
		public int[] new_max_diffs;
		public String string_value;
		render_config(float percent, int[] min_diffs, int[] max_diffs, int[] new_min_diffs, int[] new_max_diffs, String string_value) {
			this.percent = percent;
			this.min_diffs = min_diffs;
			this.max_diffs = max_diffs;
			this.new_min_diffs = new_min_diffs;
			this.new_max_diffs = new_max_diffs;
			this.string_value = string_value;
		}

	}

	/**
	 * Mutable holder reused per pixel by HS3_render to avoid allocation: hsb holds hue, saturation
	 * and brightness, each as a fraction (hue is a fraction of a full turn), and col_arr holds r,
	 * g, b scaled to 0..1.
	 */
	public static class HSB {
		public float[] hsb = new float[3];
		public float [] col_arr = new float [3];
		int [] max_min;
		float delta_sub;

		public HSB() {

		}

		/**
		 * Expects r, g, b already in 0..1. For a red maximum the hue is not wrapped, so it lies
		 * between -1/6 and 1/6; to_colour copes, because hue -1/12 gives sector -1, which takes
		 * its last branch with the same fraction as hue 11/12.
		 */
		public HSB(float r, float g, float b) {
			col_arr[0] = r;
			col_arr[1] = g;
			col_arr[2] = b;

			max_min = max(col_arr);
			if (max_min[0] == max_min[1]) { //all r,g,b the same - no hue, no saturation, just return color brightness
				hsb[0] = 0;
				hsb[1] = 0;
				hsb[2] = col_arr[0];
			} else {

				if (max_min[0] == 0) {
					hsb[0] = (((col_arr[1] - col_arr[2]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) * 60) * pre_div_1;
				} else if (max_min[0] == 1) {
					hsb[0] = (((col_arr[2] - col_arr[0]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 2) * 60 * pre_div_1;
				} else {
					hsb[0] = (((col_arr[0] - col_arr[1]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 4) * 60 * pre_div_1;
				}

				hsb[2] = col_arr[max_min[0]];
				hsb[1] = (col_arr[max_min[0]] - col_arr[max_min[1]]) / col_arr[max_min[0]];
			}
		}

		/**
		 * Alpha is dropped and each channel is scaled by 1/255 before the same conversion as the
		 * float constructor.
		 */
		public HSB(int col) {
			int r = (col >> 16) & 0xFF;
			int g = (col >> 8) & 0xFF;
			int b = col & 0xFF;

			col_arr[0] = r*pre_div_0;
			col_arr[1] = g*pre_div_0;
			col_arr[2] = b*pre_div_0;

			max_min = max(col_arr);
			if (max_min[0] == max_min[1]) { //all r,g,b the same - no hue, no saturation, just return color brightness
				hsb[0] = 0;
				hsb[1] = 0;
				hsb[2] = col_arr[0];
			} else {

				if (max_min[0] == 0) {
					hsb[0] = (((col_arr[1] - col_arr[2]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) * 60) * pre_div_1;
				} else if (max_min[0] == 1) {
					hsb[0] = (((col_arr[2] - col_arr[0]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 2) * 60 * pre_div_1;
				} else {
					hsb[0] = (((col_arr[0] - col_arr[1]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 4) * 60 * pre_div_1;
				}

				hsb[2] = col_arr[max_min[0]];
				hsb[1] = (col_arr[max_min[0]] - col_arr[max_min[1]]) / col_arr[max_min[0]];
			}
		}

		/**
		 * Unlike addCol, it wraps a negative hue by adding 360 before scaling, gives black a
		 * saturation of 0, and allocates a new hsb array. The branches test channel values rather
		 * than indices, so on a tie for maximum red wins over green over blue. When all channels
		 * are equal delta_sub is infinite but is not used.
		 */
		public void addCol2(final int col) {
			int r = (col >> 16) & 0xFF;
			int g = (col >> 8) & 0xFF;
			int b = col & 0xFF;

			col_arr[0] = r*pre_div_0;
			col_arr[1] = g*pre_div_0;
			col_arr[2] = b*pre_div_0;

			max_min = max(col_arr);
			delta_sub = 1.0f/ (col_arr[max_min[0]] - col_arr[max_min[1]]);
			hsb = new float[3];
			hsb[0] = 0.0f;

			hsb[2] = col_arr[max_min[0]];
			hsb[1] = col_arr[max_min[0]] != 0 ? (col_arr[max_min[0]] - col_arr[max_min[1]]) / col_arr[max_min[0]] : 0f;

			if (max_min[0] != max_min[1]) {

				if (col_arr[0] == col_arr[max_min[0]]) {
					hsb[0] = (col_arr[1] - col_arr[2]) * delta_sub;
				} else if (col_arr[1] == col_arr[max_min[0]]) {
					hsb[0] = (((col_arr[2] - col_arr[0]) * delta_sub) + 2);
				} else {
					hsb[0] = (((col_arr[0] - col_arr[1]) * delta_sub) + 4);
				}

				hsb[0] *= 60;

				if(hsb[0] < 0)
					hsb[0] += 360;

				hsb[0] *= pre_div_1;

			}

		}
		/**
		 * Same result as the int constructor but reuses col_arr and hsb; multiplying by pre_div_2
		 * (1/6) equals the *60/360 of the other versions. Black and greys take the first branch,
		 * so the divisions below only run with max > min >= 0, which keeps max non-zero.
		 */
		public void addCol(final int col) {
			int r = (col >> 16) & 0xFF;
			int g = (col >> 8) & 0xFF;
			int b = col & 0xFF;

			col_arr[0] = r*pre_div_0;
			col_arr[1] = g*pre_div_0;
			col_arr[2] = b*pre_div_0;
			max_min = max(col_arr);
			if (max_min[0] == max_min[1]) { //all r,g,b the same - no hue, no saturation, just return color brightness
				hsb[0] = 0;
				hsb[1] = 0;
				hsb[2] = col_arr[0];
			} else {

				if (max_min[0] == 0) {
					hsb[0] = (((col_arr[1] - col_arr[2]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) * pre_div_2);
				} else if (max_min[0] == 1) {
					hsb[0] = (((col_arr[2] - col_arr[0]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 2) * pre_div_2;
				} else {
					hsb[0] = (((col_arr[0] - col_arr[1]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 4) * pre_div_2;
				}

				hsb[2] = col_arr[max_min[0]];
				hsb[1] = (col_arr[max_min[0]] - col_arr[max_min[1]]) / col_arr[max_min[0]];
			}

		}

		/**
		 * Same conversion as addCol, written with the *60*pre_div_1 form, and also writing into
		 * the existing hsb array.
		 */
		public void addColBK(int col) {
			int r = (col >> 16) & 0xFF;
			int g = (col >> 8) & 0xFF;
			int b = col & 0xFF;

			col_arr[0] = r*pre_div_0;
			col_arr[1] = g*pre_div_0;
			col_arr[2] = b*pre_div_0;

			max_min = max(col_arr);
			if (max_min[0] == max_min[1]) { //all r,g,b the same - no hue, no saturation, just return color brightness
				hsb[0] = 0;
				hsb[1] = 0;
				hsb[2] = col_arr[0];
			} else {

				if (max_min[0] == 0) {
					hsb[0] = (((col_arr[1] - col_arr[2]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) * 60) * pre_div_1;
				} else if (max_min[0] == 1) {
					hsb[0] = (((col_arr[2] - col_arr[0]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 2) * 60 * pre_div_1;
				} else {
					hsb[0] = (((col_arr[0] - col_arr[1]) / (col_arr[max_min[0]] - col_arr[max_min[1]])) + 4) * 60 * pre_div_1;
				}

				hsb[2] = col_arr[max_min[0]];
				hsb[1] = (col_arr[max_min[0]] - col_arr[max_min[1]]) / col_arr[max_min[0]];
			}

		}

		/**
		 * Standard HSV to RGB with hue as a fraction: v = hue*6 picks sector a and f is its
		 * fractional part. Example (0.5, 1, 1): v = 3, a = 3, f = 0, p = 0, q = 1, giving r = 0, g
		 * = 1, b = 1, so 0xFF00FFFF.
		 */
		public int to_colour() {
			int a;
			float r, g, b, v, f, p, q, t;
			if (hsb[1] == 0) {
				r = hsb[2];
				g = hsb[2];
				b = hsb[2];
			}
			else {
				v = hsb[0] * 6f;

				// Hue exactly 1.0 would give sector 6 and fall into the last branch; mapping it to
				// 0 renders it as sector 0 instead.
				if (v == 6) v = 0; // if h == 360 set to 0
				a = (int) Math.floor(v);
				f = v - a;
				p = hsb[2] * (1 - hsb[1]);
				q = hsb[2] * (1 - (hsb[1] * f));
				t = hsb[2] * (1 - (hsb[1] * (1 - f)));
				if (a == 0) {
					r = hsb[2];
					g = t;
					b = p;
				}
				else if (a == 1){
					r = q;
					g = hsb[2];
					b = p;
				}
				else if (a == 2){
					r = p;
					g = hsb[2];
					b = t;
				}

				else if (a == 3){
					r = p;
					g = q;
					b = hsb[2];
				}
				else if (a == 4){
					r = t;
					g = p;
					b = hsb[2];
				}
				else{
					r = hsb[2];
					g = p;
					b = q;
				}
			}
			// Channels are truncated, not rounded (0.999 gives 254), and alpha is forced to 255.
			return ((int) (255 * b) & 0xFF) | (255 << 24) | (((int) (255 * r) & 0xFF) << 16) | (((int) (255 * g) & 0xFF) << 8);

		}

		/**
		 * Returns the indices {max, min} of the three values; comparisons are strict, so ties keep
		 * the lower index, and max equals min only when all three are equal. Example (0.2, 0.5,
		 * 0.5) gives {1, 0}.
		 */
		private int [] max(float [] vals) {
			int [] max_min_arr = new int[2];
			for (int i = 1; i < 3; i++) {
				if (vals[i] > vals[max_min_arr[0]]) { //max
					max_min_arr[0] = i;
				}

				if (vals[i] < vals[max_min_arr[1]]) { //min
					max_min_arr[1] = i;
				}
			}

			return max_min_arr;
		}


	}


	/**
	 * Perceived brightness sqrt(0.299 r^2 + 0.587 g^2 + 0.114 b^2); the weights sum to 1, so
	 * inputs in 0..1 give p in 0..1, with white giving 1.
	 */
	public static class HSP {
		public float p;
		private final float static_r = 0.299f;
		private final float static_g = 0.587f;
		private final float static_b = 0.114f;


		public HSP(float r, float g, float b) {
			p = (float) Math.sqrt(r * r * static_r + g * g * static_g + b * b * static_b);
		}
	}

	/**
	 * Plain pair, used as the return type of retreive_level_diffs.
	 */
	public static class Couple<A,B> {
		public A object_one;
		public B object_two;

		public Couple(A object_one, B object_two) {
			this.object_one = object_one;
			this.object_two = object_two;
		}
	}

	/**
	 * Walks JPEG markers from the current position and returns the byte count through the
	 * end-of-image marker, or 0 if the data does not start with FFD8, a non-marker word appears,
	 * or the buffer runs out. The position is restored by mark/reset, but the byte order is left
	 * big-endian.
	 */
	public static final int jpeg_getLength(final ByteBuffer b) {
		int ptr, mark;
		int marker;
		int size = 0;

		b.mark();

		try {
			b.order(ByteOrder.BIG_ENDIAN);

			if ((b.getShort() & 0xFFFF) == 0xFFD8)
				while (true) {
					marker = b.getShort() & 0xFFFF;
					if (marker < 0xFF00)
						break;

					if (marker == 0xFFD9) {
						mark = b.position();
						b.reset();
						size = mark - b.position();
						break;
					}

					// A segment length counts its own two bytes, hence the -2 when skipping.
					ptr = b.getShort() & 0xFFFF;
					b.position(b.position() + ptr - 2);

					// After the start-of-scan header, scans entropy-coded bytes until FF is
					// followed by a non-zero byte (FF 00 is a stuffed data byte), then steps back
					// two so the next loop pass reads that marker.
					if (marker == 0xFFDA) {
						while (((b.get() & 255) != 255) || (b.get() == 0)) {
						}

						b.position(b.position() - 2);

					}
				}

		} catch (IllegalArgumentException | BufferUnderflowException e) {
		}
		// The size is measured from the mark; HS3_load uses it as an absolute position, so the
		// buffer is expected to start at position 0.
		b.reset();
		return size;
	}



	/**
	 * One pass over the mask grows each area's rectangle from large/zero start values. Mask bytes
	 * of 0 (id 255) and ids at or past areas.length are ignored.
	 */
	public static void CalcBoundingRects(HS3 hs3) {
		if (hs3 == null) return;
		int iWidth = hs3.width;
		int iHeight = hs3.height;
		int bytesPerMaskRow = ((iWidth + 3) & ~3);
		byte[] map = hs3.mask;
		HS3.Area[] areas = hs3.areas;
		int numareas = areas.length;

		// initialise all rectangles
		for (int i = 0; i < numareas; i++) {
			HS3.Area a = areas[i];
			a.bounds = new Rect();
			a.bounds.left = 0x7FFFFFF;
			a.bounds.top = 0x7FFFFFF;
			a.bounds.right = 0x0000000;
			a.bounds.bottom = 0x0000000;
		}

		for (int y = 0; y < iHeight; y++) {
			int mask_p = (y * bytesPerMaskRow);
			for (int x = 0; x < iWidth; x++) {
				// Subtracting one and masking maps byte n to id n-1 and byte 0 to 255.
				int id = ((map[mask_p++]) - 1) & 0xFF;
				if (id < numareas) {
					HS3.Area a = areas[id];
					if (a.bounds.left > x) a.bounds.left = x;
					if (a.bounds.right < x) a.bounds.right = x;
					if (a.bounds.top > y) a.bounds.top = y;
					if (a.bounds.bottom < y) a.bounds.bottom = y;
				}
			}
		}

		// non-empty bounding boxes are incremented
		// to be the coordinates just beyond the right/bottom edge
		for (int i = 0; i < numareas; i++) {
			// An area with no pixels keeps left > right and is skipped. The test is strict, so an
			// area exactly one pixel wide (left == right) is not widened either: x 3..3 keeps
			// right 3.
			HS3.Area a = areas[i];
			if (a.bounds.left < a.bounds.right) {
				a.bounds.right++;
				a.bounds.bottom++;
			}
		}
	}


	/**
	 * Reads chunks of 4-byte id, 4-byte length and a flag byte. Flag 0 means raw data read in
	 * place from hs3_mem, flag 1 means a 4-byte size followed by zlib data inflated into a new
	 * buffer, and other flags leave chunkdatabuf null. The chunk order matters: 'orig' must
	 * precede 'mask' (its size comes from width/height), and 'imgp' must precede 'layp' (it
	 * allocates areas).
	 */
	public static final void HS3_load(ByteBuffer hs3_mem, HS3 h) {
		int datalen, chunkend;
		int chunk_id;
		int decomplen;
		ByteBuffer chunkdatabuf;
		boolean decompressed;

		// Skips the leading JPEG; chunk fields are then read little-endian.
		hs3_mem.position(jpeg_getLength(hs3_mem));
		hs3_mem.order(ByteOrder.LITTLE_ENDIAN);
		try {
			while (hs3_mem.remaining() >= 8) {
				chunk_id = hs3_mem.getInt();
				datalen = hs3_mem.getInt();
				// A chunk longer than the remaining bytes ends parsing rather than being read
				// partly.
				if (hs3_mem.remaining() < datalen)
					break;
				chunkend = hs3_mem.position() + datalen;
				decomplen = datalen;
				decompressed = false;
				chunkdatabuf = hs3_mem;
				switch (hs3_mem.get()) {
					case 0:
						// The flag byte is part of datalen, so a raw payload is one byte shorter.
						decomplen--;
						break;

					case 1:
						decomplen = hs3_mem.getInt();
						decompressed = true;

						Inflater d = new Inflater();
						// The deflate input excludes the flag byte and size int (datalen - 5).
						// position() is used as an index into array() directly, which matches
						// buffers created by ByteBuffer.allocate as in the stream overload.
						d.setInput(hs3_mem.array(), hs3_mem.position(), datalen - 5);
						chunkdatabuf = ByteBuffer.allocate(decomplen);
						chunkdatabuf.order(ByteOrder.LITTLE_ENDIAN);
						d.inflate(chunkdatabuf.array());

						break;

					default:
						decomplen = 0;
						chunkdatabuf = null;
						break;
				}

				switch (chunk_id) {
					// The id is read little-endian, so the bytes 'o','r','i','g' in file order
					// form this value; the other cases follow the same rule.
					case 'g' << 24 | 'i' << 16 | 'r' << 8 | 'o': // 'orig'
						Bitmap decoder;
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
						opt.inScaled = false;
						opt.inSampleSize = 1; // no image downsampling

						// A raw chunk's image bytes sit in hs3_mem's array at the current
						// position, while an inflated chunk starts at index 0 of its own array.
						decoder = BitmapFactory.decodeByteArray(chunkdatabuf.array(), (decompressed) ? 0 : hs3_mem.position(), decomplen, opt);
						h.width = decoder.getWidth();
						h.height = decoder.getHeight();

						h.orig = new int[h.width * h.height];
						h.disp = new int[h.width * h.height];
						decoder.getPixels(h.orig, 0, h.width, 0, 0, h.width, h.height);
						// disp becomes an independent copy, so HS3_render can later restore
						// unpainted pixels from orig.
						h.disp = h.orig.clone();

						decoder.recycle();
						break;

					case 'k' << 24 | 's' << 16 | 'a' << 8 | 'm': // 'mask'
						// The mask size is derived from the already loaded width and height with
						// the padded stride, not from the chunk length.
						decomplen = ((h.width * 1 + 3) & ~3) * h.height;
						h.mask = new byte[decomplen];
						chunkdatabuf.get(h.mask, 0, decomplen);

						break;

					case 'p' << 24 | 'g' << 16 | 'm' << 8 | 'i': // 'imgp'
						// The payload must be larger than the count int; each area starts with
						// level 128, an empty name and zeroed corners and transform.
						if (decomplen > 4) {
							int cnt = chunkdatabuf.getInt();
							h.areas = new HS3.Area[cnt];
							for (int i = 0; i < h.areas.length; i++) {
								h.areas[i] = new HS3.Area();
								h.areas[i].name = "";
								h.areas[i].level = 128;
								h.areas[i].corners = new float[4][2];
								h.areas[i].texture_transform = new float[3][3];
							}
						}

						break;

					case 'p' << 24 | 'y' << 16 | 'a' << 8 | 'l': // 'layp'
						// Every layout record has the same size, payload length / area count. A
						// record holds a 512-byte UTF-16LE name, then parent, flags, 4 skipped
						// bytes and level; corners start 3088 bytes in, followed by the UV offset,
						// 8 skipped bytes, scale, rotation and an optional hotspot.
						int areastructsize = decomplen / h.areas.length;
						int pos = chunkdatabuf.position();
						for (int i = 0; i < h.areas.length; i++) {
							HS3.Area a = h.areas[i];
							int areastartpos = areastructsize * i + pos;
							int nextareapos = areastartpos + areastructsize;

							// Fixed-length 256-character name
							a.name = new String(chunkdatabuf.array(), areastartpos, 2 * 256, "UTF-16LE");

							// The name is read by absolute array index, so pos must be a position
							// in the same backing array; trim also strips the NUL padding of the
							// fixed 256-character field, since it removes every char up to U+0020.
							a.name = a.name.trim();
							chunkdatabuf.position(areastartpos + 2 * 256);

							a.parent = chunkdatabuf.getInt();
							a.flags = chunkdatabuf.getInt();
							chunkdatabuf.position(chunkdatabuf.position() + 4); // skip 4 bytes
							a.level = chunkdatabuf.getInt();

							// Skip to corner information
							chunkdatabuf.position(areastartpos + 3072 + 16);

							// Corners
							float[][] f = a.corners;
							// Four x,y float pairs in image pixels, read in the order that the
							// unit-square mapping below expects.
							for (int ii = 0; ii < 4; ii++) {
								float[] v = f[ii];
								v[0] = chunkdatabuf.getFloat();
								v[1] = chunkdatabuf.getFloat();
							}

							// Texturemap UV-offset
							a.texture_offset_u = chunkdatabuf.getFloat();
							a.texture_offset_v = chunkdatabuf.getFloat();

							// Skip to scale/rotation
							chunkdatabuf.position(chunkdatabuf.position() + 2 * 4);

							a.scalex = chunkdatabuf.getFloat();
							a.scaley = chunkdatabuf.getFloat();
							a.rotation = chunkdatabuf.getFloat();

							// Hotspot
							if (chunkdatabuf.position() + 8 <= nextareapos) {
								a.hotx = chunkdatabuf.getInt();
								a.hoty = chunkdatabuf.getInt();
							} else {
								a.hotx = -1;
								a.hoty = -1;
							}

							// Texture transform from the corner quad
							poly_vert[] vert = new poly_vert[4];
							// Corners 0..3 map to texture (0,0), (1,0), (1,1), (0,1). These u,v
							// values take pmap_poly's first branch, a rectangle (0,0)-(1,1), so
							// the result maps image points into the unit texture square.
							for (int ii = 0; ii < 4; ii++) {
								vert[ii] = new poly_vert();
							}

							vert[0].u = 0;
							vert[0].v = 0;
							vert[1].u = 1;
							vert[1].v = 0;
							vert[2].u = 1;
							vert[2].v = 1;
							vert[3].u = 0;
							vert[3].v = 1;
							for (int ii = 0; ii < 4; ii++) {
								vert[ii].sx = f[ii][0];
								vert[ii].sy = f[ii][1];
							}
							pmap_poly(vert, a.texture_transform);

						}

						break;

				}

				// Jumps to the chunk end however much was read, so unknown ids and unread bytes
				// are skipped.
				hs3_mem.position(chunkend);
			}

		} catch (DataFormatException | UnsupportedEncodingException e) {
		}

		// Any exception here, for example areas being null when no 'imgp' chunk was seen, is
		// swallowed and leaves the HS3 partly filled.
		try {

			CalcBoundingRects(h);

			for (int i = 0; i < h.areas.length; i++) {
				HS3.Area a = h.areas[i];

				if (a.parent != -1)
					continue; // child area

				// A top-level area whose four corners are all (0,0) gets corners taken from the
				// union of its own and its children's bounding boxes.
				boolean flattentoparent = true;
				for (int ii = 0; ii < a.corners.length; ii++) {
					if (a.corners[ii][0] != 0 || a.corners[ii][1] != 0)
						flattentoparent = false;
				}

				int x1 = a.bounds.left;
				int y1 = a.bounds.top;
				int x2 = a.bounds.right;
				int y2 = a.bounds.bottom;

				// Children are found by scanning for parent == i. A child with no pixels keeps its
				// large-left, zero-right box, which never widens the union.
				for (HS3.Area sibling : h.areas)
					if (sibling.parent == i) {
						if (sibling.bounds.left < x1) x1 = sibling.bounds.left;
						if (sibling.bounds.right > x2) x2 = sibling.bounds.right;
						if (sibling.bounds.top < y1) y1 = sibling.bounds.top;
						if (sibling.bounds.bottom > y2) y2 = sibling.bounds.bottom;
					}

				if (flattentoparent) {
					// The union box's corners are listed top-left, top-right, bottom-left,
					// bottom-right, and after pmap_poly three entries of the matrix are negated.
					a.corners = new float[4][];
					a.corners[0] = new float[]{x1, y1};
					a.corners[1] = new float[]{x2, y1};
					a.corners[2] = new float[]{x1, y2};
					a.corners[3] = new float[]{x2, y2};

					poly_vert[] p = new poly_vert[4];
					for (int ii = 0; ii < 4; ii++) {
						p[ii] = new poly_vert();
					}

					p[0].u = 0;
					p[0].v = 0;
					p[1].u = 1;
					p[1].v = 0;
					p[2].u = 1;
					p[2].v = 1;
					p[3].u = 0;
					p[3].v = 1;
					for (int ii = 0; ii < 4; ii++) {
						p[ii].sx = a.corners[ii][0];
						p[ii].sy = a.corners[ii][1];
					}
					pmap_poly(p, a.texture_transform);
					a.texture_transform[0][0] *= -1;
					a.texture_transform[2][0] *= -1;
					a.texture_transform[2][2] *= -1;
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Assumes available() reports the whole remaining length and one read() fills the buffer; the
	 * heap buffer starts at position 0, which the ByteBuffer overload relies on. IOExceptions are
	 * swallowed.
	 */
	public static final void HS3_load(final InputStream stream, final HS3 hs3) {
		try {
			ByteBuffer buf = ByteBuffer.allocate(stream.available());
			stream.read(buf.array());

			HS3_load(buf, hs3);
		} catch (IOException e) {
		}
	}

	/**
	 * A missing file throws FileNotFoundException, which is caught here and leaves hs3 untouched.
	 */
	public static final void HS3_load(final String filename, final HS3 hs3) {
		try {
			FileInputStream istream = new FileInputStream(filename);

			HS3_load(istream, hs3);

			istream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Follows the mip-map file layout of HS3_loadMipmapFromResource but decodes only the first
	 * image: it skips the level count, reads the buffer size into w, skips the first width and
	 * height, reads the image byte count into h, then reads and decodes h bytes. Returns null on
	 * IOException.
	 */
	public static final Bitmap HS3_load1stMipmapFromResource(Resources resources, int resource_id) {
		Bitmap Mipmap1 = null;

		try {
			InputStream istream = resources.openRawResource(resource_id);
			byte[] buf1 = new byte[4];
			int w, h;

			istream.skip(4);
			istream.read(buf1, 0, 4);
			// Big-endian assembly with buf1[0] most significant: bytes 00 00 01 00 give 256.
			w = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
			byte[] buf2 = new byte[w];

			istream.skip(8);

			istream.read(buf1, 0, 4);
			h = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
			istream.read(buf2, 0, h);

			Bitmap decoder;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inScaled = false;
			opt.inSampleSize = 1; // no image downsampling
			decoder = BitmapFactory.decodeByteArray(buf2, 0, h, opt);
			Mipmap1 = decoder;

			istream.close();
		} catch (IOException e) {
		}

		return Mipmap1;
	}

	/**
	 * Layout: big-endian level count, largest image byte count, then per level width, height,
	 * encoded byte count and encoded image bytes. buf2 is reused, so its size must cover every
	 * level's byte count. With a level count of 0, w[0] below throws.
	 */
	public static final HS3_texture HS3_loadMipmapFromByteArray(byte[] mipmap_bin) {
		HS3_texture texture = new HS3_texture();

		try {
			InputStream istream = new ByteArrayInputStream(mipmap_bin);
			byte[] buf1 = new byte[4];
			int mipbuf_size;

			istream.read(buf1, 0, 4);
			texture.mimapnum = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);

			istream.read(buf1, 0, 4);
			mipbuf_size = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
			byte[] buf2 = new byte[mipbuf_size];

			texture.w = new int[texture.mimapnum];
			texture.h = new int[texture.mimapnum];
			texture.data = new int[texture.mimapnum][];

			int w, h;
			Bitmap decoder;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inScaled = false;
			opt.inSampleSize = 1; // no image downsampling

			for (int i = 0; i < texture.mimapnum; i++) { // each mipmap-buffer
				istream.read(buf1, 0, 4);
				texture.w[i] = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
				w = texture.w[i];
				istream.read(buf1, 0, 4);
				texture.h[i] = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
				h = texture.h[i];

				istream.read(buf1, 0, 4);
				int image_size = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
				istream.read(buf2, 0, image_size);

				texture.data[i] = new int[w * h];
				decoder = BitmapFactory.decodeByteArray(buf2, 0, image_size, opt);
				decoder.getPixels(texture.data[i], 0, w, 0, 0, w, h);
				decoder.recycle();
			}

			istream.close();
		} catch (IOException e) {
		}

		// Taken from level 0 only; HS3_render uses it to scale v at every level.
		texture.w0_on_h0 = (float) texture.w[0] / (float) texture.h[0];

		return texture;

	}

	/**
	 * Same layout as HS3_loadMipmapFromByteArray, read from a raw resource stream.
	 */
	public static final HS3_texture HS3_loadMipmapFromResource(Resources resources, int resource_id) {
		HS3_texture texture = new HS3_texture();

		try {
			InputStream istream = resources.openRawResource(resource_id);
			byte[] buf1 = new byte[4];
			int mipbuf_size;

			istream.read(buf1, 0, 4);  // 4 bytes mip-map number
			texture.mimapnum = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);

			istream.read(buf1, 0, 4); // Mip Buffer Size : 4 bytes
			mipbuf_size = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
			byte[] buf2 = new byte[mipbuf_size];

			texture.w = new int[texture.mimapnum];
			texture.h = new int[texture.mimapnum];
			texture.data = new int[texture.mimapnum][];

			int w, h;
			Bitmap decoder;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inScaled = false;
			opt.inSampleSize = 1; // no image downsampling

			for (int i = 0; i < texture.mimapnum; i++) { // each mipmap-buffer
				istream.read(buf1, 0, 4);  //  4 bytes : width of next mipmap texture
				texture.w[i] = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
				w = texture.w[i];

				istream.read(buf1, 0, 4);  //  4 bytes : height of next mipmap texture

				texture.h[i] = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);
				h = texture.h[i];

				istream.read(buf1, 0, 4);  //  4 bytes : color data buffer size
				int image_size = (int) ((int) (buf1[3] & 0xFF)) + ((int) (buf1[2] & 0xFF) << 8) + ((int) (buf1[1] & 0xFF) << 16) + ((int) (buf1[0] & 0xFF) << 24);

				istream.read(buf2, 0, image_size);

				texture.data[i] = new int[w * h];
				decoder = BitmapFactory.decodeByteArray(buf2, 0, image_size, opt);
				decoder.getPixels(texture.data[i], 0, w, 0, 0, w, h);
				decoder.recycle();
			}

			istream.close();
		} catch (IOException e) {
		}

		texture.w0_on_h0 = (float) texture.w[0] / (float) texture.h[0];

		return texture;

	}

	/*
	 *  Builds a mip-map chain at runtime from a drawable resource.
	 */
	public static final HS3_texture HS3_loadMipmapFromDrawableResource(Resources resources, int resource_id) {
		// The level count halves both sizes until either reaches 1: 256x64 goes through 128x32 ...
		// 4x1, giving 7 levels.
		HS3_texture texture = new HS3_texture();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inScaled = false;
		opt.inSampleSize = 1; // no image downsampling
		Bitmap decoder;

		decoder = BitmapFactory.decodeResource(resources, resource_id, opt);

		int w0 = decoder.getWidth();
		int h0 = decoder.getHeight();

		int w = w0;
		int h = h0;
		texture.mimapnum = 1;
		while (w > 1 && h > 1) {
			w = w / 2;
			h = h / 2;
			texture.mimapnum++;
		}

		texture.w = new int[texture.mimapnum];
		texture.h = new int[texture.mimapnum];
		texture.data = new int[texture.mimapnum][];

		texture.w[0] = w0;
		texture.h[0] = h0;
		texture.data[0] = new int[w0 * h0];
		decoder.getPixels(texture.data[0], 0, w0, 0, 0, w0, h0);
		h = h0;
		w = w0;

		Bitmap old_bmp = decoder;
		for (int i = 1; i < texture.mimapnum; i++) {
			w = w / 2;
			h = h / 2;

			// Bilinear filter:
			Bitmap scaled = Bitmap.createScaledBitmap(old_bmp, w, h, true);
			// Each level shrinks the previous bitmap to half and scales it back up to twice that,
			// so level i is stored at 2*(w0>>i) x 2*(h0>>i): for 256x64, levels 0 and 1 are both
			// 256x64 and level 2 is 128x32.
			Bitmap scaled2 = Bitmap.createScaledBitmap(scaled, w * 2, h * 2, true);

			scaled.recycle();
			old_bmp.recycle();

			texture.w[i] = scaled2.getWidth();
			texture.h[i] = scaled2.getHeight();
			texture.data[i] = new int[texture.w[i] * texture.h[i]];
			scaled2.getPixels(texture.data[i], 0, texture.w[i], 0, 0, texture.w[i], texture.h[i]);

			old_bmp = scaled2;
		}

		old_bmp.recycle();
		decoder.recycle();

		texture.w0_on_h0 = (float) texture.w[0] / (float) texture.h[0];

		return texture;

	}

	/**
	 * Renders the whole image with copyUnstenciled true, so pixels outside any commanded area are
	 * restored from orig.
	 */
	public static final boolean HS3_render(HS3 h, Bitmap disp_bmp, final RenderCmd[] colortable) {
		boolean result;
		result = HS3_render(h, disp_bmp, colortable, new Rect(0, 0, h.width, h.height), null, true);

		if (doAntiAliasing && result)
			HS3_AntiAliasing(disp_bmp);

		return result;
	}


	/**
	 * colortable needs an entry for every area index. rendermode has 256 entries so any mask byte,
	 * including 255 for no area, indexes it safely, and those ids keep stencil_level: INVISIBLE
	 * restores orig when copyUnstenciled is true, DONTRENDER keeps disp otherwise. After the
	 * per-area setup, the row above is seeded for texture LOD and each pixel of rect is processed
	 * row by row.
	 */
	public static final boolean HS3_render(HS3 h, Bitmap disp_bmp, final RenderCmd[] colortable, Rect rect, Handler progress, final boolean copyUnstenciled) {

		Log.e("[ HS3RENDER ]", "Part 0");

		int width = h.width;

		Log.e("[ HS3RENDER ]", "Part 1");

		if (rect == null) rect = new Rect(0, 0, width, h.height);

		HS3.Area[] areas = h.areas;
		int top = rect.top;
		int bottom = rect.bottom;
		int left = rect.left;
		int right = rect.right;

		int[] orig = h.orig;
		byte[] map = h.mask;
		int[] disp = h.disp;

		int bytesPerMapRow = ((width + 3) & ~3);

		int numareas = areas.length;
		float[][][] canvastexturerules = new float[numareas][3][3];
		int[] levels = new int[numareas];

		int[] rendermode = new int[256]; //refers to mode for each area

		// Areas without a render command are copied from the original (INVISIBLE) or left untouched (DONTRENDER)
		int stencil_level = ((!copyUnstenciled) ? 1 : 0);

		// Area ids with no area, or beyond colortable, use this default mode.
		for (int i = 0; i < 256; i++) {
			rendermode[i] = stencil_level;
		}

		float[][] temporary = new float[3][3];
		float[][] temporary2 = new float[3][3];
		float[][] temporary3 = new float[3][3];

		Log.e("[ HS3RENDER ]", "Part 2");

		for (int i = 0; i < numareas; i++) {
			HS3.Area tmparea = areas[i];
			RenderCmd renderstate = colortable[i];

			levels[i] = tmparea.level * 3;
			Log.e("Areas Available", "" + areas.length);
			Log.e("I", "" + i);

			switch (renderstate.mode) {
				case RenderCmd.INVISIBLE:
					rendermode[i] = RenderCmd.INVISIBLE;
					break;

				case RenderCmd.DONTRENDER:
					rendermode[i] = RenderCmd.DONTRENDER;
					break;

				case RenderCmd.PAINT:
					rendermode[i] = RenderCmd.PAINT;
					break;

				case RenderCmd.TEXTURE:
					rendermode[i] = RenderCmd.TEXTURE;

					//CALCULATE TRANSFORM FOR DISPLAY
					Mat3Indentity(temporary);
					// The composed transform, applied to row vectors left to right: area
					// transform, minus the area UV offset, the area scale divided by the command
					// scale, rotation by minus the total degrees, and finally the command offset.
					temporary[2][0] = -tmparea.texture_offset_u;
					temporary[2][1] = -tmparea.texture_offset_v;
					Mat3Mat3Multiply(tmparea.texture_transform, temporary, temporary2); // area_texture_transform * temporary ---> temporary2

					Mat3Indentity(temporary3);
					// A command scale of 0 is treated as 1.
					if (renderstate.scale != 0) {
						temporary3[0][0] = tmparea.scalex / renderstate.scale;
						temporary3[1][1] = tmparea.scaley / renderstate.scale;
					} else {
						temporary3[0][0] = tmparea.scalex;
						temporary3[1][1] = tmparea.scaley;
					}

					Mat3Mat3Multiply(temporary2, temporary3, temporary); // temporary2 * temporary3 ---> temporary

					Mat3Indentity(temporary2);

					float tmpa = (tmparea.rotation + renderstate.rotation) * (-3.141592654f / 180f);
					// Rotation in row-vector form: (u, v) becomes (u cos + v*(-sin), u sin + v
					// cos) with the negated angle.
					temporary2[1][1] = temporary2[0][0] = (float) (Math.cos(tmpa)); //USING RADIANS
					temporary2[0][1] = (float) (Math.sin(tmpa)); //USING RADIANS
					temporary2[1][0] = -temporary2[0][1];

					Mat3Mat3Multiply(temporary, temporary2, temporary3); // temporary * temporary2 ---> temporary3

					Mat3Indentity(temporary);

					temporary[2][0] = renderstate.texture_offset_u;
					// v is later multiplied by texture height * w0/h0, so a v offset given as a
					// fraction of height is scaled by h0/w0: for 200x100 texels, 0.5 becomes 0.25,
					// which is 50 texels, half the height.
					temporary[2][1] = renderstate.texture_offset_v * renderstate.texture.h[0] / renderstate.texture.w[0];

					Mat3Mat3Multiply(temporary3, temporary, canvastexturerules[i]); // temporary3 * temporary ---> canvastexturerules[i]


			}
		}

		Log.e("[ HS3RENDER ]", "Part 3");

		// Added after each row to return to column left: width 10, stride 12 and columns 2..7 give
		// advance_map 7 and advance_disp 5.
		int advance_map = bytesPerMapRow - (right - left);
		int disp_p = top * width + left;
		int advance_disp = -(right - left) + width;

		// Scratch vectors: s_u is the pixel input and s_l/s_r the transformed left and right
		// edges.
		float[] s_u = new float[3];
		float[] s_r = new float[3];
		float[] s_l = new float[3];
		// u/v texture coordinates of the previous row, per column
		float[] s_max_u = new float[width];
		// Indexed by absolute x, so it is sized to the full width.
		float[] s_max_v = new float[width];

		// Area ids are read from row top, but coordinates are computed for row top-1, so the first
		// row of a partial rect can estimate LOD against the row above.
		if (top > 0) {
			Log.e("[ HS3RENDER ]", "Part 4");
			int top_p = top - 1;
			int mask_p = top * bytesPerMapRow + left;
			int maxareid = -1;
			float max_u0 = 0, max_v0 = 0, max_li = 0;
			float max_du = 0, max_dv = 0, max_dq = 0;

			for (int x = left; x < right; x++, mask_p++) {
				int areid = ((int) (map[mask_p]) - 1) & 0xFF;
				int rm = rendermode[areid];

				if (rm == RenderCmd.INVISIBLE || rm == RenderCmd.DONTRENDER || rm == RenderCmd.PAINT) {
					maxareid = -1;
					continue;
				}

				if (rm != RenderCmd.TEXTURE) continue;

				// The transform is evaluated at the centres of columns 0 and width-1, and (u, v,
				// q) are stepped linearly per pixel and divided per pixel, which gives
				// perspective-correct coordinates; the setup restarts whenever the area changes
				// along the row.
				if (maxareid != areid) {
					s_u[0] = 0.5f;
					s_u[1] = (float) (top_p) + 0.5f;
					s_u[2] = 1;

					Vec3Mat3Multiply(s_u, canvastexturerules[areid], s_l);

					s_u[0] = (float) (width - 1) + 0.5f;
					Vec3Mat3Multiply(s_u, canvastexturerules[areid], s_r);

					float f = 1 / (float) (width - 1);
					max_du = (s_r[0] - s_l[0]) * f;
					max_dv = (s_r[1] - s_l[1]) * f;
					max_dq = (s_r[2] - s_l[2]) * f;
					max_u0 = s_l[0] + max_du * (float) (x);
					max_v0 = s_l[1] + max_dv * (float) (x);
					max_li = s_l[2] + max_dq * (float) (x);

					maxareid = areid;
				}

				// Perspective divide
				float u, v;
				// A zero q skips the divide rather than producing infinities.
				if (max_li != 0) {
					float f = 1.0f / max_li;
					u = max_u0 * f;
					v = max_v0 * f;
				} else{
					u = max_u0;
					v = max_v0;
				}
				max_u0 += max_du;
				max_v0 += max_dv;
				max_li += max_dq;

				s_max_u[x] = u;
				s_max_v[x] = v;
			}
		}

		long time = System.currentTimeMillis();

		Log.e("[ HS3RENDER ]", "Part 5");

		//HSV Management
		HSB preserved_hsv_col = new HSB();
		// Two reusable instances: preserved_hsv_col and new_hsv_col are filled again for every
		// cache miss.
		HSB new_hsv_col = new HSB();

		// Per area: original colour -> rendered colour
		SparseArray<SparseIntArray> solid_cache = new SparseArray<>();
		// Per area: texel colour -> (original colour -> rendered colour)
		SparseArray<SparseArray<SparseIntArray>> texture_cache = new SparseArray<>();

		// One cache per colortable entry, created up front so get() never returns null for those
		// ids.
		for (int i = 0; i < colortable.length; i++) {
			solid_cache.put(i, new SparseIntArray());
			texture_cache.put(i, new SparseArray<SparseIntArray>());
		}

		// Only a starting value; the first PAINT pixel of each run loads the area's own algx.
		render_config matrix = render_config.ALT2;
		int map_p = top * bytesPerMapRow + left;
		Log.e("[ HS3RENDER ]", "x->" + left + " y->" + top + " w->" + (right - left) + " h->" + (bottom - top));
		Log.e("[ HS3RENDER ]", "mask_p->" + map_p);

		int solidbrushpaint = 0;
		int texw = 0;
		int texh = 0;
		int maxmiplevel = 0;
		float mindu = 0, mindv = 0, mindq = 0;
		float lu = 0, lv = 0, lq = 0;
		float prev_u = 0, prev_v = 0;
		float texw_spl = 0f;
		float texh_spl = 0f;
		float tex_w0 = 0f;
		float tex_w0_on_h0 = 0f;

		//NON CACHE STATISTICS
		int misscount = 0;
		int nonmiss = 0;

		SparseIntArray area_colour_cache = null;
		// Sentinels that force the mip level to be looked up on the first textured pixel of each
		// run.
		int last_raw_miplevel = Integer.MAX_VALUE;
		int last_miplevel = Integer.MAX_VALUE;
		HS3_texture t = null;
		int [] texture_data = null;

		boolean render_success = true;
		while (top < bottom) { // For each row

			// interrupted() also clears the flag; a stopped render still copies the finished rows
			// into the bitmap and returns false.
			if (Thread.interrupted()) {
				render_success = false;
				break;
			}

			// Reset per row, because the row interpolation for textures must be restarted on every
			// row.
			int last_areid = -1;

			for (int x = left; x < right; x++, map_p++, disp_p++) { // For each pixel on this row
				int areid = ((int) (map[map_p]) - 1) & 0xFF;

				switch (rendermode[areid]) {
					case RenderCmd.INVISIBLE:
						disp[disp_p] = orig[disp_p];
						last_areid = -1;
						break;

					case RenderCmd.DONTRENDER:
						last_areid = -1;
						break;

					case RenderCmd.PAINT: {
						// Per-run setup, so runs of the same area skip the lookups.
						if (last_areid != areid) {
							area_colour_cache = solid_cache.get(areid);
							solidbrushpaint = colortable[areid].paint;
							matrix = colortable[areid].algx;
							last_areid = areid;
						}

						int orig_colour = h.orig[disp_p];
						// -1 marks a miss; a rendered white is 0xFFFFFFFF, which equals -1, so
						// white results are recomputed each time, with the same result.
						int disp_colour = area_colour_cache.get(orig_colour, -1);

						if (disp_colour == -1) {
							misscount++;
							// The paint supplies hue, saturation and target brightness; the
							// original pixel supplies only the input brightness that is mapped
							// into the band.
							preserved_hsv_col.addCol(solidbrushpaint);
							new_hsv_col.addCol(orig_colour);

							preserved_hsv_col.hsb = retreive_output_hsv(new_hsv_col, preserved_hsv_col, matrix);
							disp[disp_p] = preserved_hsv_col.to_colour();
							solid_cache.get(areid).put(orig_colour, disp[disp_p]);
						} else {
							nonmiss++;
							disp[disp_p] = disp_colour;
						}
						break;
					}

					case RenderCmd.TEXTURE: {
						if (last_areid != areid) {
							// Interpolate the projective map along this row
							s_u[0] = 0.5f;
							// Evaluated at the current row, otherwise the same edge interpolation
							// as the seeding above.
							s_u[1] = (float) (top) + 0.5f;
							s_u[2] = 1;
							Vec3Mat3Multiply(s_u, canvastexturerules[areid], s_l);

							float wm1 = (float) (width - 1);
							s_u[0] = wm1 + 0.5f;
							Vec3Mat3Multiply(s_u, canvastexturerules[areid], s_r);

							float f = 1.0f / wm1;
							mindu = (s_r[0] - s_l[0]) * f;
							mindv = (s_r[1] - s_l[1]) * f;
							mindq = (s_r[2] - s_l[2]) * f;

							// Start one pixel to the left to get the previous pixel's coordinates
							float xm1 = (float) (x - 1);
							// prev_u/prev_v stand in for the left neighbour, which may belong to
							// another area.
							float lu0 = s_l[0] + mindu * xm1;
							float lv0 = s_l[1] + mindv * xm1;
							float lq0 = s_l[2] + mindq * xm1;
							if (lq0 != 0) {
								float invlq = 1.0f / lq0;
								prev_v = invlq * lv0;
								prev_u = lu0 * invlq;
							} else {
								prev_u = lu0;
								prev_v = lv0;
							}
							lu = lu0 + mindu;
							lv = lv0 + mindv;
							lq = lq0 + mindq;

							//CACHE TEXTURE
							t = colortable[areid].texture;
							// Per-run texture setup; the mip sentinels are reset so the new
							// texture's arrays are loaded.
							maxmiplevel = t.mimapnum - 1;
							tex_w0 = t.w[0];
							tex_w0_on_h0 = t.w0_on_h0;

							last_raw_miplevel = Integer.MAX_VALUE;
							last_miplevel = Integer.MAX_VALUE;
							last_areid = areid;
						}

						float u, v;
						if (lq != 0) {
							float invlq = 1.0f / lq;
							u = lu * invlq;
							v = invlq * lv;
						} else {
							u = lu;
							v = lv;
						}
						lu += mindu;
						lv += mindv;
						lq += mindq;

						// Estimate the LOD from the manhattan distance of the u/v change
						// to the left neighbour and, if it belongs to the same area, the pixel above.
						float dux_duy;
						// The pixel above counts only if its mask id matches. The two Manhattan
						// distances are averaged (factor just under 0.5), and with one direction
						// only it is scaled by 1/sqrt(2).
						if (top > 0 && areid == (((int) (map[map_p - bytesPerMapRow]) - 1) & 0xFF)) {
							float dux = Math.abs(u - s_max_u[x]) + Math.abs(v - s_max_v[x]);
							dux_duy = (dux + (Math.abs(u - prev_u) + Math.abs(v - prev_v))) * 0.49999997f;
						} else {
							dux_duy = 0.70710677f * (Math.abs(u - prev_u) + Math.abs(v - prev_v));
						}

						// Save u/v coordinates for the next line
						s_max_u[x] = u;
						// Overwritten here, so the next row reads this row's coordinates.
						s_max_v[x] = v;

						// log2 of the footprint, taken from the float exponent bits
						int raw_miplevel = (Float.floatToIntBits(dux_duy * tex_w0) >> 23 & 0xFF) - 127;
						if (raw_miplevel != last_raw_miplevel) {
							int miplevel;
							if (raw_miplevel < 0) miplevel = 0;
							else if (raw_miplevel > maxmiplevel) miplevel = maxmiplevel;
							else miplevel = raw_miplevel;

							// texh_spl scales v by h * w0/h0, so at level 0 both axes use w0
							// texels per UV unit.
							if (miplevel != last_miplevel) {
								texw = t.w[miplevel];
								texh = t.h[miplevel];
								texh_spl = (float) (texh) * tex_w0_on_h0;
								texture_data = t.data[miplevel];
								texw_spl = texw;
								last_miplevel = miplevel;
							}
							last_raw_miplevel = raw_miplevel;
						}

						// The texture tiles: with texw 100, u = -0.1 gives -10 % 100 = -10,
						// corrected to column 90.
						int tu = (int) (u * texw_spl) % texw;
						int tv = (int) (v * texh_spl) % texh;
						if (tu < 0) tu += texw;
						if (tv < 0) tv += texh;

						int cv = texture_data[tu + tv * texw];
						int orig_colour = orig[disp_p];

						// Two-level cache keyed by texel colour and then original colour; white
						// results are recomputed as in the PAINT case.
						SparseIntArray texel_cache = texture_cache.get(areid).get(cv, null);
						if (texel_cache != null && texel_cache.get(orig_colour, -1) != -1) {
							nonmiss++;
							disp[disp_p] = texel_cache.get(orig_colour);
						} else {
							misscount++;

							preserved_hsv_col.addCol(cv);
							new_hsv_col.addCol(orig_colour);
							new_hsv_col.hsb = retreive_output_hsv(new_hsv_col, preserved_hsv_col, colortable[areid].algx);

							//recolour
							disp[disp_p] = new_hsv_col.to_colour();

							// The inner map is created on the first miss for this texel colour.
							if (texel_cache == null) {
								texel_cache = new SparseIntArray();
								texture_cache.get(areid).put(cv, texel_cache);
							}
							texel_cache.put(orig_colour, disp[disp_p]);
						}

						// Becomes the left neighbour for the next pixel's horizontal difference.
						prev_u = u;
						prev_v = v;
						break;
					}

					default:
						break;
				}
			}// FOR X

			disp_p += advance_disp;
			map_p += advance_map;
			top++;
		}// WHILE Y

		// Copies the whole disp array, not only rect, so the bitmap must be mutable and width x
		// height.
		disp_bmp.setPixels(disp,0,width,0,0, width,h.height);

		Log.e("[ HS3RENDER ]", "Non-Cache Iterations: " + misscount);
		Log.e("[ HS3RENDER ]", "Cache Iterations: " + nonmiss);
		Log.e("[ HS3RENDER ]","Internal Render: " + (System.currentTimeMillis() - time)/1000d +"s");

		return render_success;
	}

	/**
	 * Blurs a copy with OpenCV (sigma 1, kernel size derived from sigma because of Size(0,0)) and
	 * hands the original and blurred bitmaps to AndroidFXAA.processBitmapFXAA. The Mats and the
	 * temporary bitmap are released afterwards.
	 */
	public static void HS3_AntiAliasing(Bitmap bitmap) {
		Mat sourceMat = new Mat();
		Mat destMat = new Mat();
		Bitmap antibitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

		Utils.bitmapToMat(bitmap, sourceMat);
		Imgproc.GaussianBlur(sourceMat, destMat, new Size(0, 0), 1);

		Utils.matToBitmap(destMat, antibitmap);
		AndroidFXAA.processBitmapFXAA(bitmap, antibitmap);

		sourceMat.release();
		destMat.release();
		antibitmap.recycle();
	}

	/**
	 * result = m0 x m1. result may be the same array as m0, because each row of m0 is copied to
	 * locals before that row is written, but it must not be m1, whose rows are read for every row
	 * of the result.
	 */
	static final void Mat3Mat3Multiply(final float[][] m0, final float[][] m1, float[][] result) {
		float[] m10 = m1[0];
		float[] m11 = m1[1];
		float[] m12 = m1[2];

		for (int i = 0; i < 3; i++) {
			float[] m0i = m0[i];
			float m0i0 = m0i[0];
			float m0i1 = m0i[1];
			float m0i2 = m0i[2];
			float[] resulti = result[i];
			resulti[0] = m0i0 * m10[0] + m0i1 * m11[0] + m0i2 * m12[0];
			resulti[1] = m0i0 * m10[1] + m0i1 * m11[1] + m0i2 * m12[1];
			resulti[2] = m0i0 * m10[2] + m0i1 * m11[2] + m0i2 * m12[2];
		}
	}

	/**
	 * Row vector times matrix; v0 is copied to locals first, so result may be v0 itself.
	 */
	static final void Vec3Mat3Multiply(final float[] v0, final float[][] m1, float[] result) {
		float v0i0 = v0[0];
		float v0i1 = v0[1];
		float v0i2 = v0[2];

		float[] m10 = m1[0];
		float[] m11 = m1[1];
		float[] m12 = m1[2];

		result[0] = v0i0 * m10[0] + v0i1 * m11[0] + v0i2 * m12[0];
		result[1] = v0i0 * m10[1] + v0i1 * m11[1] + v0i2 * m12[1];
		result[2] = v0i0 * m10[2] + v0i1 * m11[2] + v0i2 * m12[2];
	}

	static final void Mat3Indentity(float[][] result) {
		float[] resulti = result[0];
		resulti[0] = 1;
		resulti[1] = 0;
		resulti[2] = 0;
		resulti = result[1];
		resulti[0] = 0;
		resulti[1] = 1;
		resulti[2] = 0;
		resulti = result[2];
		resulti[0] = 0;
		resulti[1] = 0;
		resulti[2] = 1;
	}

	/**
	 * Writes the adjugate, which is the inverse times the determinant; for homogeneous coordinates
	 * that scale cancels in the perspective divide. b must not be a.
	 */
	static final void mx3d_adjoint(float[][] a, float[][] b) {
		b[0][0] = a[1][1] * a[2][2] - a[1][2] * a[2][1];
		b[1][0] = a[1][2] * a[2][0] - a[1][0] * a[2][2];
		b[2][0] = a[1][0] * a[2][1] - a[1][1] * a[2][0];
		b[0][1] = a[2][1] * a[0][2] - a[2][2] * a[0][1];
		b[1][1] = a[2][2] * a[0][0] - a[2][0] * a[0][2];
		b[2][1] = a[2][0] * a[0][1] - a[2][1] * a[0][0];
		b[0][2] = a[0][1] * a[1][2] - a[0][2] * a[1][1];
		b[1][2] = a[0][2] * a[1][0] - a[0][0] * a[1][2];
		b[2][2] = a[0][0] * a[1][1] - a[0][1] * a[1][0];
	}

	/**
	 * Builds the row-vector matrix mapping unit-square corners (0,0), (1,0), (1,1), (0,1) to
	 * quad[0..3]. px and py are 0 for a parallelogram.
	 */
	static final int pmap_square_quad(final float[][] quad, float[][] SQ) {
		float px, py;
		px = quad[0][0] - (quad[1][0]) + (quad[2][0]) - (quad[3][0]);
		py = quad[0][1] - (quad[1][1]) + (quad[2][1]) - (quad[3][1]);

		if (px < 1e-13 && px > 1e-13 && py < 1e-13 && py > 1e-13) {
			SQ[0][0] = (quad[1][0]) - (quad[0][0]);
			SQ[1][0] = (quad[2][0]) - (quad[1][0]);
			SQ[2][0] = (quad[0][0]);
			SQ[0][1] = (quad[1][1]) - (quad[0][1]);
			SQ[1][1] = (quad[2][1]) - (quad[1][1]);
			SQ[2][1] = (quad[0][1]);
			SQ[0][2] = 0;
			SQ[1][2] = 0;
			SQ[2][2] = 1;
		} else {
			// Solves for the two perspective terms by Cramer's rule; a zero determinant
			// (degenerate quad) gives PMAP_BAD. Example: the unit square itself gives del -1, both
			// terms 0, and the identity matrix.
			float dx1, dx2, dy1, dy2, del;
			dx1 = (quad[1][0]) - (quad[2][0]);
			dx2 = (quad[3][0]) - (quad[2][0]);
			dy1 = (quad[1][1]) - (quad[2][1]);
			dy2 = (quad[3][1]) - (quad[2][1]);
			del = dx1 * dy2 - dx2 * dy1;
			if (del == 0.0) return PMAP_BAD;
			float f = del;
			SQ[0][2] = (dy2 * px - dx2 * py) / f;
			SQ[1][2] = (dx1 * py - dy1 * px) / f;
			SQ[2][2] = 1;

			SQ[0][0] = (quad[1][0]) - (quad[0][0]) + SQ[0][2] * quad[1][0];
			SQ[1][0] = (quad[3][0]) - (quad[0][0]) + SQ[1][2] * quad[3][0];
			SQ[2][0] = (quad[0][0]);
			SQ[0][1] = (quad[1][1]) - (quad[0][1]) + SQ[0][2] * quad[1][1];
			SQ[1][1] = (quad[3][1]) - (quad[0][1]) + SQ[1][2] * quad[3][1];
			SQ[2][1] = (quad[0][1]);
			return PMAP_PROJECTIVE;
		}
		return PMAP_AFFINE;
	}

	/**
	 * Composes rect to unit square with square to quad, then inverts with the adjugate, so QR maps
	 * quad points onto the rectangle. A zero-width or zero-height rectangle is PMAP_BAD.
	 */
	static final int pmap_quad_rect(float x1, float y1, float x2, float y2, final float[][] quad, float[][] QR) {
		float dx = x2 - x1, dy = y2 - y1;
		if (dx == 0.0 || dy == 0.0) return PMAP_BAD;
		float[][] tmp = new float[3][3];
		int ret = pmap_square_quad(quad, tmp);
		if (ret == PMAP_BAD) return PMAP_BAD;

		// Dividing rows 0 and 1 by dx and dy and taking x1, y1 out of row 2 is the same as
		// premultiplying by the rect-to-square matrix; for the (0,0)-(1,1) rectangle from HS3_load
		// it changes nothing.
		tmp[0][0] /= dx;
		tmp[1][0] /= dy;
		tmp[2][0] -= x1 * tmp[0][0] + y1 * tmp[1][0];
		tmp[0][1] /= dx;
		tmp[1][1] /= dy;
		tmp[2][1] -= x1 * tmp[0][1] + y1 * tmp[1][1];
		tmp[0][2] /= dx;
		tmp[1][2] /= dy;
		tmp[2][2] -= x1 * tmp[0][2] + y1 * tmp[1][2];

		mx3d_adjoint(tmp, QR);
		return ret;
	}

	/**
	 * General quad-to-quad case: the inverse (adjugate) of square to screen quad, times square to
	 * UV quad, gives a screen-to-texture matrix.
	 */
	static final int pmap_quad_quad(final poly_vert[] p, float[][] ST) {
		float[][] S = new float[4][2];
		float[][] tmp1 = new float[3][3];
		float[][] tmpQ = new float[3][3];
		float[][] T = new float[3][3];

		S[0][0] = p[0].sx;
		S[0][1] = p[0].sy;
		S[1][0] = p[1].sx;
		S[1][1] = p[1].sy;
		S[2][0] = p[2].sx;
		S[2][1] = p[2].sy;
		S[3][0] = p[3].sx;
		S[3][1] = p[3].sy;
		int sQ = pmap_square_quad(S, tmp1);
		mx3d_adjoint(tmp1, tmpQ);

		S[0][0] = p[0].u;
		S[0][1] = p[0].v;
		S[1][0] = p[1].u;
		S[1][1] = p[1].v;
		S[2][0] = p[2].u;
		S[2][1] = p[2].v;
		S[3][0] = p[3].u;
		S[3][1] = p[3].v;

		int sT = pmap_square_quad(S, T);

		if (sQ == PMAP_BAD || sT == PMAP_BAD) return PMAP_BAD;

		Mat3Mat3Multiply(tmpQ, T, ST);
		return sQ | sT;
	}

	/**
	 * Takes the rectangle shortcut when the UV corners form an axis-aligned rectangle in either
	 * winding; the second branch rotates the screen corners by one so pmap_quad_rect gets them
	 * starting at the edge of equal v. The corners passed as the rectangle are opposite ones, 0
	 * and 2 or 1 and 3.
	 */
	static int pmap_poly(final poly_vert[] p, float[][] ST) {
		float[][] S = new float[4][2];

		if (p[0].v == p[1].v && p[2].v == p[3].v
				&& p[1].u == p[2].u && p[3].u == p[0].u) {

			S[0][0] = p[0].sx;
			S[0][1] = p[0].sy;
			S[1][0] = p[1].sx;
			S[1][1] = p[1].sy;
			S[2][0] = p[2].sx;
			S[2][1] = p[2].sy;
			S[3][0] = p[3].sx;
			S[3][1] = p[3].sy;
			return pmap_quad_rect(p[0].u, p[0].v, p[2].u, p[2].v, S, ST);

		} else if (p[0].u == p[1].u && p[2].u == p[3].u
				&& p[1].v == p[2].v && p[3].v == p[0].v) {

			S[0][0] = p[1].sx;
			S[0][1] = p[1].sy;
			S[1][0] = p[2].sx;
			S[1][1] = p[2].sy;
			S[2][0] = p[3].sx;
			S[2][1] = p[3].sy;
			S[3][0] = p[0].sx;
			S[3][1] = p[0].sy;
			return pmap_quad_rect(p[1].u, p[1].v, p[3].u, p[3].v, S, ST);

		} else return pmap_quad_quad(p, ST);

	}

	/**
	 * Removes from both vectors at the same index on each pass, so keys and data stay paired,
	 * until at most texturecache_size entries remain.
	 */
	private static final void textureCacheTrim() {
		while (texturecache_keys.size() > texturecache_size) {
			texturecache_keys.remove(texturecache_size - 1);
			texturecache_data.remove(texturecache_size - 1);
		}
		texturecache_keys.ensureCapacity(texturecache_size);
		texturecache_data.ensureCapacity(texturecache_size);
	}

	/**
	 * Also creates the vectors, so it must be called before getTextureFromCache.
	 */
	public static final void setTextureCacheSize(int size) {
		texturecache_size = size;
		if (texturecache_keys == null) {
			texturecache_keys = new Vector<>();
			texturecache_data = new Vector<>();
		}

		textureCacheTrim();
	}

	/**
	 * Linear search; a hit moves the entry to the front. A miss loads the raw resource "txtr_<id>"
	 * through mContext, inserts it at the front and trims. Integer == int unboxes, so ids compare
	 * by value.
	 */
	public static final HS3_texture getTextureFromCache(int mappedTextureId) {
		int i;
		for (i = 0; i < texturecache_keys.size(); i++) if (texturecache_keys.get(i) == mappedTextureId) break;
		if (i < texturecache_keys.size()) {
			HS3_texture ret = texturecache_data.get(i);
			texturecache_keys.remove(i);
			texturecache_data.remove(i);
			texturecache_keys.insertElementAt(mappedTextureId, 0);
			texturecache_data.insertElementAt(ret, 0);
			return ret;
		} else {
			Resources r = mContext.getResources();

			HS3_texture ret = HS3_loadMipmapFromResource(r, r.getIdentifier(String.format(Locale.ENGLISH, "txtr_%1$d", mappedTextureId), "raw", mContext.getPackageName()));

			texturecache_keys.insertElementAt(mappedTextureId, 0);
			texturecache_data.insertElementAt(ret, 0);
			textureCacheTrim();
			return ret;
		}
	}

	/**
	 * Returns a copy of PRESERVED_HSB.hsb with only brightness replaced: the input brightness in
	 * percent is mapped linearly into a band around the output brightness, scaled by a margin and
	 * divided by 100. Example, ALT2 with target 50 and input 80: the band is 45..74, temp = 45 +
	 * 2320/100 = 68 by integer division, and (int)(68*0.96) = 65 gives 0.65.
	 */
	public static float [] retreive_output_hsv(final HSB new_HSB, final HSB PRESERVED_HSB, render_config hsv_e_margintype) {
		float output_hsb[] = PRESERVED_HSB.hsb.clone();

		final int input_brightness = Math.round(new_HSB.hsb.clone()[2]*100);
		final int output_brightness = Math.round(output_hsb[2]*100);

		float temp;
		if (hsv_e_margintype == render_config.ALT2) {
			final float margin_variation = 0.96f;

			// Bright targets use the same band in both branches: at least 50 and at most 100, from
			// target-40 to target+12.
			if (output_brightness >= 70) {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 50) offset_min_b = 50;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			} else {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 24);

				if (offset_min_b < 45) offset_min_b = 45;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);

			}

			int pre_output = (int) (temp * margin_variation);

			output_hsb[2] = pre_output * pre_div_3;

			if (output_hsb[2]  > 1f) {
				output_hsb[2] = 1.0f;
			} else if (output_hsb[2]  < 0f) {
				output_hsb[2]  = 0.0f;

			}
			return output_hsb;
		} else {
			// Dark targets here use the wider band max(30, target-60) .. min(100, target+12) with
			// margin 0.92.
			final float margin_variation = 0.92f;

			if (output_brightness >= 70) {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 50) offset_min_b = 50;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			} else {
				int offset_min_b = (int) (output_brightness - 60);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 30) offset_min_b = 30;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			}

			int pre_output = (int) (temp * margin_variation);

			output_hsb[2] = pre_output * pre_div_3;

			if (output_hsb[2]  > 1f) {
				output_hsb[2] = 1.0f;
			} else if (output_hsb[2]  < 0f) {
				output_hsb[2]  = 0.0f;

			}
			return output_hsb;
		}
	}

	/**
	 * Multipliers for bytes to 0..1, degrees to turns, sectors to turns and percent to fraction;
	 * as compile-time constants they can be used above their declaration.
	 */
	private static final float pre_div_0 = 1.0f / 255.0f, pre_div_1 = 1.0f / 360.0f, pre_div_2 = 1.0f / 6.0f, pre_div_3 = 1.0f / 100.0f;

	/**
	 * Same bands as retreive_output_hsv, but brightness is on a 0..255 channel scale: divided by
	 * 2.55 to get percent and multiplied back afterwards, so 100% gives 255. Hue and saturation
	 * are copied from output.
	 */
	public static float[] retreive_output_hsv_opencv(final float [] new_hsv1, final float[] output, render_config hsv_e_margintype) {
		float output_hsv[] = output.clone();

		final int input_brightness = Math.round(new_hsv1.clone()[2]/2.55f);
		final int output_brightness = Math.round(output_hsv[2]/2.55f);

		float temp;
		if (hsv_e_margintype == render_config.ALT2) {
			final float margin_variation = 0.96f;

			if (output_brightness >= 70) {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 50) offset_min_b = 50;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			} else {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 24);

				if (offset_min_b < 45) offset_min_b = 45;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);

			}

			int pre_output = (int) (temp * margin_variation);

			output_hsv[2] = pre_output * 2.55f;

			if (output_hsv[2]  > 255f) {
				output_hsv[2] = 255.0f;
			}if (output_hsv[2]  < 0f) {
				output_hsv[2]  = 0.0f;

			}
			return output_hsv;
		} else {
			final float margin_variation = 0.92f;

			if (output_brightness >= 70) {
				int offset_min_b = (int) (output_brightness - 40);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 50) offset_min_b = 50;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			} else {
				int offset_min_b = (int) (output_brightness - 60);
				int offset_max_b = (int) (output_brightness + 12);
				if (offset_min_b < 30) offset_min_b = 30;
				if (offset_max_b > 100) offset_max_b = 100;
				temp = offset_min_b + ((input_brightness * (offset_max_b - offset_min_b)) / 100);
			}

			int pre_output = (int) (temp * margin_variation);

			output_hsv[2] =pre_output * 2.55f;

			if (output_hsv[2]  > 255f) {
				output_hsv[2]  = 255.0f;
			}if (output_hsv[2]  < 0f) {
				output_hsv[2]  = 0.0f;

			}
			return output_hsv;
		}
	}

	/**
	 * For each pixel, compares HSP brightness with the area's previous level (percent, or the
	 * pixel itself when that is -1 or 0) and keeps the largest ratio above 1 per area. Example:
	 * previous 50 gives 0.5, and a pixel at 0.6 gives ratio 1.2.
	 */
	private static Couple<ArrayList<Float>, ArrayList<String>> retreive_level_diffs(HS3 h, final int bitmap_data[], byte[] area_data, int[] previous_brightness_levels) {
		long time = System.currentTimeMillis();

		ArrayList<String> area_names = new ArrayList<>();

		// Ids of the areas seen in the mask
		ArrayList<String> area_ids = new ArrayList<>();

		// SparseArray keeps keys sorted, so the returned maxima are in ascending area-id order.
		SparseArray<Float> MAX_MIN_DIFFS = new SparseArray<>();

		int bm_p = 0;
		int h_width = h.width;

		for (int y = 0; y < area_data.length; y++) {

			boolean ins = false;
			int bm_pv = 0;

			try {
				// An index past bitmap_data throws and is caught, so that index counts nothing and
				// bm_p does not advance.
				bm_pv = bitmap_data[y];
				ins = true;
			} catch (Exception e) {
				/* Pass */
			}

			if (ins) {

				int positive_unsigned_area_byte = ((int) (h.mask[bm_p]) - 1) & 0xFF;

				if (!area_ids.contains("" + positive_unsigned_area_byte)) {
					area_ids.add("" + positive_unsigned_area_byte);
				}

				int paste_bc_col = bm_pv;

				if (positive_unsigned_area_byte < h.areas.length) {
					int unsigned_red_byte = (paste_bc_col & 0xFF);
					int unsigned_green_byte = ((paste_bc_col >> 8) & 0xFF);
					int unsigned_blue_byte = ((paste_bc_col >> 16) & 0xFF);

					HSP hsp = new HSP(unsigned_red_byte / 255f, unsigned_green_byte / 255f, unsigned_blue_byte / 255f);
					int previous_level = previous_brightness_levels[positive_unsigned_area_byte];
					float old_level = previous_level / 100f;

					if (previous_level == -1 || previous_level == 0) {
						old_level = hsp.p;
					}

					float preserved_divided = 0;

					float res_div = (old_level == 0 && old_level == hsp.p) ? 1 : (hsp.p / old_level);

					// An area seen only with ratios of 1 or below is stored as 0.
					float possible = (MAX_MIN_DIFFS.get(positive_unsigned_area_byte) == null) ? (preserved_divided) : (MAX_MIN_DIFFS.get(positive_unsigned_area_byte));

					if (res_div > 1 && res_div > possible) {
						possible = res_div;
					}
					MAX_MIN_DIFFS.put(positive_unsigned_area_byte, possible);
				}

				bm_p++;
			}
		}

		ArrayList<Float> max_min_areas = new ArrayList<>();
		for (int i = 0; i < MAX_MIN_DIFFS.size(); i++) {
			float value = MAX_MIN_DIFFS.get(MAX_MIN_DIFFS.keyAt(i));
			max_min_areas.add(value);
		}

		// Integer division by 1000, so whole seconds only.
		Log.e("[ RETREIVE DIFFS ]", "" + (System.currentTimeMillis() - time) / 1000 + "s");
		return new Couple<>(max_min_areas, area_names);
	}

	/**
	 * Counts the non-empty bins among indices 0..99 (bin 100 is not scanned). When that count is
	 * not one, returns the index of the tallest bin, earliest on a tie because of the strict >; an
	 * empty histogram gives 0.
	 */
	public static int retreive_histogram_peak(int [] level) {
		int max = 0;
		int k = 0;
		long max_val = 0;
		long sum = 0;
		for (int i = 0; i < 100; i++) {
			if (level[i] > 0) {
				sum += level[i];
				k++;
			}

		}

		if (k != 1) {
			long peak_val = 0;
			for (int i = 0; i < 100; i++)
				if (level[i] > 0) {
					long g_k = level[i];
					if (g_k > max_val && (float) level[i] / sum > 0.2)
						max_val = g_k;
					if (g_k > peak_val) {
						max = i;
						peak_val = g_k;
					}
				}
		}
		return max;
	}


	/**
	 * Returns 101 bins of perceived brightness in percent, filled from every fifth array index
	 * where the mask image (src or its half-size copy) is opaque white, using the h.orig pixel at
	 * that same array index.
	 */
	private static int[] retreive_brightness_histogram(HS3 h, int[] src, boolean sample_half_size) {
		int level[] = new int[101];
		for (int i = 0; i < 101; i++) {
			level[i] = 0;
		}

		int[] scaled_pixels = null;
		int new_w = h.width;
		int new_h = h.height;
		if (sample_half_size) {
			// Sample from a half-size copy of the source
			new_w = h.width >> 1;
			// Nearest-neighbour scaling (filter false) keeps mask pixels pure white or black.
			new_h = h.height >> 1;

			Bitmap original = Bitmap.createBitmap(src, h.width, h.height, Bitmap.Config.ARGB_8888);

			Bitmap scaled = Bitmap.createScaledBitmap(original, new_w, new_h, false);

			scaled_pixels = new int[new_w * new_h];

			scaled.getPixels(scaled_pixels, 0, new_w,
					0, 0,
					new_w, new_h);

			scaled.recycle();
		}

		// Every 5th pixel that is white in the source counts towards the histogram
		for (int y = 0; y < (sample_half_size ? scaled_pixels.length : src.length); y += 5) {

			// The index is split into column and row of the sampled image's width.
			int index_x = y % new_w;
			int index_y = y / new_w;
			boolean draw = index_x < new_w && index_y < new_h;
			int point = -1;
			if (draw) {
				if (sample_half_size){
					point = scaled_pixels[y];
				}
				else {
					point = src[y];
				}

				 draw = (( point == Color.argb(255,255,255,255))) ? true : false ;
			}
			if (draw) {

				int paste_bc_col = 0;
				boolean ins1 = false;

				try {
					paste_bc_col = h.orig[y];
					ins1 = true;
				} catch (Exception e) {
					// Do Nothing
				}

				if (ins1) {
					int unsigned_red_byte = Color.red(paste_bc_col);
					int unsigned_green_byte = Color.green(paste_bc_col);
					int unsigned_blue_byte = Color.blue(paste_bc_col);

					HSP hsp = new HSP(unsigned_red_byte / 255f, unsigned_green_byte / 255f, unsigned_blue_byte / 255f);
					// HSP gives 0..1, so the percent is 0..100 and fits the 101 bins.
					int perceived_brightness = (int) (hsp.p * 100);
					if (perceived_brightness >= 0 && perceived_brightness <= 100) {
						if (perceived_brightness == 0) {
							level[0]++;
						} else {
							level[perceived_brightness]++;
						}
					}

				}

			}

		}

		return level;

	}

	/**
	 * Collects target and its direct children that have non-zero flags and renders them white on
	 * black. When none qualify, the empty list makes every pixel with an area white.
	 */
	private static int[] mask_black_white_invert_parent_area(HS3 h, int target) {
		ArrayList<Integer> monochome_id = new ArrayList<>();
		int cycle = 0;
		for (HS3.Area conv : h.areas) {
			if (cycle == target || conv.parent == target) {
				if (conv.flags != 0) {
					monochome_id.add(cycle);
				}
			}
			cycle++;
		}

		int[] monochrome_data = new int[monochome_id.size()];
		for (int i = 0; i < monochome_id.size(); i++) {
			monochrome_data[i] = monochome_id.get(i);
		}

		return mask_as_black_white(h, true, false, monochrome_data);
	}

	/**
	 * Builds a width x height ARGB image from the mask. An empty or null target selects every id.
	 * When isalterable, selected pixels become white and the rest black (inverted swaps), with
	 * no-area pixels (255) always on the unselected side. Otherwise selected pixels copy orig and
	 * the rest are black.
	 */
	private static int[] mask_as_black_white(HS3 h, boolean isalterable, boolean invertedcolors, int[] target) {
		long time = System.currentTimeMillis();
		int[] saved_image_data = new int[h.width * h.height];
		Rect rect = new Rect(0, 0, h.width, h.height);
		int white_color = Color.argb(255, 255, 255, 255);
		int black_color = Color.argb(255, 0, 0, 0);

		int bytesPerMaskRow = ((h.width + 3) & ~3);
		// Skips the row padding: width 5 gives stride 8 and 3 bytes skipped per row.
		int my_shr = bytesPerMaskRow - rect.width();
		int mask_p = ((rect.top) * bytesPerMaskRow) + rect.left;
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int area_p = ((int) (h.mask[mask_p++]) - 1) & 0xFF;

				// rect covers the whole image, so this is the plain row-major pixel index.
				int saved_color_p = (rect.width() * y) + x;

				boolean ins = false;

				//search method
				if (target != null && target.length != 0) {
					for (int block = 0; block < target.length; block++) {
						if (target[block] == area_p) {
							ins = true;
							break;
						}
					}
				} else {
					ins = true;
				}
				//end search method

				if (isalterable) {

					if (invertedcolors) {
						if (ins == false || area_p == 255) {
							saved_image_data[saved_color_p] = white_color;
						} else {
							saved_image_data[saved_color_p] = black_color;
						}

					} else {
						if (ins == true && area_p != 255) {
							saved_image_data[saved_color_p] = white_color;
						} else {
							saved_image_data[saved_color_p] = black_color;
						}
					}
				} else {
					if (ins == true) {

						saved_image_data[saved_color_p] = h.orig[saved_color_p];

					} else {
						saved_image_data[saved_color_p] = black_color;
					}
				}
			}
			mask_p += my_shr;
		}

		Log.e("[ BLACK WHITE MASK ]", (System.currentTimeMillis() - time) / 1000d + "s");

		return saved_image_data;
	}

	/**
	 * One quad corner for pmap_poly: its image position sx, sy and the texture coordinate u, v it
	 * maps to.
	 */
	static final class poly_vert {
		float sx;
		float sy;
		float u;
		float v;
	}

}
