/*
 * Holds one painted area as a mask placed at an offset inside a larger image, and recolours the
 * image pixels under that mask. prepare intersects the reference mask with the erase region, or
 * for erase layers cuts the mask out of that region. It then keeps the result, turns its set
 * pixels into a list of flat image offsets and registers the area with BlendLayer to get a key.
 * render and secondary_render walk only those offsets. render mixes each stencil pixel with a flat
 * colour or a tiled texture through HS3Render and caches results per input pixel, while
 * secondary_render scales the colour by the stencil's brightness against an autolevel fetched with
 * that key. Layers form a tree whose children inherit the render config, and a timing array
 * collects nanosecond totals across these calls.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.norretix.colourdesign.custom_classes.SparseFixedArray;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.http_post_handler;
import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;
import com.norretix.colourdesign.package_spectrum_core.subpackage_utils.util.Convert;
import com.norretix.colourdesign.package_utils.bitmap_utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Subclasses supply getMomento; the state below is filled by prepare and read by both render
 * methods, so prepare must run before either of them.
 */
public abstract class StrokePaintLayer implements PaintLayer {
    private static final String TAG = StrokePaintLayer.class.getSimpleName();

    /**
     * Render configuration handed to HS3Render.retreive_output_hsv for every pixel in render;
     * addChildLayer copies it onto each child.
     */
    public HS3Render.render_config mAlgX = HS3Render.render_config.ALT2e;

    /**
     * Set by prepare to the mask's local bounds, with origin 0,0 rather than the layer offset.
     */
    private Rect mMaskRect;
    public Mat intersectMask;

    /**
     * xOffset and yOffset place the mask's top-left corner inside the full image; the prepare roi,
     * generateRenderPath and collision all add them.
     */
    public ArrayList<PaintLayer> mChildren;
    protected int xOffset;
    protected int yOffset;

    private PaintLayer mParent;

    protected boolean autoBlended;
    protected Mat autoBlendMask;
    private String mName;
    private boolean isChild;
    /**
     * Key returned by BlendLayer.insert in prepare and passed back to BlendLayer.requestAutolevel
     * in secondary_render.
     */
    protected int blendLayerKey;
    /**
     * Flat offsets (x + stride * y) into the full image for every non-zero pixel of
     * subMaskForAutolevel, in row-major scan order; both render methods touch only these pixels.
     */
    protected int[] renderPath;

    /**
     * When true, prepare removes this mask from the erase region, and both render methods return
     * without drawing.
     */
    protected boolean erase = false;

    /**
     * Stencil mask.
     */
    protected Mat referenceSubmask;

    /**
     * Mask for autolevel.
     */
    protected Mat subMaskForAutolevel;

    private ArrayList<Integer> _col_cache_keys = new ArrayList<>();
    private ArrayList<int[]> _col_cache_values = new ArrayList<>();
    /**
     * Per-render cache from packed stencil pixel to the RGBA result for a flat colour; it is
     * cleared at the start of render, so entries never outlive one pass.
     */
    private SparseFixedArray _col_cache_imp = new SparseFixedArray();
    private SparseArray<int[]> _col_cache = new SparseArray<>();
    private HashMap<Integer, int[]> _col_cache_map = new HashMap<>();
    /**
     * Per-render cache keyed first by texture pixel colour, then by packed stencil pixel, because
     * a texture gives each pixel its own target colour.
     */
    private SparseArray<SparseArray<int[]>> _tex_cache = new SparseArray<>();

    /**
     * Scratch HSB values reused for each pixel instead of allocating: first holds the target
     * colour and receives the result, second holds the stencil pixel.
     */
    private HS3Render.HSB first = new HS3Render.HSB();
    private HS3Render.HSB second = new HS3Render.HSB();

    protected SpectrumColor color;

    private String AID;

    public static final int TIMING_TOTAL = 0;
    public static final int TIMING_PREPARE = 1;
    public static final int TIMING_RENDER = 2;
    public static final int TIMING_HISTOGRAM = 3;
    public static final int TIMING_COLORIZE = 4;
    public static final int TIMING_FANCYCLIP = 5;
    public static final int TIMING_CHANGED = 6;
    public static final int TIMING_ACQUISITION = 7;
    public static final int TIMING_PIXELFETCH = 8;
    public static final int TIMING_PIXELPUT = 9;
    public static final int TIMING_RENDER_ITER = 10;

    /**
     * Indexed by the TIMING_ constants and allocated only by resetTimers, which prepare calls, so
     * printTimers and secondary_render need prepare to have run.
     */
    protected long[] timings;

    public void resetTimers() {
        // Eleven slots, one for each TIMING_ index from 0 to 10.
        timings = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public void printTimers() {
        long total, prep, changed, render, render_loop, acq, pix_fetch, pix_put, hist, colorize, fancy;
        total = timings[TIMING_TOTAL];
        prep = timings[TIMING_PREPARE];
        changed = timings[TIMING_CHANGED];
        render = timings[TIMING_RENDER];
        render_loop = timings[TIMING_RENDER_ITER];
        acq = timings[TIMING_ACQUISITION];

        pix_fetch = timings[TIMING_PIXELFETCH];
        pix_put = timings[TIMING_PIXELPUT];
        hist = timings[TIMING_HISTOGRAM];

        colorize = timings[TIMING_COLORIZE];
        fancy = timings[TIMING_FANCYCLIP];
        // Values are raw nanosecond sums from System.nanoTime, logged at error level.
        Log.e(TAG, "Total time:    " + total + "\n" +
                "Preparation:   " + prep + "\n" +
                "Changed:       " + changed + "\n" +
                "Rendering:     " + render + "\n" +
                "Rendering loop:" + render_loop + "\n" +
                "Acquisition:   " + acq + "\n" +
                "Pixel fetch:   " + pix_fetch + "\n" +
                "Pixel put:     " + pix_put + "\n" +
                "Histogram:     " + hist + "\n" +
                "Colouring:     " + colorize + "\n" +
                "Fancy Clip:    " + fancy + "\n");

    }

    public StrokePaintLayer() {
        autoBlended = false;
        isChild = false;
        mName = "Area Name";
        mChildren = new ArrayList<>();
        // -1 stays the AID until setAID is called.
        AID = "-1";
    }

    @Override
    public HS3Render.render_config getAlgX() {
        return mAlgX;
    }

    @Override
    public void setRect(Rect rect) {
        mMaskRect = rect;
    }

    @Override
    public Rect getRect() {
        return mMaskRect;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isTexture() {
        return false;
    }

    @Override
    public boolean isErase() {
        return erase;
    }

    @Override
    public void setAID(String aid) {
        AID = aid;
    }

    @Override
    public String getAID() {
        return AID;
    }

    @Override
    public void setColor(SpectrumColor color) {
        this.color = color;
    }

    @Override
    public boolean isAutoBlended() {
        return autoBlended;
    }

    @Override
    public void setAutoBlended(boolean toggle) {
        autoBlended = toggle;
    }

    @Override
    public void setAutoBlendMask(Mat mask) {
        autoBlendMask = mask;
    }

    @Override
    public SpectrumColor getColor() {
        return color;
    }

    @Override
    public boolean pointClear(int offset) {
        boolean result = true;

        // Linear scan: returns false when this layer paints the offset and true otherwise, so each
        // call costs up to renderPath.length comparisons.
        for (int px : renderPath) {
            if (px == offset) {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public void addChildLayer(PaintLayer child) {
        // The cast means every child must be a StrokePaintLayer, or a ClassCastException is thrown
        // after setChild has already linked it; the child then takes this layer's render config.
        child.setChild(this, true);
        ((StrokePaintLayer) (child)).mAlgX = mAlgX;
        mChildren.add(child);
    }

    @Override
    public void setChild(PaintLayer parent, boolean ischild) {
        this.isChild = ischild;
        this.mParent = parent;
    }

    @Override
    public PaintLayer getParent() {
        return mParent;
    }

    @Override
    public ArrayList<PaintLayer> getChildren() {
        return mChildren;
    }

    @Override
    public boolean isChild() {
        return isChild;
    }

    @Override
    public Bitmap getThumbnail() {
        Bitmap b = null;

        try {
            // The bitmap size comes from subMaskForAutolevel while the pixels come from the
            // reference mask, so the two must match for matToBitmap to fill it.
            b = Bitmap.createBitmap(
                    subMaskForAutolevel.cols(),
                    subMaskForAutolevel.rows(),
                    Bitmap.Config.ARGB_8888
            );

            Utils.matToBitmap(getRefMask(), b);

            int DIMENSION_HORIZONTAL = 255;
            int DIMENSION_VERTICAL = 255;

            // The longer side becomes 255 and the other keeps the aspect ratio; e.g. 600x300 gives
            // 255 by 127 (255 / 2.0 = 127.5, truncated).
            if (b.getWidth() > b.getHeight()) {
                DIMENSION_HORIZONTAL = 255;
                DIMENSION_VERTICAL = (int) (DIMENSION_HORIZONTAL / ((double) b.getWidth() / b.getHeight()));
            } else {
                DIMENSION_VERTICAL = 255;
                DIMENSION_HORIZONTAL = (int) (DIMENSION_VERTICAL / ((double) b.getHeight() / b.getWidth()));
            }

            b = Bitmap.createScaledBitmap(b,DIMENSION_HORIZONTAL,DIMENSION_VERTICAL,false);

            return b;
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    public void prepare(Submask submask, Mat refImage, Mat eraseRegion) {
        // Timers restart here, so timings cover one prepare plus the renders that follow it.
        resetTimers();

        // colorCache is static and shared by all layers; each colour id gets its own empty table.
        if (colorCache == null) {
            colorCache = new SparseArray<>();
        }

        if (colorCache.get(color.getId()) == null) {
            colorCache.put(color.getId(), new SparseArray<SparseArray<Integer>>());
        }

        long tstart = System.nanoTime();

        // Region of the full image covered by the reference mask, placed at the layer offset.
        org.opencv.core.Rect roi = new org.opencv.core.Rect(xOffset, yOffset, getRefMask().cols(), getRefMask().rows());

        // An OpenCV submatrix shares memory with eraseRegion, so writing to it changes the
        // caller's erase region.
        Mat eraseRegionHead = new Mat(eraseRegion, roi);
        Mat workingHead = new Mat(getRefMask().rows(), getRefMask().cols(), getRefMask().type());

        // Erase layer: clears the mask's pixels from the shared erase region and stops, so no
        // render path or blend key is built.
        if (erase) {
            Mat mask2 = new Mat();
            Core.bitwise_not(getRefMask(), mask2);
            Core.bitwise_and(eraseRegionHead, mask2, eraseRegionHead);
            return;
        } else {
            // Painted pixels are those in the reference mask that are still set in the erase
            // region.
            Core.bitwise_and(getRefMask(), eraseRegionHead, workingHead);
        }

        // First prepare: keep the working mask and build the render path from its non-zero pixels.
        if (subMaskForAutolevel == null) {
            subMaskForAutolevel = new Mat();
            workingHead.copyTo(subMaskForAutolevel);
            workingHead.release();

            // Sized to the exact non-zero count so that generateRenderPath fills every slot.
            renderPath = new int[Core.countNonZero(subMaskForAutolevel)];
            generateRenderPath(eraseRegion.width());
        } else {
            // Later prepares rebuild the path only when the masked region differs; otherwise the
            // old renderPath is kept.
            if (regionChanged(subMaskForAutolevel, workingHead)) {
                workingHead.copyTo(subMaskForAutolevel);
                workingHead.release();

                renderPath = new int[Core.countNonZero(subMaskForAutolevel)];

                generateRenderPath(eraseRegion.width());
            }
        }

        // The rect is in mask-local coordinates with origin 0,0.
        setRect(new Rect(0, 0, subMaskForAutolevel.cols(), subMaskForAutolevel.rows()));

        // Derive the texture scale from the pending scaled rect once the mask dimensions are known
        if (color.mColour.isTexture() && getScaleX() == -1.0f && PaintCanvas.mTextureScaledRect != null) {
            // A scale of -1.0 marks one not yet set, and the pending rect is nulled, so only the
            // first prepare after it is set applies it; e.g. a 400 px wide rect over a 200 px wide
            // mask gives scaleX 2.0.
            float new_scalex = (float)PaintCanvas.mTextureScaledRect.width() / subMaskForAutolevel.cols();
            float new_scaley = (float)PaintCanvas.mTextureScaledRect.height() / subMaskForAutolevel.rows();
            setScaleX(new_scalex);
            setScaleY(new_scaley);
            PaintCanvas.mTextureScaledRect = null;
        }

        // Registers the masked area and colour with BlendLayer; secondary_render later uses the
        // returned key to request the autolevel.
        blendLayerKey = BlendLayer.insert(eraseRegion.size(), subMaskForAutolevel, roi, color);

        timings[StrokePaintLayer.TIMING_PREPARE] += System.nanoTime() - tstart;
    }

    private void generateRenderPath(int stride) {
        // buffer holds one byte per pixel, so the mask is read as a single-channel 8-bit image.
        int size = subMaskForAutolevel.cols() * subMaskForAutolevel.rows();
        byte[] buffer = new byte[size];

        subMaskForAutolevel.get(0, 0, buffer);
        int path_index = 0;

        int cols = subMaskForAutolevel.cols();

        for (int i = 0; i < size; i++) {
            if (buffer[i] == 0) continue;

            // Converts a mask index to a full-image offset: with cols 10, offset (5,2) and stride
            // 100, i = 23 gives x 8, y 4 and pos 408.
            int x = (xOffset + (i % cols));
            int y = (yOffset + (i / cols));
            int pos = x + (stride * y);
            renderPath[path_index] = pos;
            path_index++;
        }
    }

    @Override
    public boolean collision(Point point) {
        try {
            // The point is first tested against the mask's placed rect, then converted to a
            // mask-local row and column to read the first channel.
            return point.inside(new org.opencv.core.Rect(xOffset, yOffset, subMaskForAutolevel.width(), subMaskForAutolevel.height())) &&
                    subMaskForAutolevel.get((int) point.y - yOffset, (int) point.x - xOffset)[0] > 0;
        } catch (NullPointerException e) {
            // With no mask allocated, the NullPointerException is caught and the point counts as a
            // hit.
            return true;
        }
    }

    /**
     * Texture colours for the whole paint image, indexed by the same flat offsets as renderPath;
     * render empties it when it finishes.
     */
    int[] texture_pixels;

    @Override
    public void render(byte[] mask, byte[] output, int width, int height) {
        // Caches are cleared before the erase check, so an erase layer also drops them.
        _col_cache.clear();
        _col_cache_imp.clear();
        _tex_cache.clear();

        if (erase) {
            return;
        }

        long t1 = System.currentTimeMillis();

        boolean is_texture = false;

        int source, dest;
        source = dest = 0;

        // Get target colour
        int parsed_colour = Color.parseColor("#" + color.mColour.mSRGB);

        // The hex string in mSRGB is parsed with a '#' prefix; for textures, each pixel's colour
        // from texture_pixels replaces it.
        if (color.mColour.isTexture()) {
            // The buffer is sized to the paint image, whose width must equal the stride used to
            // build renderPath for the offsets to line up.
            int bitmap_width = SingletonModel.getCurrentPaintImage().getWidth();
            int bitmap_height = SingletonModel.getCurrentPaintImage().getHeight();
            texture_pixels = new int[bitmap_width * bitmap_height];
            Bitmap overlay = null;

            overlay = cms_calls.getTextureImage(color.mColour.mId);

            // When the texture is not available locally, it is fetched as base64 from
            // data[0].data.base64 of the JSON reply; any failure returns with output untouched.
            if (overlay == null) {
                String cmd = "cmd=getPrivAsset&by=" + DataStore.get().getMemoryType().getImageQuarterValue() + "&type=colours_origfile&b64=1&id=" + color.mColour.mId + "&c=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId() + "&rev=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev() + "&lang_id=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();

                http_post_handler responseData = new http_post_handler();
                String json_string = responseData.getPostData(DataStore.get().getCurrentUrl(), cmd);

                try {

                    JSONObject json_object = new JSONObject(json_string);

                    json_object_wrapper obj = new json_object_wrapper(json_object);

                    JSONArray data = obj.getJsonArray("data");

                    JSONObject image = data.getJSONObject(0);
                    JSONObject data_arr = image.getJSONObject("data");

                    String base64 = data_arr.getString("base64");
                    byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                    overlay = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }


            // Texture width follows the mask width times scaleX, and its height keeps the
            // texture's aspect ratio; e.g. 200 mask cols, scale 1.5 and a 600x400 texture give
            // 300x200.
            int max_width = (int) (subMaskForAutolevel.cols() * getScaleX());

            float ratio = (float) overlay.getWidth() / (float) overlay.getHeight();
            int scaled_height = (int) ((float) max_width / ratio);

            Rect zoomRect = new Rect(0, 0, max_width, scaled_height);

            // mTexScale then sizes a single tile inside that area; e.g. 0.5 turns 300x200 into
            // 150x100.
            overlay = Bitmap.createScaledBitmap(overlay, (int)((double)zoomRect.width() * color.mColour.mTexScale), (int)((double)zoomRect.height() * color.mColour.mTexScale), false);

            // A zero-size zoom rect skips this first tileBitmap step.
            if (zoomRect.width() > 0 && zoomRect.height() > 0) {
                overlay = bitmap_utils.tileBitmap(overlay, new android.graphics.Point(zoomRect.width(), zoomRect.height()));
            }

            // Tile across the whole paint image
            overlay = bitmap_utils.tileBitmap(overlay, new android.graphics.Point(SingletonModel.getCurrentPaintImage().getWidth(), SingletonModel.getCurrentPaintImage().getHeight()));
            overlay.getPixels(texture_pixels, 0, SingletonModel.getCurrentPaintImage().getWidth(), 0, 0, SingletonModel.getCurrentPaintImage().getWidth(), SingletonModel.getCurrentPaintImage().getHeight());
            // The bitmap is recycled once its pixels have been copied into texture_pixels.
            overlay.recycle();
            is_texture = true;
        }

        int stencil_pixel;

        int i = 0;

        while (i < renderPath.length) {
            // mask and output hold four bytes per pixel, so the flat offset is multiplied by 4.
            source = renderPath[i] * 4;

            int[] col_result = null;

            // Pack the RGBA source bytes as ARGB
            stencil_pixel = (((mask[source + 3] & 0xFF) & 0xFF) << 24 | ((mask[source + 0] & 0xFF) & 0xFF) << 16 | ((mask[source + 1] & 0xFF) & 0xFF) << 8 | ((mask[source + 2] & 0xFF) & 0xFF));

            // Bytes R 10, G 20, B 30, A 255 pack to 0xFF0A141E, which keys both caches.
            if (is_texture) {
                parsed_colour = texture_pixels[renderPath[i]];

                // Three cases: a hit at both levels, a known texture colour without this stencil
                // pixel, or a new texture colour that needs its own inner table.
                if (_tex_cache.get(parsed_colour, null) != null) {
                    if ((_tex_cache.get(parsed_colour).get(stencil_pixel)) != null) {
                        col_result = _tex_cache.get(parsed_colour).get(stencil_pixel);
                    } else {
                        first.addCol(parsed_colour);
                        second.addCol(stencil_pixel);

                        try {
                            // A thrown exception is swallowed, and first.to_colour() is still read
                            // afterwards.
                            first.hsb = HS3Render.retreive_output_hsv(second, first, mAlgX);
                        } catch (Exception e) {}

                        col_result = Convert.convertIntToRGBAArray(first.to_colour());
                        _tex_cache.get(parsed_colour).put(stencil_pixel, col_result);
                    }
                } else {
                    first.addCol(parsed_colour);
                    second.addCol(stencil_pixel);

                    try {
                        first.hsb = HS3Render.retreive_output_hsv(second, first, mAlgX);
                    } catch (Exception e) {}

                    col_result = Convert.convertIntToRGBAArray(first.to_colour());
                    _tex_cache.put(parsed_colour, new SparseArray<int[]>());
                    _tex_cache.get(parsed_colour).put(stencil_pixel, col_result);
                }
            } else {
                // With a flat colour, every pixel shares one target, so the stencil pixel alone is
                // the cache key.
                col_result = _col_cache_imp.fetch(stencil_pixel);

                if (col_result == null) {
                    first.addCol(parsed_colour);
                    second.addCol(stencil_pixel);

                    try {
                        first.hsb = HS3Render.retreive_output_hsv(second, first, mAlgX);
                    } catch (Exception e) {}

                    col_result = Convert.convertIntToRGBAArray(first.to_colour());
                    _col_cache_imp.put(stencil_pixel, col_result);
                }
            }

            // Opaque white is used whenever no result was produced.
            if (col_result == null) {
                col_result = new int[]{255, 255, 255, 255};
            }

            // The result goes to the same pixel position it was read from, as four bytes in
            // col_result's order.
            dest = source;
            output[dest++] = (byte) col_result[0];
            output[dest++] = (byte) col_result[1];
            output[dest++] = (byte) col_result[2];
            output[dest++] = (byte) col_result[3];

            i++;
        }

        // Drops the full-size texture buffer.
        texture_pixels = new int[0];
        _col_cache.clear();
        _col_cache_keys.clear();
        _col_cache_values.clear();
        _tex_cache.clear();

        long t2 = System.currentTimeMillis();

        // Wall-clock milliseconds converted to seconds.
        Log.e("[ RENDERER ]", "Render completed in time: " + (double)(t2 - t1) / 1000.0 + "s");
    }

    /**
     * Alternative pass that writes one packed ARGB int per pixel, at the flat offset itself rather
     * than four bytes; it needs prepare to have set renderPath, blendLayerKey and timings.
     */
    public void secondary_render(byte[] mask, int[] output, int width, int height) {

        Log.e("[ RENDERER ]", "Starting render... ");

        if (erase) {
            return;
        }

        int i = 0;

        org.opencv.core.Rect roi = new org.opencv.core.Rect(xOffset, yOffset, referenceSubmask.cols(), referenceSubmask.rows());

        long tstart = System.nanoTime();

        Log.e("[ RENDERER ]", "Requesting autolevel... ");
        // One autolevel covers the whole layer, looked up with the key from prepare.
        int autolevel = BlendLayer.requestAutolevel(blendLayerKey);


        Log.e("[ RENDERER ]", "Applying colour... ");

        for (i = 0; i < renderPath.length; i++) {
            long tstart3 = System.nanoTime();

            int px = renderPath[i];

            int source_pos = px * 4;

            // Mask bytes are R, G, B, A at offsets 0 to 3, repacked as ARGB.
            int source_color = Color.argb(mask[source_pos + 3] & 0xFF, mask[source_pos + 0] & 0xFF, mask[source_pos + 1] & 0xFF, mask[source_pos + 2] & 0xFF);
            int adjusted_colour = getColorForAutolevelReferenceImpl(color.getColor(), autolevel, source_color);
            output[px] = adjusted_colour;
            timings[TIMING_RENDER_ITER] += System.nanoTime() - tstart3;
        }

        Log.e("[ RENDERER ]", "Render completing... ");

        long tend = System.nanoTime();
        timings[TIMING_RENDER] += tend - tstart;
        // The total is the sum of render and prepare time and is overwritten on each call.
        timings[TIMING_TOTAL] = timings[TIMING_RENDER] + timings[TIMING_PREPARE];

        printTimers();
    }

    /**
     * XOR marks every differing byte, and any non-zero count means the region changed; in that
     * case origin is overwritten with updated as a side effect.
     */
    public boolean regionChanged(Mat origin, Mat updated) {
        long tstart = System.nanoTime();

        Mat reg = new Mat();
        Core.bitwise_xor(origin, updated, reg);

        boolean result = Core.countNonZero(reg) > 0;

        if (result) {
            updated.copyTo(origin);
        }

        reg.release();

        timings[StrokePaintLayer.TIMING_CHANGED] += System.nanoTime() - tstart;
        return result;
    }

    /**
     * Static: one table for all layers, keyed by colour id; calling release on any layer sets it
     * to null for every layer.
     */
    static protected SparseArray<SparseArray<SparseArray<Integer>>> colorCache = null;

    /**
     * Computes color_part * shadow / autolevel in 16.16 fixed point: 128 with autolevel 255 and
     * shadow 510 gives 8388608 / 255 = 32896, times 510, shifted back to 255. An autolevel of 0
     * throws ArithmeticException.
     */
    private int getColorPartForLevelAndShadow(int color_part, int autolevel, int shadow) {
        int part = color_part;
        part <<= 16;
        part /= autolevel;
        part *= shadow;
        part >>= 16;

        return part;
    }


    /**
     * Lazily creates a 1x1 four-channel placeholder, so callers get a Mat before a real mask is
     * set.
     */
    public Mat getRefMask() {
        if (referenceSubmask == null) {
            referenceSubmask = new Mat(1, 1, CvType.CV_8UC4);
        }

        return referenceSubmask;
    }

    public Mat getIntersectMask() {
        return intersectMask;
    }

    public void setIntersectMask(Mat mask) {
        this.intersectMask = mask;
    }

    /**
     * Scales each colour channel by the source's brightness (its RGB sum) over autolevel, then
     * clips channels above 255 with fancyClip while keeping their order.
     */
    public int getColorForAutolevel(int colour, int autolevel, int source) {
        long timeStart = System.nanoTime();

        // Get ratios for RGB
        int[] rgb_values = Convert.convertIntToRGBAArray(colour);
        int[] source_rgb = Convert.convertIntToRGBAArray(source);

        // The sum of three channels, from 0 to 765.
        int source_shadow = (source_rgb[0] + source_rgb[1] + source_rgb[2]);

        int r = getColorPartForLevelAndShadow(rgb_values[0], autolevel, source_shadow);
        int g = getColorPartForLevelAndShadow(rgb_values[1], autolevel, source_shadow);
        int b = getColorPartForLevelAndShadow(rgb_values[2], autolevel, source_shadow);

        int[] levels = new int[]{ r, g, b };
        int[] rgb = new int[]{ 0, 1, 2 };

        int v = 0;

        // Order channel indices by ascending level
        do {
            // Bubble sort of indices that restarts after each swap and stops when v reaches 2;
            // levels {300,100,200} end as rgb {1,2,0}.
            int v1 = rgb[v];
            int v2 = rgb[v + 1];

            if (levels[v1] > levels[v2]) {
                rgb[v] = v2;
                rgb[v + 1] = v1;
                v = 0;
            } else {
                v++;
            }
        } while (v < 2);

        // fancyClip takes and returns values in ascending order, and rgb writes each one back to
        // its original channel.
        int[] fancy = fancyClip(levels[rgb[0]], levels[rgb[1]], levels[rgb[2]]);
        rgb_values = new int[]{ 0, 0, 0 };
        rgb_values[rgb[0]] = fancy[0];
        rgb_values[rgb[1]] = fancy[1];
        rgb_values[rgb[2]] = fancy[2];

        int alpha = 255;
        timings[StrokePaintLayer.TIMING_COLORIZE] += System.nanoTime() - timeStart;

        return Color.argb(alpha, rgb_values[0], rgb_values[1], rgb_values[2]);
    }

    /**
     * Integer-only form of getColorForAutolevel with no arrays or timing; the overflow clip is
     * written out for each channel ordering.
     */
    public int getColorForAutolevelReferenceImpl(int colour, int autolevel, int source) {
        int a = 0xFF;

        // Get ratios for RGB, in 16.16 fixed point
        int r = (colour & 0xFF0000) / autolevel;
        // Red already sits at bit 16 and needs no shift, while green and blue are shifted up to
        // the same scale; e.g. colour 0xFF8040, autolevel 255 and a source sum of 510 give r 510,
        // g 255, b 127.
        int g = ((colour & 0x00FF00) << 8) / autolevel;
        int b = ((colour & 0x0000FF) << 16) / autolevel;

        int source_shadow = ((source >> 16) & 0xFF) + ((source >> 8) & 0xFF) + (source & 0xFF);

        r = (r * source_shadow) >> 16;
        g = (g * source_shadow) >> 16;
        b = (b * source_shadow) >> 16;

        int max, min;


        int x = r > g ? r : g;
        max = x > b ? x : b;

        // Clip overflowing channels: the max channel becomes 255 and the others are lifted towards it
        if (max > 255) {
            // With r 510, g 255, b 127, min is b, so max_min 383 and mid_min 128 give b = (892*383
            // - 511*255) / 638 = 331 and g = 331 - 25 = 306; both are clamped, and the pixel ends
            // white.
            x = r < g ? r : g;
            min = x > b ? b : x;

            if (min < 255) {
                // Branches on which channel is max and which is min, leaving the third as the
                // middle; the min channel gets the formula, and the middle is raised toward 255 by
                // its share mid_min/max_min of the gap.
                if (max == r) {
                    if (min == g) {
                        int max_min = r - g;
                        int mid_min = b - g;
                        g = ((r + b + g) * max_min - (max_min + mid_min) * 255) / (max_min + r - b);
                        b = g + (255 - g) * mid_min / max_min;
                    } else {
                        int max_min = r - b;
                        int mid_min = g - b;
                        b = ((r + g + b) * max_min - (max_min + mid_min) * 255) / (max_min + r - g);
                        g = b + (255 - b) * mid_min / max_min;
                    }

                    if (b > 255) {
                        b = 255;
                    }

                    if (g > 255) {
                        g = 255;
                    }
                    r = 255;
                } else if (max == g) {
                    if (min == b) {
                        int max_min = g - b;
                        int mid_min = r - b;
                        b = ((g + r + b) * max_min - (max_min + mid_min) * 255) / (max_min + g - r);
                        r = b + (255 - b) * mid_min / max_min;
                    } else {
                        int max_min = g - r;
                        int mid_min = b - r;
                        r = ((g + b + r) * max_min - (max_min + mid_min) * 255) / (max_min + g - b);
                        b = r + (255 - r) * mid_min / max_min;
                    }

                    if (b > 255) {
                        b = 255;
                    }
                    if (r > 255) {
                        r = 255;
                    }
                    g = 255;
                } else {
                    if (min == r) {
                        int max_min = b - r;
                        int mid_min = g - r;
                        r = ((b + g + r) * max_min - (max_min + mid_min) * 255) / (max_min + b - g);
                        g = r + (255 - r) * mid_min / max_min;
                    } else {
                        int max_min = b - g;
                        int mid_min = r - g;
                        g = ((b + r + g) * max_min - (max_min + mid_min) * 255) / (max_min + b - r);
                        r = g + (255 - g) * mid_min / max_min;
                    }

                    if (g > 255) {
                        g = 255;
                    }

                    if (r > 255) {
                        r = 255;
                    }
                    b = 255;
                }
            } else {
                // When every channel is 255 or more, the pixel is plain white.
                r = g = b = 255;
            }
        }

        return Color.argb(a, r, g, b);
    }

    /**
     * Takes channels already sorted ascending. When the largest exceeds 255, it returns the
     * recomputed lowest and middle, each capped at 255, and 255 for the top; otherwise it returns
     * the input unchanged. After the two assignments, mid holds the new lowest value and min the
     * new middle, matching result positions 0 and 1.
     */
    private int[] fancyClip(int min, int mid, int max) {
        long tstart = System.nanoTime();
        int[] result = null;

        if (max > 255) {
            if (min < 255) {
                int max_min = max - min;

                int mid_min = mid - min;
                mid = ((max + mid + min) * max_min - (max_min + mid_min) * 255) / (max_min + max - mid);
                min = mid + (255 - mid) * mid_min / max_min;
                result = new int[]{ Math.min(255, mid), Math.min(255, min), 255 };
            } else {
                result = new int[]{ 255, 255, 255 };
            }
        } else {
            result = new int[]{ min, mid, max };
        }

        timings[StrokePaintLayer.TIMING_FANCYCLIP] += System.nanoTime() - tstart;
        return result;
    }

    @Override
    public abstract CommandMomento getMomento();

    @Override
    public void release() {
        // Releases both native mask buffers, then nulls the static colorCache shared by every
        // layer.
        if (referenceSubmask != null) {
            referenceSubmask.release();
        }

        if (subMaskForAutolevel != null) {
            subMaskForAutolevel.release();
        }

        colorCache = null;
    }
}
