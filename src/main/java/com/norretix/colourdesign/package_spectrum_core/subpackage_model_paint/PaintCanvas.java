/*
 * Keeps a photo and the stack of paint layers laid over it, turns user commands into layer
 * changes, and renders the result to the screen and to a saved project record. Commands go through
 * execute, undo and redo, which change paintLayerChain and the slice lists and then start an
 * AsyncRender; its background cachePanic re-prepares every layer against the current slice mask,
 * and render rebuilds compositeLayer, while the rendering flag holds off new commands until
 * onPostExecute clears it. draw composes background, compositeLayer and the working overlay of the
 * current mode on every frame. setBackground has to run before drawing or rendering, because it
 * allocates the bitmaps and OpenCV mats the other methods share. generateSaveData encodes the
 * areas as a run-length index mask that load_save_data decodes back into layers, and a seek bar
 * drives a texture scaling preview.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.AndroidFXAA;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.DefaultMask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeAlgCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorsCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeScaleCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CreateSliceCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.EraseMagicCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ModifySliceCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.UnlinkCommand;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Also serves as the seek bar listener while a texture is being sized: startTextureScaling
 * registers this object, and onProgressChanged resizes the preview rectangle.
 */
public class PaintCanvas implements SeekBar.OnSeekBarChangeListener
{
	private static final int SRC = 0;
	private static final String TAG = "PaintCanvas";
	private static final int TGT = 1;

	/**
	 * Working modes chosen through setWorkingMode; draw and renderWithPoints pick the overlay to
	 * paint from them, and only WORKING_SLICE runs the dash animation.
	 */
	public static final int WORKING_BRUSH = 0;
	public static final int WORKING_POLY = 1;
	public static final int WORKING_SLICE = 2;
	public static final int WORKING_POLY_DELETE = 3;
	public static final int WORKING_SLICE_DELETE = 4;
	public static final int WORKING_MAGIC_SUBMASK = 5;
	public static final int WORKING_SLICE_SUBMASK = 6;

	/**
	 * Callbacks to the hosting view: onRenderFinished fires on the UI thread after each
	 * AsyncRender, onSliceAnimation on every frame of the dashed slice animation.
	 */
	public interface OnRenderFinishedListener
    {
        void onRenderFinished();
        void onSliceAnimation();
    }

	/**
	 * Percent of the paint image width that one seek bar step adds to the texture preview; at 1.5,
	 * a 2000 pixel wide image gives 30 pixels per step.
	 */
	private float max_width_percent = 1.5f;
	/**
	 * True between startTextureScaling and endTextureScaling.
	 */
	public boolean isSizing = false;

	/**
	 * Raw RGBA bytes of the background, rows × cols × 4, handed to every layer's render as the
	 * source colours.
	 */
	private byte[] colorFull;
	/**
	 * Single-channel grayscale copy of the background; its size sets the size of the slice masks
	 * and the all-ones masks in cachePanic, and BlendLayer.calcAutolevel reads it.
	 */
	private Mat grayFull;

	/**
	 * Reused RGBA scratch mat: render and generateSaveData load a blank bitmap into it, take its
	 * bytes as the paint buffer, and write the painted bytes back.
	 */
	private Mat target;
	private PaintLayer mActiveLayer;
	private PaintLayer mLastLayer;
	private Boolean renderFXAA = true;
	/**
	 * Longer side over shorter side of the metre texture, cut to a whole number before it is
	 * stored.
	 */
	private double mTextureRatio;
	private int scale_x;
	private int scale_y;
	private ObjectAnimator sliceAnimator;

	public void setActiveLayer(PaintLayer active)
	{
		mActiveLayer = active;
	}

	public PaintLayer getActiveLayer()
	{
		return mActiveLayer;
	}

    /**
     * Returns the length as a fraction of the gesture controller's sheet width; a length of 150 on
     * a sheet 600 wide gives 0.25.
     */
    public float getScale(float length){
        return length / SingletonModel.getImageGestureController().sheet.width();
    }

    /**
     * Target of the "slicePhase" property animated by sliceAnimator; moving the dash phase from 0
     * to 15, one whole 10 on / 5 off dash cycle, makes the slice lines crawl.
     */
    public void setSlicePhase(float phase)
    {
        slicePaint.setPathEffect(new DashPathEffect(new float[]{10f, 5f}, phase));
    }

    /**
     * Clears layers, both command stacks, all slice lists and both hotspot lists, then cachePanic
     * rebuilds an empty composite so the screen shows the bare background.
     */
    public void reset()
    {
        paintLayerChain.clear();
        undoChain.clear();
        SingletonModel.getSlices().clear();
        workingSlices.clear();
        renderSlices.clear();
        SingletonModel.getCurrentHotspots().clear();
        SingletonModel.getUndoHotspots().clear();
        commandChain.clear();
        cachePanic();
    }

    /**
     * Removes the slice with the same mId from the working, render and model lists, resyncs the
     * working copies, and then drops every create or modify command for that slice from both
     * stacks, so undo and redo can't bring it back.
     */
    public void removeSlice(Slice s)
	{
		Slice tar = null;
		for (Slice sl : workingSlices)
		{
			if (s.mId == sl.mId)
				tar = sl;
		}
		workingSlices.remove(tar);
		tar = null;
		for (Slice sl : renderSlices)
		{
			if (s.mId == sl.mId)
				tar = sl;
		}
		renderSlices.remove(tar);
		tar = null;
		for (Slice sl : SingletonModel.getSlices())
		{
			if (s.mId == sl.mId)
				tar = sl;
		}
		SingletonModel.getSlices().remove(tar);
		updateSlices();
		ArrayList<Command> deletion = new ArrayList<>();
		// Matching commands are gathered first and removed afterwards, because removing from a
		// deque while it is being iterated would throw ConcurrentModificationException.
		deletion = checkSlice(s,deletion,true);
		for(Command c: deletion)
			undoChain.remove(c);
		deletion.clear();
		deletion =checkSlice(s,deletion,false);
		for(Command c: deletion)
			this.commandChain.remove(c);
		deletion = null;
    }

    /**
     * Appends to deletion each CreateSliceCommand or ModifySliceCommand in the chosen stack (undo
     * stack when isUndo, otherwise the command stack) whose slice id matches s, and returns that
     * same list.
     */
    private ArrayList<Command> checkSlice(Slice s, ArrayList<Command> deletion, boolean isUndo)
    {
        Deque<Command> dc;
        if(isUndo)
            dc = undoChain;
        else
            dc = commandChain;

        for (Command c : dc) {
            if(c instanceof CreateSliceCommand) {
                if (((CreateSliceCommand) c).slice.mId == s.mId)
                    deletion.add(c);
            }
            else if(c instanceof ModifySliceCommand){
                if (((ModifySliceCommand) c).newSlice.mId == s.mId)
                    deletion.add(c);
            }

        }

        return deletion;
    }

	/**
	 * Allocates three bitmaps of the background's size and config: compositeLayer holds the
	 * rendered paint, workingLayer the stroke or polygon in progress, renderLayer the per-frame
	 * merge of both that draw scales to the screen.
	 */
	public void setBackground(Bitmap bg)
    {
        this.background = bg;
        compositeLayer = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        compositeCanvas = new Canvas(compositeLayer);

        workingLayer = Bitmap.createBitmap(background.getWidth(),background.getHeight(),background.getConfig());
        workingCanvas = new Canvas(workingLayer);

        renderLayer = Bitmap.createBitmap(background.getWidth(),background.getHeight(),background.getConfig());
        renderCanvas = new Canvas(renderLayer);

        // OpenCV
        Mat src = new Mat();

        // (Re)-allocate the gray and target mats

        if (grayFull != null)
        {
            grayFull.release();
        }
        if (target != null)
        {
            target.release();
        }

        // src is still empty here, so these mats start at zero size; the bitmapToMat and
        // extractChannel calls below size them from the bitmaps they fill.
        grayFull = new Mat(src.rows(), src.cols(), CvType.CV_8UC1);
        target = new Mat(src.rows(), src.cols(), CvType.CV_8UC4);


        // The composite starts fully transparent, so the first draw shows only the background.
        compositeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Utils.bitmapToMat(compositeLayer, target);

        Utils.bitmapToMat(background, src); // bitmap shall have supported color format like RGBA_8888

        // One byte per channel per pixel: a 100 × 50 RGBA image needs 50 × 100 × 4 = 20000 bytes.
        colorFull = new byte[src.rows() * (src.cols() * src.channels())];

        Mat cvtColored = new Mat();
        Imgproc.cvtColor(src, cvtColored, Imgproc.COLOR_RGB2GRAY);
        src.get(0, 0, colorFull);

        Core.extractChannel(cvtColored, grayFull, 0);

        cvtColored.release();
        src.release();
    }

    public void setLayersVisible(boolean visible){
        showLayers = visible;
    }
    public boolean isLayersVisible(){
        return showLayers;
    }

    public Bitmap mTextureTemp;
    private Bitmap holder;
    public Rect mTextureRect;
    public static Rect mTextureScaledRect;

    /**
     * Paints white, then the background scaled into size; when layers are visible it rebuilds
     * renderLayer from the composite plus the overlay of the working mode and scales that on top.
     * Runtime exceptions are caught and printed so a failed frame does not end drawing.
     */
    public void draw(Canvas canvas, RectF size) {
        try {
            canvas.drawColor(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
            canvas.drawBitmap(background, null, size, null);
            if (this.isLayersVisible()) {
                // renderLayer is cleared on every frame, so overlays from the previous frame don't
                // accumulate.
                renderLayer.eraseColor(0x00000000);
                // render recycles the old composite when it swaps in a new one, so a recycled
                // bitmap is skipped instead of drawn.
                if (!compositeLayer.isRecycled()) {
                    try {
                        renderCanvas.drawBitmap(compositeLayer, 0,0, null);
                    } catch (java.lang.RuntimeException rte) {
                        rte.printStackTrace();
                    }
            }
                if (workingLayer != null && workingMode == WORKING_BRUSH) {
                    // erasurePaint uses DST_OUT, so while erasing the working stroke cuts holes in
                    // the copied composite and the background shows through.
                    if (workingIsErase)
                        renderCanvas.drawBitmap(workingLayer, 0, 0, erasurePaint);
                    else
                        renderCanvas.drawBitmap(workingLayer, 0, 0, null);
                } else if (workingMode == WORKING_MAGIC_SUBMASK) {
                    // The magic submask reference drawing is turned into a new ARGB bitmap on
                    // every frame this mode is shown.
                    Mat refDraw = SingletonModel.getCurrentMagicSubmask().getReferenceDrawing();
                    Bitmap tempHolder = Bitmap.createBitmap(refDraw.width(), refDraw.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(refDraw, tempHolder);
                    renderCanvas.drawBitmap(tempHolder, 0, 0, null);
                } else if (workingMode == WORKING_SLICE_SUBMASK) {
                    if (sliceSubmask != null) {
                        Bitmap tempHolder = Bitmap.createBitmap(sliceSubmask.width(), sliceSubmask.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(sliceSubmask, tempHolder);
                        renderCanvas.drawBitmap(tempHolder, 0, 0, null);
                    }
                }
                canvas.drawBitmap(renderLayer, null, size, null);

            // Polygon and slice overlays are drawn straight onto the screen canvas after the
            // scaled layer image, in viewport coordinates, so their outlines and markers keep a
            // fixed screen size.
            if (workingMode != WORKING_BRUSH)
            {
                renderWithPoints(canvas);
            }
        }
        } catch (java.lang.RuntimeException rte) {
            rte.printStackTrace();
        }
    }

    /**
     * In polygon modes it outlines the current points on screen and fills the same polygon in
     * sheet coordinates into workingLayer; in slice mode it draws the working slices clipped
     * against each other.
     */
    private void renderWithPoints(Canvas canvas)
    {
        if (workingMode == WORKING_POLY || workingMode == WORKING_POLY_DELETE)
        {
            // p carries viewport coordinates for the visible outline; mask carries the
            // untransformed sheet coordinates, which is the pixel space of workingLayer.
            Path p = new Path();
            Path mask = new Path();

            polygonMarkerPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < points.size(); i++)
            {
                Point tmp = points.get(i);
                Point conv = SingletonModel.getImageGestureController().convertSheetToViewport(tmp);

                if (i == 0)
                {
                    p.moveTo((float) conv.x, (float) conv.y);
                    mask.moveTo((float) tmp.x, (float) tmp.y);
                }
                else
                {
                    p.lineTo((float) conv.x, (float) conv.y);
                    mask.lineTo((float) tmp.x, (float) tmp.y);
                }
            }

            canvas.drawPath(p, polygonStrokePaint);

            for (Point pp: points)
            {
                Point ppp = SingletonModel.getImageGestureController().convertSheetToViewport(pp);

                // Tablets get markers of radius 10 with an 8 pixel centre; other devices get 24
                // and 20 so they are large enough to touch. Delete mode uses a red centre with a
                // black cross.
                if (DataStore.get().mNavCenter.getResources().getBoolean(R.bool.isTablet))
                {
                    if (this.workingMode == WORKING_POLY)
                    {
                        polygonMarkerPaint.setColor(Color.BLACK);
                        canvas.drawCircle((float) ppp.x, (float) ppp.y, 10, polygonMarkerPaint);
                        polygonMarkerPaint.setColor(Color.WHITE);
                        canvas.drawCircle((float) ppp.x, (float) ppp.y, 8, polygonMarkerPaint);
                    }
                    else
                    {
                        polygonMarkerPaint.setColor(Color.BLACK);
                        canvas.drawCircle((float) ppp.x, (float) ppp.y, 10, polygonMarkerPaint);
                        polygonMarkerPaint.setColor(Color.RED);
                        canvas.drawCircle((float) ppp.x, (float) ppp.y, 8, polygonMarkerPaint);
                        polygonMarkerPaint.setColor(Color.BLACK);
                        canvas.drawLine((float) ppp.x - 8, (float) ppp.y - 8, (float) ppp.x + 8, (float) ppp.y + 8, polygonMarkerPaint);
                        canvas.drawLine((float) ppp.x + 8, (float) ppp.y - 8, (float) ppp.x - 8, (float) ppp.y + 8, polygonMarkerPaint);
                    }
                }
                else {
                if (this.workingMode == WORKING_POLY)
                {
                    polygonMarkerPaint.setColor(Color.BLACK);
                    canvas.drawCircle((float) ppp.x, (float) ppp.y, 24, polygonMarkerPaint);
                    polygonMarkerPaint.setColor(Color.WHITE);
                    canvas.drawCircle((float) ppp.x, (float) ppp.y, 20, polygonMarkerPaint);
                }
                else
                {
                    polygonMarkerPaint.setColor(Color.BLACK);
                    canvas.drawCircle((float) ppp.x, (float) ppp.y, 24, polygonMarkerPaint);
                    polygonMarkerPaint.setColor(Color.RED);
                    canvas.drawCircle((float) ppp.x, (float) ppp.y, 20, polygonMarkerPaint);
                    polygonMarkerPaint.setColor(Color.BLACK);
                    canvas.drawLine((float) ppp.x - 8, (float) ppp.y - 8, (float) ppp.x + 8, (float) ppp.y + 8, polygonMarkerPaint);
                    canvas.drawLine((float) ppp.x + 8, (float) ppp.y - 8, (float) ppp.x - 8, (float) ppp.y + 8, polygonMarkerPaint);
                }
            }
            }
            // workingLayer is cleared before the fill, so the mask always matches the current
            // point list and never keeps outlines drawn before a point moved.
            workingLayer.eraseColor(0);
            workingCanvas.drawPath(mask, polygonMaskPaint);
        }
		else if (workingMode == WORKING_SLICE && !workingSlices.isEmpty())
		{
			// Lines are worked out in background pixel space here and turned into viewport
			// coordinates only when drawn.
			Slice[] lines = determineSliceLines(workingSlices, background.getWidth(), background.getHeight(), false);
			
			drawSliceLines(canvas, lines);
		}
	}

	/**
	 * The list is kept by reference, so points the caller adds or moves show on the next draw.
	 */
	public void setPathPoints(List<Point> points)
	{
		this.points = points;
	}
	
	public void setErasing(boolean erasing)
	{
		workingIsErase = erasing;
	}


    
    // Rendering

	public void setOnRenderListener(OnRenderFinishedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Sets the mode draw reads; the dash animator runs only while slicing, since its updates exist
	 * just to redraw the moving dashes.
	 */
	public void setWorkingMode(int mode)
	{
		workingMode = mode;
		
		if (mode == WORKING_SLICE)
		{
            sliceAnimator.start();
		}
        else
        {
            sliceAnimator.cancel();
        }
	}
		
	/**
	 * Same rebuild as cachePanic but without fetching the magic masks again after a configuration
	 * change; load_save_data uses it because it has just built fresh layers.
	 */
	public void simpleCachePanic()
	{

        // Full-size all-ones masks shared across prepare calls, top layer first, so each layer can
        // see what the layers above it have taken; they are released once every layer has been
        // prepared.
        Mat sub = Mat.ones(grayFull.rows(), grayFull.cols(), CvType.CV_8UC1);
        Mat remainder = Mat.ones(grayFull.rows(), grayFull.cols(), CvType.CV_8UC1);

        BlendLayer.refresh();

		Submask s = null;
		if (!renderSlices.isEmpty())
		{
			if (sliceSubmask != null)
            {
                sliceSubmask.release();
            }
			
			// The slice mask is two pixels smaller than the image in each direction: a 640 × 480
			// background gives a 638 × 478 mask, and the slice lines are projected to that smaller
			// size.
			Mat mask = Mat.zeros(grayFull.rows()-2, grayFull.cols()-2, CvType.CV_8UC1);
			
			Slice[] lines = determineSliceLines(renderSlices, mask.cols(), mask.rows(), true);
			plotSliceLines(mask, lines);
			
			// The slice lines plotted as 255 become the mask's boundaries; its reference drawing
			// is kept in sliceSubmask for the WORKING_SLICE_SUBMASK overlay.
			s = new DefaultMask(mask);
			sliceSubmask = s.getReferenceDrawing();
		}
		else {
            if (sliceSubmask != null)
            {
                sliceSubmask.release();
                sliceSubmask = null;
            }
        }

        // Layers are prepared from the last (topmost) to the first, the same order in which they
        // take pixels out of the shared masks.
        for (int i = paintLayerChain.size()-1; i >= 0; i--)
        {
            PaintLayer layer = paintLayerChain.get(i);
            layer.prepare(s, remainder, sub);
        }

        sub.release();
        remainder.release();
        BlendLayer.calcAutolevel(grayFull);
        render();
	}

    /**
     * Rebuilds every layer's cached state and then the composite: recomputes the slice submask
     * from renderSlices, prepares layers from top to bottom, recomputes BlendLayer autolevels from
     * the grayscale image and calls render. AsyncRender runs it on a background thread.
     */
    public void cachePanic()
	{


        Mat sub = Mat.ones(grayFull.rows(), grayFull.cols(), CvType.CV_8UC1);
        Mat remainder = Mat.ones(grayFull.rows(), grayFull.cols(), CvType.CV_8UC1);

        BlendLayer.refresh();

		Submask s = null;
		if (!renderSlices.isEmpty())
		{
			if (sliceSubmask != null)
            {
                sliceSubmask.release();
            }
			
			Mat mask = Mat.zeros(grayFull.rows()-2, grayFull.cols()-2, CvType.CV_8UC1);
			
			Slice[] lines = determineSliceLines(renderSlices, mask.cols(), mask.rows(), true);
			plotSliceLines(mask, lines);
			
			s = new DefaultMask(mask);
			sliceSubmask = s.getReferenceDrawing();
		}
		else {
            if (sliceSubmask != null)
            {
                sliceSubmask.release();
                sliceSubmask = null;
            }
        }

        for (int i = paintLayerChain.size()-1; i >= 0; i--)
        {
            PaintLayer currentLayer = paintLayerChain.get(i);

            // After a configuration change the magic masks are fetched again
            if (SingletonModel.didConfigChange()) {
                try {

                    org.opencv.core.Rect dest = new org.opencv.core.Rect();
                    Mat m = new Mat();
                    float scalex = currentLayer.getScaleX();
                    float scaley = currentLayer.getScaleY();
                    // Layers that are not MagicStrokePaintLayer fail this cast before anything is
                    // removed, so they stay as they are and are only prepared.
                    MagicStrokePaintLayer.datacolor dc = ((MagicStrokePaintLayer) currentLayer).getData();
                    paintLayerChain.remove(i);
                    SingletonModel.getCurrentHotspots().remove(i);
                    // The stored origin point is looked up again in the current magic submask,
                    // giving a new mask and bounding rectangle for the rebuilt layer.
                    SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(dc.mOrigin, m, dest);
                    MagicStrokePaintLayer answer = new MagicStrokePaintLayer(dc.mOrigin, dest, dc.mcolor, dc.mErase, m);
                    // The last hotspot is moved back to index i, so hotspot positions stay lined
                    // up with layer positions in the chain.
                    SingletonModel.getCurrentHotspots().add(i, SingletonModel.getCurrentHotspots().removeLast());
                    // Name, area id and scale are copied across, so the rebuilt layer saves and
                    // renders like the one it replaces.
                    answer.setName(currentLayer.getName());
                    answer.setAID(currentLayer.getAID());
                    answer.setScaleX(scalex);
                    answer.setScaleY(scaley);
                    paintLayerChain.add(i, answer);
                    Log.e(TAG, "Masks Fetched");
                } catch (Exception e) {

                }
            }
            paintLayerChain.get(i).prepare(s, remainder, sub);
        }
        if (SingletonModel.didConfigChange()) {
            SingletonModel.setConfigChanged(false);
        }

        sub.release();
        remainder.release();
        BlendLayer.calcAutolevel(grayFull);
        render();
	}

    /**
     * Intersects the reference masks of two stroke layers; if they share any pixel, orig gets the
     * union of both masks as its auto-blend mask and target is flagged as auto-blended. Both
     * layers must be StrokePaintLayer or the casts throw.
     */
    private void matIntersect(PaintLayer orig, PaintLayer target) {
        Mat s = ((StrokePaintLayer)orig).getRefMask();
        Mat t = ((StrokePaintLayer)target).getRefMask();

        Mat intersect = new Mat();
        Core.bitwise_and(s, t, intersect);
        Bitmap bm = Bitmap.createBitmap(intersect.width(), intersect.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(s, bm);
        // Only the first channel is counted, so a pixel counts as shared when that channel is
        // nonzero in both masks.
        Core.extractChannel(intersect, intersect, 0);
        if (Core.countNonZero(intersect) > 0) {
            Mat blendMask = new Mat();
            Core.bitwise_or(s, t, blendMask);
            orig.setAutoBlendMask(blendMask.clone());
            target.setAutoBlended(true);
        }
        Log.e(TAG, "Intersect Generated");
    }

	/**
	 * Retrieves the endpoints for all slice lines.
	 * @param slices The Slice data to project
	 * @param width Width of layer to put projections in
	 * @param height Height of layer
	 * @param alt Whether each slice is first copied in its shifted form
	 * @return Slice[] results (in max bounds of <code>width</code> and <code>height</code>)
	 */
	private Slice[] determineSliceLines(List<Slice> slices, int width, int height, boolean alt)
	{
		// lines[i] always belongs to slices.get(i); the clipping loop and drawSliceLines depend on
		// this parallel order.
		Slice[] lines = new Slice[slices.size()];
		
		int ci = 0;
		for (Slice s: slices)
		{
			if (alt)
            {
                s = new Slice(s, true);
            }
            // Each slice is extended to where its line meets the edges of the width × height area,
            // keeping the slice's id.
            Point[] boundPoints = s.determineBoundaryPoints(width, height);
			lines[ci] = new Slice(boundPoints[0], boundPoints[1], s.mId);
			ci++;
		}
		
		// Clip each line at its intersections with the other slices
		for (int i = 0; i < lines.length; i++)
        {
            for (int k = 0; k < lines.length; k++)
            {
                if (i != k)
                {
                    Slice a_1 = lines[i];
                    Slice a_2 = lines[k];

                    // The intersection point comes from the unclipped slices, while the clipping
                    // is applied to the projected lines.
                    Slice r1 = slices.get(i);
                    Slice r2 = slices.get(k);

                    Point intersect = new Point();

                    boolean lIntersect = a_1.intersectWithinDragBounds(a_2);
                    boolean lIntersect2 = a_2.intersectWithinDragBounds(a_1);

                    // Clipping happens only when each projected line reports the other as crossing
                    // it within its drag bounds; lines that miss each other keep their full
                    // length.
                    if (lIntersect && lIntersect2)
                    {
                        r1.intersect(r2, intersect);

                        // For each slice, the endpoint farther from the crossing marks the side of
                        // the crossing the user drew on.
                        Point lFarA_1 = distance(r1.getRefPoint(), intersect) > distance(r1.getDragPoint(), intersect) ? r1.getRefPoint() : r1.getDragPoint();
                        Point lFarA_2 = distance(r2.getRefPoint(), intersect) > distance(r2.getDragPoint(), intersect) ? r2.getRefPoint() : r2.getDragPoint();

                        // If the projected ref end lies nearer that far endpoint than the crossing
                        // does, the ref side is the part to keep, so the drag end is cut back to
                        // the crossing; otherwise the ref end is moved to the crossing.
                        if (distance(a_1.getRefPoint(), lFarA_1) < distance(a_1.getRefPoint(), intersect))
                            a_1.setDragPoint(intersect);
                        else
                            a_1.setRefPoint(intersect);

                        if (distance(a_2.getRefPoint(), lFarA_2) < distance(a_2.getRefPoint(), intersect))
                            a_2.setDragPoint(intersect);
                        else
                            a_2.setRefPoint(intersect);
                    }
                }
            }
        }
		for (int i = 0; i < slices.size(); i++)
        {
            Slice r1 = slices.get(i);
            Slice a_1 = lines[i];
        }
		return lines;
	}
	
	/**
	 * Plots slice line projections onto the given mat.
	 * @param layer Mat to draw the lines into
	 * @param lines Projected slice lines
	 */
	private void plotSliceLines(Mat layer, Slice[] lines)
	{
		for (Slice line: lines)
		{
			Imgproc.line(layer, line.getRefPoint(), line.getDragPoint(), new Scalar(255.0));
		}
	}


    /**
     * The layer last touched by a colour change or stroke, set in execute and redo.
     */
    public PaintLayer getLastLayer(){
        return mLastLayer;
    }
    /**
     * Draws each clipped line dashed and puts markers on the unclipped endpoints of the matching
     * working slice. lines must have the same length and order as workingSlices, since both are
     * indexed with i.
     */
    private void drawSliceLines(Canvas c, Slice[] lines)
    {
        Path p = new Path();

        for (int i = 0; i < lines.length; i++)
        {
            Slice m = lines[i];
            Slice m_real = workingSlices.get(i);

            Point refPoi = SingletonModel.getImageGestureController().convertSheetToViewport(m.getRefPoint());
            Point dragPoi = SingletonModel.getImageGestureController().convertSheetToViewport(m.getDragPoint());

            p.reset();
            p.moveTo((float) refPoi.x, (float) refPoi.y);
            p.lineTo((float) dragPoi.x, (float) dragPoi.y);

            c.drawPath(p, slicePaint);

            Point sPRef = SingletonModel.getImageGestureController().convertSheetToViewport(m_real.getRefPoint());
            Point sPDrag = SingletonModel.getImageGestureController().convertSheetToViewport(m_real.getDragPoint());

            // Same marker sizes as the polygon markers: radius 10 with an 8 pixel centre on
            // tablets, 24 with a 20 pixel centre elsewhere.
            float c_p1 = 10.0f;
            float c_p2 = 8.0f;

            if (!DataStore.get().mNavCenter.getResources().getBoolean(R.bool.isTablet)) {
                c_p1 = 24.0f;
                c_p2 = 20.0f;
            }

            /**
             * Refpoint
             */

            polygonMarkerPaint.setColor(Color.BLACK);
            c.drawCircle((float) sPRef.x, (float) sPRef.y, c_p1, polygonMarkerPaint);
            polygonMarkerPaint.setColor(Color.WHITE);
            c.drawCircle((float) sPRef.x, (float) sPRef.y, c_p2, polygonMarkerPaint);

            /**
             * Drag point
             */

            polygonMarkerPaint.setColor(Color.BLACK);
            c.drawCircle((float) sPDrag.x, (float) sPDrag.y, c_p1, polygonMarkerPaint);
            polygonMarkerPaint.setColor(Color.WHITE);
            c.drawCircle((float) sPDrag.x, (float) sPDrag.y, c_p2, polygonMarkerPaint);
           }
    }

    /**
     * Euclidean distance: (0, 0) to (3, 4) gives 5.
     */
    private double distance(Point a, Point b)
    {
        return Math.sqrt(Math.pow(a.x - b.x, 2.0) + Math.pow(a.y - b.y, 2.0));
    }

	
	// Command structure
	
	public void execute(Command c)
	{

        if (!rendering) {
            // The screen orientation is locked before the change, so a rotation can't rebuild the
            // activity in the middle of a render.
            view_utils.lockCurrentOrientation(SingletonModel.mAct);
            commandChain.push(c);
            c.enact(paintLayerChain, renderSlices);
            boolean first_parent = true;
            // Colour, scale, algorithm and unlink commands add no new layer, so only other
            // commands go through the linking below.
            if (!(c.getClass() == UnlinkCommand.class) && !(c.getClass() == ChangeColorCommand.class) && !(c.getClass() == ChangeColorsCommand.class) && !(c.getClass() == ChangeScaleCommand.class) && !(c.getClass() == ChangeAlgCommand.class)) {
                // Link the new layer as a child of the nearest parent layer with the same colour
                for (int a = paintLayerChain.size() - 2; a > -1; --a) {
                    if (!paintLayerChain.get(a).isChild() && first_parent && !paintLayerChain.get(a).isErase()) {
                        if (paintLayerChain.get(a).getColor().mColour.mId.equals(paintLayerChain.get(paintLayerChain.size() - 1).getColor().mColour.mId)) {
                            paintLayerChain.get(a).addChildLayer(paintLayerChain.get(paintLayerChain.size() - 1));
                            Log.e("[ ADDING CHILD ]", ""+ (true));
                        }
                        first_parent = false;
                    }
                }
            }
            // commandChain iterates newest first, so the active layer follows the most recent
            // colour change or non-erase stroke; a stroke on a child layer activates its parent.
            for (Command m : commandChain) {
                if (m instanceof ChangeColorCommand) {
                    this.setActiveLayer(paintLayerChain.get((((ChangeColorCommand) m).getLayerIndex())));
                    break;
                } else if (m instanceof ChangeColorsCommand && ((ChangeColorsCommand) m).getLayerIndex() > -1) {
                    this.setActiveLayer(paintLayerChain.get(((ChangeColorsCommand) m).getLayerIndex()));
                    break;
                } else if (m instanceof StrokeCommand && !((StrokeCommand) m).getLayer().isErase()) {
                    if(((StrokeCommand)m).getLayer().isChild()==false)
                        this.setActiveLayer(((StrokeCommand)m).getLayer());
                    else
                        this.setActiveLayer(((StrokeCommand)m).getLayer().getParent());
                    break;
                }
            }

            if (c.getClass() == ChangeColorCommand.class) {
                mLastLayer = paintLayerChain.get(((ChangeColorCommand) c).getLayerIndex());
            }
            if (c.getClass() == ChangeColorsCommand.class && ((ChangeColorsCommand) c).getLayerIndex() > -1) {
                mLastLayer = paintLayerChain.get(((ChangeColorsCommand) c).getLayerIndex());
            }
            if (c.getClass() == StrokeCommand.class) {
                mLastLayer = ((StrokeCommand) c).getLayer();
            }

            updateSlices();

            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Math.min(renderSlices.size(), workingSlices.size()); i++) {
                Slice a = workingSlices.get(i);
                Slice r = renderSlices.get(i);
                s.append(String.format(Locale.ENGLISH, "(%.2f, %.2f) -> (%.2f, %.2f) vs (%.2f, %.2f) -> (%.2f, %.2f)%n", a.getRefPoint().x, a.getRefPoint().y, a.getDragPoint().x, a.getDragPoint().y, r.getRefPoint().x, r.getRefPoint().y, r.getDragPoint().x, r.getDragPoint().y));
            }
            // A new command ends any redo history, so the redo stack and the hotspots kept for
            // redo are cleared.
            SingletonModel.getUndoHotspots().clear();
            undoChain.clear();
            new AsyncRender().execute();
        }
		else{
			c.free();
		}
	}

	public void async_render(){
		new AsyncRender().execute();
	}

	/**
	 * Returns the index of the topmost layer colliding with pt, searching from the end of the
	 * chain, or -1 if none does.
	 */
	public int layerIndexAtPoint(Point pt)
	{
		for (int i = paintLayerChain.size()-1; i >= 0 ; i--)
		{
			PaintLayer p = paintLayerChain.get(i);
			if (p.collision(pt))
			{
				return i;
			}			
		}

		return -1;
	}
	/**
	 * Like layerIndexAtPoint but skips erase layers, so an eraser stroke above a painted layer
	 * does not hide it.
	 */
	public int layerIndexAtPointNoErase(Point pt)
	{
		for (int i = paintLayerChain.size()-1; i >= 0 ; i--)
		{
			PaintLayer p = paintLayerChain.get(i);
			if (p.collision(pt) && !p.isErase())
			{
				return i;
			}
		}

		return -1;
	}

	public int getLayerIndex(PaintLayer pl)	{
		return paintLayerChain.indexOf(pl);
	}

    /**
     * workingSlices is rebuilt as copies of renderSlices, so editing a working slice on screen
     * doesn't change a committed one until a command applies it.
     */
    private void updateSlices()
    {
        workingSlices.clear();
        for (Slice s : renderSlices)
        {
            workingSlices.add(new Slice(s));
        }
    }

	/**
	 * Pops the newest command, keeps hotspots in step with it, reverses it and moves it to the
	 * redo stack. Callers should check canUndo first, since popping an empty LinkedList throws
	 * NoSuchElementException; during a render the call does nothing.
	 */
	public void undo()
	{
        if (!rendering) {
            Command c = commandChain.pop();

            // Commands outside this list are the ones that added a hotspot, so undoing them moves
            // the last hotspot onto the redo hotspot list.
            if (!(c.getClass() == ChangeColorCommand.class) && !(c.getClass() == ChangeColorsCommand.class) && !(c.getClass() == ModifySliceCommand.class) && !(c.getClass() == CreateSliceCommand.class) && !(c.getClass() == UnlinkCommand.class) && !(c.getClass() == EraseMagicCommand.class) && !(c.getClass() == ChangeScaleCommand.class) && !(c.getClass() == ChangeAlgCommand.class)) {
                if (SingletonModel.getCurrentHotspots().peekLast() != null) {
                    SingletonModel.getUndoHotspots().add(SingletonModel.getCurrentHotspots().getLast());
                    SingletonModel.getCurrentHotspots().removeLast();
                }
            } else if (c.getClass() == ChangeColorCommand.class) {
                // Colour changes are undone on the hotspot at the command's layer index by
                // restoring the original colour.
                SingletonModel.getCurrentHotspots().get(((ChangeColorCommand) c).getLayerIndex()).setColor(((ChangeColorCommand) c).getOrgColor());
            } else if (c.getClass() == ChangeColorsCommand.class) {
                ChangeColorsCommand comm = (ChangeColorsCommand) c;
                for (ChangeColorCommand com : comm.commands) {
                    SingletonModel.getCurrentHotspots().get(com.getLayerIndex()).setColor(com.getOrgColor());
                }
            }
            c.redact(paintLayerChain, renderSlices);
            updateSlices();

            undoChain.push(c);
            new AsyncRender().execute();
        }
	}

	public boolean canUndo()
	{
		return !commandChain.isEmpty();
	}
	public boolean canRedo(){
		return !undoChain.isEmpty();
	}

	/**
	 * Mirror of undo: takes the newest undone command, restores its hotspot or its new colour,
	 * applies it again and pushes it back on the command stack. Callers should check canRedo
	 * first.
	 */
	public void redo()
	{
        if (!rendering) {
            Command c = undoChain.pop();

            if (!(c.getClass() == ChangeColorCommand.class) && !(c.getClass() == ChangeColorsCommand.class) && !(c.getClass() == ModifySliceCommand.class) && !(c.getClass() == CreateSliceCommand.class) && !(c.getClass() == UnlinkCommand.class) && !(c.getClass() == EraseMagicCommand.class) && !(c.getClass() == ChangeScaleCommand.class) && !(c.getClass() == ChangeAlgCommand.class)) {
                SingletonModel.getCurrentHotspots().add(SingletonModel.getUndoHotspots().getLast());
                SingletonModel.getUndoHotspots().removeLast();
            } else if (c.getClass() == ChangeColorCommand.class) {
                SingletonModel.getCurrentHotspots().get(((ChangeColorCommand) c).getLayerIndex()).setColor(((ChangeColorCommand) c).getColor());
            } else if (c.getClass() == ChangeColorsCommand.class) {
                ChangeColorsCommand comm = (ChangeColorsCommand) c;
                for (ChangeColorCommand com : comm.commands) {
                    SingletonModel.getCurrentHotspots().get(com.getLayerIndex()).setColor(com.getColor());
                }
            }

            c.enact(paintLayerChain, renderSlices);
            updateSlices();

            commandChain.push(c);
            // lastCommand is now the redone command, so mLastLayer follows it just as execute
            // does.
            if (lastCommand().getClass() == ChangeColorCommand.class) {
                mLastLayer = paintLayerChain.get(((ChangeColorCommand) lastCommand()).getLayerIndex());
            }
            if (lastCommand().getClass() == ChangeColorsCommand.class && ((ChangeColorsCommand) lastCommand()).getLayerIndex() > -1) {
                mLastLayer = paintLayerChain.get(((ChangeColorsCommand) lastCommand()).getLayerIndex());
            }
            if (lastCommand().getClass() == StrokeCommand.class) {
                mLastLayer = ((StrokeCommand) lastCommand()).getLayer();
            }
            new AsyncRender().execute();
        }
	}

    /**
     * The layer argument is not read; it rebuilds everything with cachePanic and clears the
     * working overlay.
     */
    public void perform(PaintLayer c)
    {
        this.cachePanic();
        this.refreshWorkingLayer();
    }

	/**
	 * Output all data for saving and projecting to the database.
	 * @return all project data as an obj_project_img
	 */
	public obj_project.obj_project_img generateSaveData()
	{
		obj_project.obj_project_img image = new obj_project.obj_project_img();
		
		int dw = compositeLayer.getWidth();
		int dh = compositeLayer.getHeight();
		
		/**
		 * Title
		 */
		
		image.mTitle = "New Image";
		image.mWidth = dw;
		image.mHeight = dh;
        image.mask_width = dw;
        image.mask_height = dh;

		/**
		 * Accessors
		 */

		image.mCreated = System.currentTimeMillis() + "";
		image.mModified = System.currentTimeMillis() + "";
		image.mInspirational = false;
        // mUniqueIdx works as a counter of area ids: a new image starts at "1", and each new area
        // takes the current value and adds one, so three new areas get "1", "2" and "3" and leave
        // "4".
        if (DataStore.get().mEndUserAdding && DataStore.get().mEndUserLoadImage != null) {

            if (DataStore.get().mEndUserLoadImage != null)
                image.mUniqueIdx = DataStore.get().mEndUserLoadImage.mUniqueIdx;
        }
        else
            image.mUniqueIdx = "1";

		/**
		 * Render full image
		 */

		Bitmap targetBitmap = Bitmap.createBitmap(compositeLayer.getWidth(),compositeLayer.getHeight(),compositeLayer.getConfig());

		Utils.bitmapToMat(targetBitmap,target);
		byte[] colorArr = new byte[target.rows() * (target.cols() * target.channels())];
		target.get(0, 0, colorArr);

		paintMaskThumbnails.clear();

		/**
		 * Output areas mask
		 */
		
		Bitmap maskCanvas = Bitmap.createBitmap(compositeLayer.getWidth(), compositeLayer.getHeight(), compositeLayer.getConfig());

		// Start from a blank mask (255 = no area) and write each area's index into it.
        int maskBase[] = new int[maskCanvas.getWidth() * maskCanvas.getHeight()];

        for (int i = 0; i < maskBase.length; i++)
        {
            maskBase[i] = 255;
        }

        int index = 0;
        for (PaintLayer paintLayer : paintLayerChain)
        {
            if (paintLayer.isChild()) {
                continue;
            }
            // skip brush strokes that are erasure strokes
            if (paintLayer instanceof BrushStrokePaintLayer && paintLayer.isErase()){
                continue;
            }

            // skip polygon layers that are erasure masks
            if (paintLayer instanceof PolygonStrokePaintLayer && paintLayer.isErase()){
                continue;
            }

            obj_project.obj_project_img_area area = new obj_project.obj_project_img_area();

            // When editing a loaded image, an area keeps its stored id and size estimates only if
            // its AID matches the loaded area at the same position; any other area takes a fresh
            // id.
            if (DataStore.get().mEndUserAdding && DataStore.get().mEndUserLoadImage != null) {
                //Restore mIds for each area
                if (DataStore.get().mEndUserLoadImage.mAreas.size() >= index + 1) {
                    if (paintLayer.getAID().equals(DataStore.get().mEndUserLoadImage.mAreas.get(index).a_id)) {
                        area.a_id = DataStore.get().mEndUserLoadImage.mAreas.get(index).a_id;
                        area.estimatedArea = DataStore.get().mEndUserLoadImage.mAreas.get(index).estimatedArea;
                        area.estimatedHeight = DataStore.get().mEndUserLoadImage.mAreas.get(index).estimatedHeight;
                        area.estimatedWidth = DataStore.get().mEndUserLoadImage.mAreas.get(index).estimatedWidth;
                        image.mUniqueIdx = DataStore.get().mEndUserLoadImage.mUniqueIdx;
                    } else {
                        area.a_id = image.mUniqueIdx;
                        image.mUniqueIdx = (Integer.parseInt(image.mUniqueIdx) + 1) + "";
                    }
                } else {
                    area.a_id = image.mUniqueIdx;
                    image.mUniqueIdx = (Integer.parseInt(image.mUniqueIdx) + 1) + "";
                }
            }
            else {
                area.a_id = image.mUniqueIdx;
                image.mUniqueIdx = (Integer.parseInt(image.mUniqueIdx) + 1) + "";
            }
            Log.e("AID OUT", ""+area.a_id);

            area.colourid = paintLayer.getColor().mColour.mId;
            try {
                String type = DataStore.get().getPaletteStore().getPaletteById(paintLayer.getColor().mPaletteId).getType();
                // Colours taken from these palette types are saved with an empty palette id; a
                // missing palette or colour throws NullPointerException, which also gives an empty
                // id.
                if (type.equals("allcolourcollections") || type.equals("results") || type.equals("user") || type.equals("matching") || type.equals("fav")) {
                    area.paletteid = "";
                } else {
                    area.paletteid = paintLayer.getColor().mPaletteId;
                }
            }
            catch (NullPointerException e)
            {
                area.paletteid = "";
            }
            area.scaleX = ""+(paintLayer.getScaleX() == -1 ? -1 : paintLayer.getScaleX()); // make sure -1 is signified
            area.scaleY = ""+(paintLayer.getScaleY() == -1 ? -1 : paintLayer.getScaleY());
            area.parent_id = -1;
            area.algX = ((StrokePaintLayer)paintLayer).mAlgX.string_value;
            area.offsetRelU = "0";
            area.name = paintLayer.getName();
            area.offsetRelV = "0";
            area.rotation = "0";
            area.level = "0";
            area.flags = 0;
            area.hotspot_x = paintLayer.getOrigin().x;
            area.hotspot_y = paintLayer.getOrigin().y;
            // The layer is rendered twice: into the shared buffer for the composite, and alone
            // into a zeroed buffer whose nonzero pixels give this area's exact coverage.
            paintLayer.render(colorFull, colorArr, background.getWidth(), background.getHeight());

            int canvas_size = target.rows() * (target.cols() * target.channels());
            byte[] colorArr1 = new byte[canvas_size];

            paintLayer.render(colorFull, colorArr1, background.getWidth(), background.getHeight());

            int width_nchannels = ((dw) * target.channels());
            int nchannels = target.channels();

            int minX = -1;
            int maxX = -1;
            int minY = -1;
            int maxY = -1;
            // i walks bytes four channels at a time; with a width of 100, byte 4008 is pixel 1002,
            // at dx = 4008 % 400 / 4 = 2 and dy = 4008 / 400 = 10.
            for (int i = 0; i < canvas_size; i = i + nchannels) {
                int color_1 = Color.argb(0xff & colorArr1[i + 3],
                        0xff & colorArr1[i + 0],
                        0xff & colorArr1[i + 1],
                        0xff & colorArr1[i + 2]);

                // Any pixel with a nonzero channel, alpha included, counts as painted.
                if (color_1 != Color.argb(0, 0, 0, 0)) {
                    maskBase[(i / nchannels)] = index;

                    int dx = i % width_nchannels / nchannels;
                    int dy = i / width_nchannels;

                    if (minX == -1) {
                        maxX = minX = dx;
                        maxY = minY = dy;
                    }
                    if (dx < minX)
                        minX = dx;
                    if (dx > maxX)
                        maxX = dx;
                    if (dy < minY)
                        minY = dy;
                    if (dy > maxY)
                        maxY = dy;
                }
            }

            // Children still in the chain are merged into the parent's area: their pixels take the
            // parent's index and widen its bounding box.
            for (PaintLayer child : paintLayer.getChildren()) {

                    if (child.isChild() && paintLayerChain.contains(child)) {
                    child.render(colorFull, colorArr, background.getWidth(), background.getHeight());


                    int canvas_size1 = target.rows() * (target.cols() * target.channels());
                    byte[] colorArr2 = new byte[canvas_size1];

                    child.render(colorFull, colorArr2, background.getWidth(), background.getHeight());


                    int width_nchannels1 = ((dw) * target.channels());
                    int nchannels1 = target.channels();



                    for (int i = 0; i < canvas_size1; i = i + nchannels1) {
                        int color_1 = Color.argb(0xff & colorArr2[i + 3],
                                0xff & colorArr2[i + 0],
                                0xff & colorArr2[i + 1],
                                0xff & colorArr2[i + 2]);

                        if (color_1 != Color.argb(0, 0, 0, 0)) {
                            maskBase[(i / nchannels1)] = index;

                            int dx = i % width_nchannels1 / nchannels1;
                            int dy = i / width_nchannels1;

                            if (dx < minX)
                                minX = dx;
                            if (dx > maxX)
                                maxX = dx;
                            if (dy < minY)
                                minY = dy;
                            if (dy > maxY)
                                maxY = dy;
                        }
                    }
                }
            }

            // Bounds are x, y, width, height, with width = maxX - minX, so pixels from column 2 to
            // 5 give x 2 and width 3; an area with no pixel keeps -1 for x and y, which
            // load_save_data reads as the whole image.
            area.bounds = new int[] { minX, minY, maxX-minX, maxY-minY };

            android.graphics.Point tl = new android.graphics.Point(0, 0);
            android.graphics.Point tr = new android.graphics.Point(0, 0);
            android.graphics.Point bl = new android.graphics.Point(0, 0);
            android.graphics.Point br = new android.graphics.Point(0, 0);

            area.corners = new android.graphics.Point[] {tl, tr, bl, br};

            image.mAreas.add(area);
            index++;
		}


        ArrayList<obj_project.obj_project_img_area> todelete = new ArrayList<>();

        // Drop areas that cover no pixel and compact the remaining area indices
        SparseArray<Integer> mapping = new SparseArray<>();
        int mapping_index = 0;
        for (int i = 0; i < image.mAreas.size(); i++)
        {
            boolean exists = false;
            for (int x = 0; x < maskBase.length; x++)
            {
                if (maskBase[x] == i)
                {
                    exists = true;
                }
            }


            if (!exists)
            {
                mapping.put(i, 255);
                todelete.add(image.mAreas.get(i));
            }
            else
            {
                mapping.put(i, mapping_index);
                mapping_index++;
            }
        }


        for (obj_project.obj_project_img_area toremove : todelete)
        {
            image.mAreas.remove(toremove);
        }

        try
        {

            // Every index in maskBase is rewritten through the mapping, so the mask stays in step
            // with the compacted area list.
            for (int i = 0; i < maskBase.length; i++)
            {
                if (maskBase[i] != 255)
                    maskBase[i] = mapping.get(maskBase[i]);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        target.put(0, 0, colorArr);
        target.get(0,0);
        Utils.matToBitmap(target, targetBitmap);

        // The composite is drawn over a copy of the current paint image; the untouched paint image
        // is kept beside it as unmodded.
        image.full = getMergedImage(targetBitmap);
		image.unmodded = Bitmap.createBitmap(SingletonModel.getCurrentPaintImage());

        try
        {
            if (image.full != null) {
                FileOutputStream outs = new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "full.jpg");
                image.full.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                outs.close();
            } else
                Log.e("[ SAVE ERROR ]", "image.full is a null...");
            if (image.unmodded != null) {
                FileOutputStream outs = new FileOutputStream(DataStore.get().getCacheManager().tempFilePath + "unmod.jpg");
                image.unmodded.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                outs.close();
            } else
                Log.e("[ SAVE ERROR ]", "image.unmodded is a null...");


        }
        catch (Exception ex)
	      {
	          ex.printStackTrace();
	      }

        // if user not logged in then render a thumbnail
        if(!DataStore.get().getUserSession().isUserLoggedIn()) {
            int temp_width = image.full.getWidth();
            int temp_height = image.full.getHeight();

            int scaledWidth;
            int scaledHeight = global_static_vars.mProjectThumbSize;

            if (temp_width > temp_height)
                scaledWidth = global_static_vars.mProjectThumbSize;
            else
                scaledWidth = (int) (global_static_vars.mProjectThumbSize / ((double) image.full.getHeight() / (double) image.full.getWidth()));

            if ((image.full.getWidth() >= image.full.getHeight()))
                scaledHeight = (int) (global_static_vars.mProjectThumbSize / ((double) image.full.getWidth() / (double) image.full.getHeight()));

            image.thumbnail = Bitmap.createScaledBitmap(image.full, scaledWidth, scaledHeight, false);
        }
        // The index mask is stored as two parallel arrays: run lengths and the area index of each
        // run.
        JSONArray a = outputRLE(maskBase);
        try {
            image.mask_lengths = array_utils.convertJsonToInt(a.getJSONArray(0));
            image.mask_headers = array_utils.convertJsonToInt(a.getJSONArray(1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
	}

    /**
     * Rebuilds layers from a saved record: the run-length arrays expand into one full-size
     * white-on-black mask per area index, each mask is cropped to its area's bounds, and a
     * MagicStrokePaintLayer is made per area before simpleCachePanic renders. headers and amounts
     * must be parallel, and their runs must cover width × height pixels.
     */
    public void load_save_data(obj_project.obj_project_img img, int[] headers, int[] amounts, int width, int height)
    {
        new HashSet<Integer>().add(255);
        SparseArray<int[]> layerMasks = new SparseArray<>();
        if (headers == null)
        {
            return;
        }

        // Decode the run-length data into one white-on-black mask per area
        int pixel = 0;
        for (int i = 0; i < headers.length; i++)
        {
            if (headers[i] != 255)
            {
                // SparseArray.get returns the {-100} default for an index not seen before, which
                // triggers allocating that area's all-black mask.
                if (layerMasks.get(headers[i], new int[]{-100})[0] == -100)
                {
                    // pixel runs across all runs, including the 255 ones: headers [255, 0, 255]
                    // with amounts [3, 2, 5] over 10 pixels whiten pixels 3 and 4 in mask 0.
                    int size = height * width;
                    int[] pixels = new int[size];
                    for (int k = 0; k < size; k++)
                    {
                        pixels[k] = Color.BLACK;
                    }
                    layerMasks.put(headers[i], pixels);
                }
                int amount = amounts[i];
                for (int k = 0; k < amount; k++)
                {
                    layerMasks.get(headers[i])[pixel] = Color.WHITE;
                    pixel++;
                }
            }
            else
            {
                int amount = amounts[i];
                for (int k = 0; k < amount; k++)
                {
                    pixel++;
                }
            }
        }

        for (int i = 0; i < img.mAreas.size(); i++)
        {
            Rect rect;
            // Bounds holding -1, saved for an area with no pixels, fall back to the whole image.
            if (array_utils.intContains(img.mAreas.get(i).bounds, -1))
                rect = new Rect(0, 0, width, height);
            else
                rect = bitmap_utils.getRectFromInt(img.mAreas.get(i).bounds);
            org.opencv.core.Rect bounds = new org.opencv.core.Rect(rect.left, rect.top, rect.width(), rect.height());

            Mat mask = null;
            try
            {
                Mat full = new Mat(height, width, CvType.CV_8UC1);
                // Area i uses mask i, which matches because generateSaveData compacted area
                // indices to the positions in mAreas. Errors are printed and leave mask null.
                Bitmap bitmap = Bitmap.createBitmap(layerMasks.get(i), width, height, Bitmap.Config.ARGB_8888);
                Utils.bitmapToMat(bitmap, full);
                Imgproc.cvtColor(full, full, Imgproc.COLOR_BGRA2GRAY);
                bitmap.recycle();
                // The submat shares data with full, so releasing full only drops its reference;
                // the cropped mask keeps the pixels alive.
                mask = full.submat(bounds);
                full.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            SpectrumColor color = new SpectrumColor(DataStore.get().getColourStore().getColourById(img.mAreas.get(i).colourid));
            color.mPaletteId = img.mAreas.get(i).paletteid;
            StrokePaintLayer layer = new MagicStrokePaintLayer(new Point(img.mAreas.get(i).hotspot_x, img.mAreas.get(i).hotspot_y), bounds, color, false, mask);
            layer.setAID(img.mAreas.get(i).a_id);
            Log.e("AID IN", "" + layer.getAID());
            // An algX of "100" selects ALT2e; any other value selects ALT2.
            layer.mAlgX = img.mAreas.get(i).algX.equals("100") ? HS3Render.render_config.ALT2e : HS3Render.render_config.ALT2;
            layer.setScaleX(Float.parseFloat(img.mAreas.get(i).scaleX));
            layer.setScaleY(Float.parseFloat(img.mAreas.get(i).scaleY));
            layer.setName(img.mAreas.get(i).name);
            paintLayerChain.add(layer);
        }
        simpleCachePanic();
    }

    /**
     * Returns a mutable ARGB_8888 copy of the current paint image with temp, or compositeLayer
     * when temp is null, drawn on top at the origin.
     */
    private Bitmap getMergedImage(Bitmap temp)
    {
        Bitmap merged = Bitmap.createBitmap(SingletonModel.getCurrentPaintImage()).copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(merged).drawBitmap(temp == null ? compositeLayer : temp, 0, 0, new Paint());
        return merged;
    }

    public void asyncRender()
    {
        new AsyncRender().execute();
    }

    /**
     * Newest command on the command stack, or null when it is empty; lastUndo does the same for
     * the redo stack.
     */
    public Command lastCommand()
    {
        return commandChain.peekFirst();
    }

    public Command lastUndo()
    {
        return undoChain.peekFirst();
    }

    /**
     * Rebuilds compositeLayer from scratch: every layer paints into a zeroed RGBA buffer taken
     * from a new transparent bitmap, which then replaces the old composite. With FXAA on, a
     * Gaussian-blurred copy with sigma 1 is passed to AndroidFXAA. Synchronized, so two renders
     * can't swap the composite at the same time.
     */
    public synchronized void render()
    {
        if (renderFXAA)
        {
            Mat blurred = new Mat();
            Bitmap blurredBitmap = Bitmap.createBitmap(compositeLayer.getWidth(), compositeLayer.getHeight(), compositeLayer.getConfig());
            view_utils.lockCurrentOrientation(SingletonModel.mAct);
            Bitmap targetBitmap = Bitmap.createBitmap(compositeLayer.getWidth(), compositeLayer.getHeight(), compositeLayer.getConfig());
            Utils.bitmapToMat(targetBitmap, target);
            byte[] colorArr = new byte[target.rows() * (target.cols() * target.channels())];
            target.get(0, 0, colorArr);
            paintMaskThumbnails.clear();
            // In original mode no layer is rendered, so the composite stays transparent and only
            // the background shows.
            if (!PaintActivity.OriginalModeEnabled)
            {
                for (PaintLayer l : paintLayerChain)
                {
                    l.render(colorFull, colorArr, background.getWidth(), background.getHeight());
                }
                target.put(0, 0, colorArr);
                Imgproc.GaussianBlur(target, blurred, new Size(0.0, 0.0), 1.0);
                Utils.matToBitmap(blurred, blurredBitmap);
                Utils.matToBitmap(target, targetBitmap);
            }
            else
            {
                Imgproc.GaussianBlur(target, blurred, new Size(0.0, 0.0), 1.0);
                Utils.matToBitmap(blurred, blurredBitmap);
            }
            if (targetBitmap != null)
            {
                // Swap in the new composite and recycle the old one
                Bitmap old = compositeLayerRecycleThreadSafe = compositeLayer;
                compositeLayer = targetBitmap;
                old.recycle();
                compositeLayerRecycleThreadSafe = null;
            }
            Utils.matToBitmap(target, targetBitmap);
            AndroidFXAA.processBitmapFXAA(compositeLayer, blurredBitmap);
            blurred.release();
            blurredBitmap.recycle();
            // mRenderComp, when set, is told when each render finishes, whichever path ran.
            if (SingletonModel.mRenderComp != null)
            {
                SingletonModel.mRenderComp.complete();
            }
        }
        else
        {
            view_utils.lockCurrentOrientation(SingletonModel.mAct);
            Bitmap targetBitmap = Bitmap.createBitmap(compositeLayer.getWidth(), compositeLayer.getHeight(), compositeLayer.getConfig());
            Utils.bitmapToMat(targetBitmap, target);
            byte[] colorArr = new byte[target.rows() * (target.cols() * target.channels())];
            target.get(0, 0, colorArr);
            paintMaskThumbnails.clear();
            if (!PaintActivity.OriginalModeEnabled)
            {
                for (PaintLayer l : paintLayerChain)
                {
                    l.render(colorFull, colorArr, background.getWidth(), background.getHeight());
                }
                target.put(0, 0, colorArr);
                Utils.matToBitmap(target, targetBitmap);
            }
            if (targetBitmap != null)
            {
                Bitmap old = compositeLayerRecycleThreadSafe = compositeLayer;
                compositeLayer = targetBitmap;
                old.recycle();
                compositeLayerRecycleThreadSafe = null;
            }
            if (SingletonModel.mRenderComp != null)
            {
                SingletonModel.mRenderComp.complete();
            }
        }
    }

    /**
     * Builds a full-image mask holding, per pixel, the index of the last stroke layer covering it,
     * or 255. Only StrokePaintLayer entries are counted, so index counts stroke layers, not chain
     * positions.
     */
    private int[] getTrueMask(int w, int h)
    {
        int[] mask = new int[w * h];
        for (int i = 0; i < mask.length; i++)
        {
            mask[i] = 255;
        }
        int index = 0;
        for (PaintLayer layer : paintLayerChain)
        {
            if (layer instanceof StrokePaintLayer)
            {
                StrokePaintLayer stroke = (StrokePaintLayer) layer;
                // Each layer's reference mask covers only its bounds, so it is first placed at
                // those bounds inside an image-sized array.
                int[] layerMask = matToCanvasSize(bitmap_utils.matToBitmapToIntArray(stroke.getRefMask()),
                        stroke.getMomento().getBounds().x, stroke.getMomento().getBounds().y,
                        stroke.getMomento().getBounds().width, stroke.getMomento().getBounds().height);
                for (int i = 0; i < layerMask.length; i++)
                {
                    if (layerMask[i] == Color.WHITE)
                    {
                        try
                        {
                            mask[i] = index;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                index++;
            }
        }
        return mask;
    }

    /**
     * Counts perceived brightness (HSP p × 100, bins 0 to 100) of pixels whose mask entry is
     * opaque white, taking every fifth index. Index i is split over half the width, so only the
     * first quarter of the array passes: for 200 × 100, real width 100 and height 50 keep indices
     * below 5000.
     */
    private static int[] retreive_brightness_histogram(int[] pixels, int width, int height, int[] mask, boolean quarter)
    {
        int canvas_size = 100 + 1;
        int[] peaks = new int[canvas_size];

        for (int ind = 0; ind < canvas_size; ind++)
        {
            peaks[ind] = 0;
        }
        int real_width = width >> 1;
        int real_height = height >> 1;
        int[] quarterMask = null;
        // Every fifth pixel inside the top-left quarter is sampled
        for (int i = 0; i < (quarter ? quarterMask.length : mask.length); i = i + 5)
        {
            int dx = i % real_width;
            int dy = i / real_width;
            if (dx >= real_width || dy >= real_height)
                continue;
            int mask_convenience = quarter ? quarterMask[i] : mask[i];
            if (mask_convenience == Color.argb(255, 255, 255, 255))
            {
                boolean found = false;
                int dd;
                try {
                    dd = pixels[i];
                    found = true;
                } catch (Exception e) {
                    dd = 0;
                }

                if (found) {
                    int red = Color.red(dd);
                    int green = Color.green(dd);
                    int blue = Color.blue(dd);
                    // A pixel with p = 0.42 falls into bin 42; values outside 0 to 100 are not
                    // counted.
                    int brightness = (int) (new HS3Render.HSP(((float) red) / 255f, ((float) green) / 255f, ((float) blue) / 255f).p * 100f);
                    if (brightness >= 0 && brightness <= 100)
                        peaks[brightness]++;
                }
            }
        }
        return peaks;
    }


    /**
     * For each layer index in the mask, keeps the largest ratio above 1 between a pixel's
     * perceived brightness and the layer's level as a fraction; a level of 50 and a pixel
     * brightness of 0.8 give 1.6. The returned string list is empty.
     */
    private static HS3Render.Couple<SparseArray<Float>, ArrayList<String>> retreive_level_diffs(int[] pixels, int width, int height, int[] mask, int[] levels)
    {
        long start = System.currentTimeMillis();
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<String> ss = new ArrayList<>();
        SparseArray<Float> means = new SparseArray<>();
        int temp = 0;
        // Keeps, per mask index, the largest brightness ratio above 1 against the layer's level
        for (int i = 0; i < (mask.length); i++)
        {
            boolean found = false;
            int dd;
            try {
                dd = pixels[i];
                found = true;
            } catch (Exception e) {
                dd = 0;
            }

            if (found) {
                int layerIndex = mask[temp];
                temp++;
                if (!ss.contains("" + layerIndex))
                    ss.add("" + layerIndex);
                if (layerIndex < SingletonModel.getCurrentCanvas().paintLayerChain.size()) {
                    // The lowest byte of dd feeds the first HSP component, the next byte the
                    // second and the third byte the third.
                    HS3Render.HSP colors = new HS3Render.HSP(((float) (dd&0xff))/255f, ((float)(dd>>8&0xff))/255f, ((float)(dd>>16&0xff))/255f);

                    float l = levels[layerIndex];
                    float coef = l / 100f;
                    // A level of -1 or 0 uses the pixel's own brightness as the reference, which
                    // gives a ratio of 1 that is never stored.
                    if (l == -1 || l == 0)
                        coef = colors.p;
                    float newval, maxval, oldval;
                    if (coef == 0 && coef == colors.p)
                        newval = 1;
                    else
                        newval = colors.p / coef;

                    maxval = means.get(layerIndex) != null ? means.get(layerIndex) : 0;
                    oldval = newval > 1 && newval > maxval ? newval : maxval;
                    means.put(layerIndex, oldval);
                }
            }
        }
        // Elapsed time is logged in whole seconds.
        Log.e("[ RETREIVE DIFFS ]", (System.currentTimeMillis()-start)/1000+"s");

        return new HS3Render.Couple<>(means, strings);
    }

	/**
	 * Scratch state for thinning: buffer 0 holds the image as it was at the start of a sub-pass,
	 * buffer 1 the result, and the path lists the foreground pixels still worth testing, ended by
	 * -1.
	 */
	private byte[][] thinningBuffer;
	private int[] thinningPath;
	private boolean thinningUsePath;
	
	/**
	 * Thins a 0/255 single-channel mat in place to one-pixel-wide lines: values are scaled to 0/1,
	 * a list of interior foreground pixels is built, and the two sub-passes are repeated while
	 * both remove something, then values are scaled back to 0/255.
	 */
	private void thinning(Mat arr)
	{
		arr.convertTo(arr, -1, 1.0f / 255.0f);
		
		// One slot per nonzero pixel plus one for the -1 end marker; border pixels are never
		// listed, so the marker always fits.
		thinningPath = new int[Core.countNonZero(arr) + 1];
		
		// Original image
		
		thinningBuffer = new byte[2][];
				
		thinningBuffer[0] = new byte[arr.cols() * arr.rows()];
		
		// Thinned image
		
		thinningBuffer[1] = new byte[arr.cols() * arr.rows()];
		
		arr.get(0, 0, thinningBuffer[0]);
		
		/* Optimisation:
		 * Load an array of immediate positions to loop through
		 */
		
		int rows = arr.rows();
		int cols = arr.cols();
		
		int thinningI = 0;
		
		// Rows and columns on the border are skipped, so every listed pixel has a full 8-pixel
		// neighbourhood.
		for (int i = 1; i < rows-1; i++)
		{
			for (int j = 1; j < cols-1; j++)
			{
				if (thinningBuffer[0][i * cols + j] > 0x00)
				{
					thinningPath[thinningI] = i * cols + j;
					thinningI++;
				}
			}
		}
		
		thinningPath[thinningI] = -1;
		
		Log.d(TAG, "Thinning path: " + thinningPath.length);
		Log.d(TAG, "Thinning path index: " + thinningI);		
		
		thinningUsePath = true;
		boolean prev1 = false;
		boolean prev2 = false;
		
		do
		{
			prev1 = thinningIteration(arr, 0);
			prev2 = thinningIteration(arr, 1);
		}
		while (prev1 && prev2);
		
		arr.convertTo(arr, -1, 255.0);
	}
	
	/**
	 * One sub-pass: each listed pixel is tested against buffer 0, the state before the pass, and
	 * deletions go into buffer 1, so removals in this pass don't change the tests for their
	 * neighbours. Returns whether any pixel was removed.
	 */
	private boolean thinningIteration(Mat arr, int iter)
	{
		arr.get(0, 0, thinningBuffer[0]);
		arr.get(0, 0, thinningBuffer[1]);
				
		int cols = arr.cols();
		
		boolean changed = false;
		
		if (thinningUsePath)
		{
			int thinningI = 0;
			int thinningIntermediate = 0;
			
			// The path is compacted as we go; removed pixels are dropped from it
			while (!(thinningPath[thinningI] == -1))
			{
				if (thinningI >= thinningPath.length)
				{
					break;
				}
				
				// px is the row and py the column of the listed pixel.
				int px = thinningPath[thinningI] / cols;
				int py = thinningPath[thinningI] % cols;
				
				thinningI++;
				
				// Each visited pixel is written back at the compacted position; a deletion steps
				// that position back so the next surviving pixel overwrites it.
				thinningPath[thinningIntermediate] = py + px * arr.cols();
				
				thinningIntermediate++;
				
				// Get 8-cell neighbourhood around [px, py]
				
				// p9 p2 p3
				// p8 x  p4
				// p7 p6 p5
				
				double p2 = thinningBuffer[0][(px - 1) * cols + py];
				double p3 = thinningBuffer[0][(px - 1) * cols + (py + 1)];
				double p4 = thinningBuffer[0][px * cols + (py + 1)];
				double p5 = thinningBuffer[0][(px + 1) * cols + (py + 1)];
				double p6 = thinningBuffer[0][(px + 1) * cols + py];
				double p7 = thinningBuffer[0][(px + 1) * cols + (py - 1)];
				double p8 = thinningBuffer[0][px * cols + (py - 1)];
				double p9 = thinningBuffer[0][(px - 1) * cols + (py - 1)];
				double[] pX2 = { p2, p3, p4, p5, p6, p7, p8, p9 };					
				double C, N;
												
				N = 0;
				
				for (double pX: pX2) N += pX;					
				
				// N counts set neighbours. A line end with one neighbour has N = 1 and is kept,
				// which preserves line ends.
				if (N <= 6d)
				{
					// Number of 0 -> 1 transitions around the neighbourhood
					C = p3 > p2 ? 1 : 0;	
					C += p4 > p3 ? 1 : 0;
					C += p5 > p4 ? 1 : 0;
					C += p6 > p5 ? 1 : 0;			
					C += p7 > p6 ? 1 : 0;
					C += p8 > p7 ? 1 : 0;
					C += p9 > p8 ? 1 : 0;
					C += p2 > p9 ? 1 : 0;	
										
					double m1 = iter == 0 ? p2 * p4 * p6 : p2 * p4 * p8;
					double m2 = iter == 0 ? p4 * p6 * p8 : p2 * p6 * p8;
											
					// A pixel goes when it sits on one boundary (one 0→1 step around the ring)
					// with 2 to 6 neighbours and the pass's products are zero. A top-edge pixel
					// with p2, p3 and p9 clear has N = 5 and C = 1; in pass 0 p4·p6·p8 is 1 so it
					// stays, in pass 1 both products are 0 so it is removed.
					if (C == 1d && N >= 2d && N <= 6d && m1 == 0d && m2 == 0d)
					{
						thinningBuffer[1][px * cols + py] = 0;
						thinningIntermediate--;
						changed = true;
					}
				}							
			}
			
			thinningPath[thinningIntermediate] = -1;	
			
		}
		
		arr.put(0, 0, thinningBuffer[1]);		
		
		return changed;
	}

    /**
     * Makes a 128-pixel-high black and white mask of a layer bitmap with the same aspect ratio,
     * paired with the colour, and appends it to paintMaskThumbnails, which render clears again. A
     * 400 × 300 bitmap gives 170 × 128.
     */
    public void generateLayerThumbnail(Bitmap bmap, SpectrumColor bundle)
    {
        PaintMaskLayer m = new PaintMaskLayer();
        m.setColor(bundle);

        double aspectRatio = (double) bmap.getHeight() / (double) bmap.getWidth();

        Bitmap scaled = Bitmap.createScaledBitmap(bmap, (int) (128.0 / aspectRatio), 128, false);
        int size = scaled.getWidth() * scaled.getHeight();
        int[] pixels = new int[size];
        scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());

        // Any painted pixel becomes white, the rest black
        for (int i = 0; i < size; i++)
        {
            if (pixels[i] != 0)
                pixels[i] = Color.WHITE;
            else
                pixels[i] = Color.BLACK;
        }
        scaled.setPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
        m.setMask(scaled);
        paintMaskThumbnails.add(m);
        Log.e(TAG, "Thumbnail Generated");
    }

    /**
     * Copies a width × height block, stored row by row, to offset (offx, offy) in an array the
     * size of the paint image, filling the rest black. With an image width of 10, offset (2, 1)
     * and a 3 × 2 block, source[0..2] land at indices 12 to 14 and source[3] at 22.
     */
    private int[] matToCanvasSize(int[] source, int offx, int offy, int width, int height)
    {
        int largeSize = SingletonModel.getCurrentPaintImage().getWidth() * SingletonModel.getCurrentPaintImage().getHeight();
        int largeWidth = SingletonModel.getCurrentPaintImage().getWidth();
        int[] draw_surface = new int[largeSize];
        int mask_index = 0;
        for (int index = 0; index < largeSize; index++)
        {
            int dx = index % largeWidth;
            int dy = index / largeWidth;
            if (dx >= offx && dy >= offy && dx < offx + width && dy < offy + height){
                draw_surface[index] = source[mask_index];
                mask_index++;
            }
            else
                draw_surface[index] = Color.BLACK;
        }
        return draw_surface;
    }

	
	/**
	 * Interpret masked image into Run-Length Encoding data.
	 * @param outpixels Per-pixel area indices (255 where no area is painted).
	 * @return {@link JSONArray} array. [0] holds the run lengths, [1] holds the header (area index) data.
	 */
	private JSONArray outputRLE(int[] outpixels)
	{
		JSONArray ret = new JSONArray();
		ret.put(new JSONArray());
		ret.put(new JSONArray());
		
		// Output area indices in RLE format
		
		try
		{
			// Accepts length - value pairs
			
			int currentVal = -1;
			
			int currentRepeat = 0;
			int index = 0;
			
			for (int i: outpixels)
			{
				if (currentVal != i)
				{
					if (currentVal != -1)
					{
                        ret.getJSONArray(0).put(currentRepeat);
                        ret.getJSONArray(1).put(currentVal);
					}

					currentVal = i;
					currentRepeat = 1;

					// A single-pixel run at the very end still has to be written out
					if (index == outpixels.length-1)
					{
                        ret.getJSONArray(0).put(currentRepeat);
                        ret.getJSONArray(1).put(currentVal);
					}
				}
				else
				{
					currentRepeat++;
					
					if (index == outpixels.length-1)
					{		
                        ret.getJSONArray(0).put(currentRepeat);
                        ret.getJSONArray(1).put(currentVal);
					}
				}
				
				index++;
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		
		return ret;
	}

    public boolean hasBackground()
    {
        return background != null;
    }

    public int getWidth()
    {
        return background.getWidth();
    }

    public int getHeight()
    {
        return background.getHeight();
    }

    /**
     * Detaches the listener so a late AsyncRender does not call back, releases every layer and
     * every command left on the redo stack, and resets BlendLayer.
     */
    public void free()
    {
        listener = null;
        for (PaintLayer layer : paintLayerChain)
        {
            layer.release();
        }
        for (Command command : undoChain)
        {
            command.free();
        }
        BlendLayer.refresh();
    }

    /**
     * Strokes in progress are drawn into this canvas; draw overlays it in WORKING_BRUSH mode, and
     * refreshWorkingLayer clears it after each render.
     */
    public Canvas requestWorkingLayer()
    {
        return workingCanvas;
    }

    public Bitmap requestWorkingSurface()
    {
        return workingLayer;
    }

    public void refreshWorkingLayer()
    {
        workingLayer.eraseColor(0);
    }

    private Bitmap compositeLayer;
	private Bitmap compositeLayerRecycleThreadSafe;
	
	private Canvas compositeCanvas;
	private Canvas renderCanvas;

    private Bitmap background;

    private OnRenderFinishedListener listener;
    private Bitmap renderLayer;


    // List of layers
    public List<PaintLayer> paintLayerChain = Collections.synchronizedList(new LinkedList<PaintLayer>());
	public List<PaintMaskLayer> paintMaskThumbnails = new LinkedList<>();
	
	// Command chain
	
	/**
	 * Each modification should be added to the stack, and correct for undo.
	 * Note: For the sake of simplicity, the selection tools act like the paint modes!
	 * Methods:
	 * <li>undo, redo</li>
	 * <li>Stroke related accessors</li>
	 */
	private Deque<Command> commandChain = new LinkedList<Command>();
    /**
     * Undone commands, newest first; execute clears it and redo pops from it.
     */
    private Deque<Command> undoChain = new LinkedList<Command>();
	
	// Intermediate command variables

	private List<Point> points;

    /**
     * Slices are data objects for the slicing tool.
     * Rendered slices can be processed to turn into masks.
     */
    private List<Slice> renderSlices = new LinkedList<Slice>();
    /**
     * Copies of renderSlices shown and edited on screen, rebuilt by updateSlices.
     */
    private List<Slice> workingSlices = SingletonModel.getSlices();		


	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread; while set, execute
	 * drops commands and undo and redo do nothing.
	 */
	private boolean rendering;

    private boolean showLayers = true;

	public PaintCanvas()
    {
        erasurePaint = new Paint();
        erasurePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        workingIsErase = false;

        // Create a repeating diagonal hatch shader for polygon fills
        
        Bitmap bit = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas intBit = new Canvas(bit);
        Paint setIntBit = new Paint();
        setIntBit.setColor(Color.WHITE);
        
        for (int i = 1; i < 100; i += 10)
        {
        	intBit.drawLine(0, 100 - i, i, 100, setIntBit);
        	intBit.drawLine(i, 0, 100, 100 - i, setIntBit);
        }
        
        BitmapShader bmapShad = new BitmapShader(bit, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        
        polygonFillPaint = new Paint();
		polygonMarkerPaint = new Paint();
		polygonMarkerPaint.setAntiAlias(true);
		
        polygonFillPaint.setShader(bmapShad);
        polygonFillPaint.setStyle(Paint.Style.FILL);
        polygonFillPaint.setColor(Color.WHITE);
        polygonFillPaint.setAntiAlias(true);
        
        polygonStrokePaint = new Paint();
        polygonStrokePaint.setColor(Color.WHITE);
        polygonStrokePaint.setStrokeWidth(2f);
        polygonStrokePaint.setStyle(Paint.Style.STROKE);
        polygonStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        polygonStrokePaint.setAntiAlias(true);
        
        polygonMaskPaint = new Paint();
        polygonMaskPaint.setColor(Color.WHITE);
        polygonMaskPaint.setStyle(Paint.Style.FILL);       
                
        slicePaint = new Paint();
        slicePaint.setColor(Color.WHITE);
        slicePaint.setStyle(Paint.Style.STROKE);        
        slicePaint.setStrokeWidth(2f);
        slicePaint.setAntiAlias(true);
        slicePaint.setPathEffect(new DashPathEffect(new float[] {10f, 5f}, 0));
        
        
        // ObjectAnimator calls setSlicePhase through the "slicePhase" property; 0 to 15 over 500
        // ms with an infinite restart moves the dash by one full pattern each cycle.
        sliceAnimator = ObjectAnimator.ofFloat(this, "slicePhase", 0, 15);
        sliceAnimator.setDuration(500);
        sliceAnimator.setInterpolator(new LinearInterpolator());
        
        sliceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sliceAnimator.setRepeatMode(ValueAnimator.RESTART);
        
        // Each animation frame asks the listener to redraw, since the dash phase only shows when
        // draw runs again.
        sliceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if( PaintCanvas.this.listener != null ) {
					PaintCanvas.this.listener.onSliceAnimation();
				}
			}
		});
    }
    
    // Paint
    
    private Paint erasurePaint;
    private boolean workingIsErase;    
    private Paint polygonFillPaint;
	private Paint polygonStrokePaint;
	private Paint polygonMaskPaint;
	private Paint slicePaint;
	private Paint polygonMarkerPaint;
	
	private Bitmap workingLayer;
	private Canvas workingCanvas;
	
	private Mat sliceSubmask;
	
	// Working modes
	
	private int workingMode;
	
	// Threading objects
	
	private class AsyncRender extends AsyncTask<PaintLayer, Void, Void>
	{
		public final int MODE_APPLY = 0;
		public final int MODE_PANIC = 1;
				
		@Override
		protected void onPreExecute() 
		{			
			super.onPreExecute();	
			
			rendering = true;			
		}
		
		/**
		 * Without a layer it runs cachePanic; with one, perform does the same rebuild and also
		 * clears the working layer. Both run off the UI thread.
		 */
		@Override
		protected Void doInBackground(PaintLayer... params) 
		{
			if (params.length == 0)
            {
                cachePanic();
            }
			else
			{
                PaintLayer c = params[0];
                perform(c);
            }

			return null;
		}
		
		/**
		 * Runs on the UI thread after the rebuild: notifies the listener, clears the in-progress
		 * stroke now that the composite holds it, and lets commands through again.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			if (listener != null)
			{
				listener.onRenderFinished();
			}

            refreshWorkingLayer();
            rendering = false;
		}		
	}

	/**
	 * Starts sizing the metre texture at point: keeps a copy of the composite in holder for
	 * restoring, sets up the texture rectangle and starts the seek bar at 25 steps out of 100.
	 * With an image 2000 wide the step is 30 pixels, so the preview begins 750 pixels wide.
	 */
	public void startTextureScaling(String Textureid, android.graphics.Point point){
        this.isSizing = true;
		Canvas c = new Canvas(compositeLayer);
		holder = Bitmap.createBitmap(compositeLayer);
        mTextureTemp = SingletonModel.getMetreTexture();
		int dw = mTextureTemp.getWidth();
		int dh = mTextureTemp.getHeight();
		if (dw > dh)
			mTextureRatio = (int)((double)dw/(double)dh);
		else
			mTextureRatio = (int)((double)dh/(double)dw);
		mTextureRect = new Rect(0, 0, dw, dh);
		mTextureScaledRect = new Rect(point.x-(dw/2), point.y - (dh/2), point.x+(dw/2), point.y + (dh/2));
        inc = (int)((double)SingletonModel.getCurrentPaintImage().getWidth() * ((double)max_width_percent) / 100d);
        // Start at 25 steps of the seek bar
        int round = inc * 25;
        // Height follows the whole-number ratio: a wide texture with ratio 2 and width 750 gets
        // height 375, a tall one gets 1500.
        int _h = mTextureRect.width() > mTextureRect.height() ? (int)((double)round / mTextureRatio) : (int)((double)round * mTextureRatio);
        mTextureScaledRect = new Rect(mTextureScaledRect.centerX() - (round / 2), mTextureScaledRect.centerY() - (_h / 2), mTextureScaledRect.centerX() + (round / 2), mTextureScaledRect.centerY() + (_h / 2));
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setProgress(25);
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setMax(100);
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(this);
	}

    /**
     * Like the other overload, but the starting size is the area's bounds width times scalex, with
     * a square preview; bounds 400 wide at scale 1.5 give 600, which sets progress 20 when a step
     * is 30 pixels.
     */
    public void startTextureScaling(String Textureid, android.graphics.Point point, Rect bounds, float scalex){
        this.isSizing = true;
        Canvas c = new Canvas(compositeLayer);
        holder = Bitmap.createBitmap(compositeLayer);
        mTextureTemp = SingletonModel.getMetreTexture();
        int dw = mTextureTemp.getWidth();
        int dh = mTextureTemp.getHeight();
        if (dw > dh)
            mTextureRatio = (int)((double)dw/(double)dh);
        else
            mTextureRatio = (int)((double)dh/(double)dw);
        mTextureRect = new Rect(0, 0, dw, dh);
        mTextureScaledRect = new Rect(point.x-(dw/2), point.y - (dh/2), point.x+(dw/2), point.y + (dh/2));
        inc = (int)((double)SingletonModel.getCurrentPaintImage().getWidth() * ((double)max_width_percent) / 100d);
        int target = (int)((float)bounds.width() * scalex);
        mTextureScaledRect = new Rect(mTextureScaledRect.centerX() - (target / 2), mTextureScaledRect.centerY() - (target / 2), mTextureScaledRect.centerX() + (target / 2), mTextureScaledRect.centerY() + (target / 2));
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setProgress((int)(target / inc));
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setMax(100);
        ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(this);
    }

	/**
	 * Ends sizing by restoring the composite from the copy taken at the start and asking the view
	 * to redraw.
	 */
	public void endTextureScaling(){
        this.isSizing = false;
		compositeLayer = Bitmap.createBitmap(holder);
		SingletonModel.mCallback.__update();
	}

    private int inc;

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser){
        int i;
        if (progress < 1)
            i = 1;
        else
            i = progress;

        int round = i * inc;
        int _w = round;
        int _h = mTextureRect.width() > mTextureRect.height() ? (int)((double)round / mTextureRatio) : (int)((double)round * mTextureRatio);
        mTextureScaledRect = new Rect(mTextureScaledRect.centerX() - (_w / 2), mTextureScaledRect.centerY() - (_h / 2), mTextureScaledRect.centerX() + (_w / 2), mTextureScaledRect.centerY() + (_h / 2));
		compositeLayer = Bitmap.createBitmap(holder);
        SingletonModel.mCallback.__update();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
