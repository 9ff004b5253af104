/*
 * Keeps one process-wide instance holding the painting session: the paint canvas, the paint image
 * and magic mask, the current colour, the tool strategy, the gesture controller, the hotspot
 * lists, and several UI and callback references. Nearly every static method reaches that instance
 * through getInstance(getApplicationContext()), so the first call creates it and clear() drops it,
 * after which the next call builds a fresh one. processPictureForPainting is the entry point for a
 * new picture: it clears or keeps the session, then a background task builds a Submask from a
 * greyscale copy, installs the mask and the paint image, and notifies the listener. Hotspot
 * queries convert touch points through the gesture controller, so a controller must be set before
 * they run.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.DefaultMaskEngine;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.MaskEngine;
import com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask.Submask;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;

import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/*---------------------------------------------------------------------*
                        ~ Model Portion ~
                ~ ImGest | MagicMask | Storage ~
 *---------------------------------------------------------------------*/

    public class SingletonModel {

        private static final int MAX_SIZE = 1439;
        /**
         * View whose layout bounds pointInsideBin tests against; it must be set before that method
         * is called.
         */
        public static  ImageView mBin;
        private static Context applicationContext;
        /**
         * The sole instance, created lazily by getInstance and set back to null by clear().
         */
        private static SingletonModel model;

        private boolean configChanged = false;
        private boolean autoAreaBlending = true;

        public PaintCanvas currentCanvas;
        private Bitmap currentPaintImage;
        private Bitmap takePhotoCache;
        private Submask magicSubmask;

        /**
         * Longest side in pixels of the current paint image, or -1 when no image is set;
         * setCurrentPaintImage keeps it in step with the image.
         */
        private int currentDimension;
        public List<Slice> slices;

        private SpectrumColor currentColor;
        private ToolButtonStrategy toolButtonStrategy;
        private ImageGestureController imageGestureController;

        /**
         * Hotspots placed on the current image, searched in list order by the touch queries;
         * getCurrentHotspots recreates the list if it is null.
         */
        private LinkedList<Hotspot> currentImageHotspots;
        private LinkedList<Hotspot> undoImageHotspots;

        private Bitmap colorSourceImage;

        public Point mOriginalImageSize;

        public static Point mScreenSize = new Point();

        /**
         * Next id handed out by getSliceID; it is static and clear() does not reset it, so ids
         * keep rising across sessions.
         */
        public static int mSliceId = 0;
        /**
         * Polygon update listener, held on the instance so that clear() discards it along with the
         * model.
         */
        private poly_update poly_calls;

        public static boolean mSkip = false;
        public static float[] max_area_diffs;
        public static int[] hsp_perceived_brightness_levels = new int[255];

        public static tri_container<Rect,Mat,Mat> mMagicCapturedValues;
        public static dual_container<Rect,Bitmap> mBrushCapturedValues;
        public static Runnable mCapturedEvent;
        public static int mChangeColourCapturedValues;
        public static rendering_complete mRenderComp;
        public static texture_sizing_callback mCallback;
        public static texture_resizing_callback mResizeCallback;


        public SeekBar mSeekBar;
        public TextView mSeekInfo;

        public static Activity mAct;

        /**
         * When true, the next processPictureForPainting keeps the existing session instead of
         * clearing it, and sets this flag back to false.
         */
        public boolean mSettingsChanged = false;
        public Bitmap mMetreTexture;

        /**
         * Selects a bitmap field by code: 0 is the paint image, 1 the cached photo and 2 the
         * colour source image, and any other code does nothing. With recycle set, the bitmap is
         * recycled before the field is nulled; without it, only the reference is dropped.
         */
        public static void attemptRecycle(int bmap,boolean recycle){

            try{

                switch(bmap){

                    case 0:

                        if (recycle){

                        getInstance(getApplicationContext()).currentPaintImage.recycle();
                        getInstance(getApplicationContext()).currentPaintImage = null;

                        }else{

                        getInstance(getApplicationContext()).currentPaintImage = null;

                        }

                        break;

                    case 1:

                        if (recycle){

                            getInstance(getApplicationContext()).takePhotoCache.recycle();
                            getInstance(getApplicationContext()).takePhotoCache = null;

                        }else{

                            getInstance(getApplicationContext()).takePhotoCache = null;

                        }

                        break;

                    case 2:

                        if (recycle){

                            getInstance(getApplicationContext()).colorSourceImage.recycle();
                            getInstance(getApplicationContext()).colorSourceImage = null;

                        }else{

                            getInstance(getApplicationContext()).colorSourceImage = null;

                        }

                        break;

                }

            }catch (Exception e){

                // If recycling throws, for example because the field is already null, the call is
                // repeated without recycling so the field is still cleared; that second pass
                // cannot recurse again.
                if (recycle){

                    attemptRecycle(bmap,false);

                }
            }
        }

        public static poly_update getPolyUpdate(){
            return getInstance(getApplicationContext()).poly_calls;
        }

        public static void setPolyUpdate(poly_update update){
            getInstance(getApplicationContext()).poly_calls = update;
        }

        public static void clearPolyUpdate(){
            getInstance(getApplicationContext()).poly_calls = null;
        }

        public static boolean pointInsideBin(org.opencv.core.Point point){

            // The bounds use the view's left and top in its parent's coordinates, so the point
            // must be in that same space; OpenCV's contains includes the left and top edges but
            // not the right and bottom ones.
            Rect bin = new Rect(mBin.getLeft(),mBin.getTop(),mBin.getWidth(),mBin.getHeight());

            if (bin.contains(point)){

                return true;

            }

            return false;

        }

        public static int getSliceID(){

            // Returns the current id and then advances it, so the first call yields 0 and the next
            // yields 1.
            return mSliceId++;
        }

        public static Bitmap getMetreTexture(){

            return getInstance(getApplicationContext()).mMetreTexture;

        }

        /**
         * Records the context and decodes the scale texture only when a context is given; with
         * null, mMetreTexture stays null. The colour starts as a placeholder object, and the
         * dimension starts at -1 to mean no paint image.
         */
        private SingletonModel(Context applicationContext){

            SingletonModel.applicationContext = applicationContext;

            if (applicationContext != null){
                mMetreTexture =  BitmapFactory.decodeResource(applicationContext.getResources(),R.drawable.images_new_icon_texture_scale);
            }

            slices = new LinkedList<>();
            currentColor = new SpectrumColor(new obj_colour("","","00000000","","","","","","",false));
            currentDimension = -1;

            currentImageHotspots = new LinkedList<>();
            undoImageHotspots = new LinkedList<>();

        }

        /**
         * Creates the instance on first use. Later calls return the same object and ignore the
         * argument, except that a non-null context fills in a context that is missing.
         */
        public static SingletonModel getInstance(Context applicationContext){

            if (model == null){

                model = new SingletonModel(applicationContext);

            }else if (getApplicationContext() == null && applicationContext != null){

                SingletonModel.applicationContext = applicationContext;

            }

            return model;

        }

        /**
         * Drops every session reference on the instance, along with the static capture and
         * callback fields, then forgets the context and the instance itself. Each step goes
         * through getInstance, so calling this with no instance first builds one that is then
         * thrown away. mSliceId, mBin, mAct and mScreenSize are left as they are.
         */
        public static void clear(){

            // Detaches the seek bar listener; if no seek bar is set this throws, and the exception
            // is swallowed so the rest of the reset still runs.
            try{

                (getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
                SingletonModel.setSeekbarAndTextView(null,null);

            }catch (Exception e){ /* Permit safe exception - object may not be there */ }

            getInstance(getApplicationContext()).toolButtonStrategy = null;
            getInstance(getApplicationContext()).imageGestureController = null;
            getInstance(getApplicationContext()).currentImageHotspots = null;
            getInstance(getApplicationContext()).undoImageHotspots = null;
            getInstance(getApplicationContext()).currentColor = null;
            getInstance(getApplicationContext()).magicSubmask = null;
            getInstance(getApplicationContext()).slices = null;
            getInstance(getApplicationContext()).configChanged = false;
            getInstance(getApplicationContext()).currentDimension = 0;
            getInstance(getApplicationContext()).autoAreaBlending = true;
            getInstance(getApplicationContext()).currentCanvas = null;
            getInstance(getApplicationContext()).currentPaintImage = null;
            getInstance(getApplicationContext()).takePhotoCache = null;
            getInstance(getApplicationContext()).colorSourceImage = null;
            getInstance(getApplicationContext()).mOriginalImageSize = null;
            SingletonModel.mCallback = null;
            SingletonModel.mResizeCallback = null;
            SingletonModel.mRenderComp = null;
            getInstance(getApplicationContext()).mSeekBar = null;
            getInstance(getApplicationContext()).mSeekInfo = null;
            mSkip = false;
            mChangeColourCapturedValues = 0;
            mMagicCapturedValues = null;
            mBrushCapturedValues = null;
            mCapturedEvent = null;
            getInstance(getApplicationContext()).mSettingsChanged = false;
            getInstance(getApplicationContext()).mMetreTexture = null;
            applicationContext = null;
            model = null;

        }

        public static dual_container<SeekBar,TextView> getSeekbarAndTextView(){
            // Builds a new pair on every call, so either element is null if that view was never
            // set.
            return new dual_container<>(getInstance(getApplicationContext()).mSeekBar ,getInstance(getApplicationContext()).mSeekInfo);
        }

        public static void setSeekbarAndTextView (SeekBar bar, TextView info){

            getInstance(getApplicationContext()).mSeekBar = bar;
            getInstance(getApplicationContext()).mSeekInfo = info;

        }


        public static obj_project.obj_project_img save(){

            // Requires a current canvas; there is none before reset() or after clear().
            return getInstance(getApplicationContext()).currentCanvas.generateSaveData();

        }

        /**
         * Restores the canvas from the saved data, then makes the last layer in the chain active.
         * With an empty chain, the active layer is left unchanged.
         */
        public static void load_project(obj_project.obj_project_img data){

            getInstance(getApplicationContext())
                    .currentCanvas.load_save_data(data, data.mask_headers,data.mask_lengths,data.mask_width,data.mask_height);

            if (!getCurrentCanvas().paintLayerChain.isEmpty()){

                getCurrentCanvas().setActiveLayer(getCurrentCanvas().paintLayerChain.get(getCurrentCanvas().paintLayerChain.size()-1));
            }
        }

        /**
         * Reports whether every layer after index in the chain is clear at point. An index at or
         * beyond the last layer has nothing after it, so the result is true. For example, with
         * three layers and index 0, layers 1 and 2 are checked, and the first one that is not
         * clear returns false.
         */
        public static boolean point_clear(int point, int index){

            if (index >= getCurrentCanvas().paintLayerChain.size()){
                return true;
            }

            for (int L = index + 1 ; L < getCurrentCanvas().paintLayerChain.size(); L++){

                if (!getCurrentCanvas().paintLayerChain.get(L).pointClear(point)){

                    return false;
                }
            }

            return true;
        }

        public static Context getApplicationContext(){
            return applicationContext;
        }

        public static boolean didConfigChange(){
            return getInstance(getApplicationContext()).configChanged;
        }

        public static void setConfigChanged(boolean change){
            getInstance(getApplicationContext()).configChanged = change;
        }

        public static PaintCanvas getCurrentCanvas(){

            return getInstance(getApplicationContext()).currentCanvas;
        }

        public static LinkedList<Hotspot> getCurrentHotspots(){

            if (getInstance(getApplicationContext()).currentImageHotspots == null){
                getInstance(getApplicationContext()).currentImageHotspots = new LinkedList<>();
            }

            return getInstance(getApplicationContext()).currentImageHotspots;
        }

        public static LinkedList<Hotspot> getUndoHotspots(){

            if (getInstance(getApplicationContext()).undoImageHotspots == null){
                getInstance(getApplicationContext()).undoImageHotspots = new LinkedList<>();
            }

            return getInstance(getApplicationContext()).undoImageHotspots;
        }



        public static void removeLastHotspot(){

            // Uses the field directly, with no lazy creation; LinkedList.removeLast throws
            // NoSuchElementException when the list is empty.
            getInstance(getApplicationContext()).currentImageHotspots.removeLast();

        }

        /**
         * Passing any erase argument, true or false, marks the hotspot as erasing, because only
         * the argument count is checked. This overload attaches the layer after construction.
         */
        public static void addNewHotspot(org.opencv.core.Point p, PaintLayer layer, SpectrumColor bundle, boolean ... erase){

            Hotspot hp = new Hotspot(p);

            hp.attachPaintLayer(layer);
            hp.setColor(bundle);

            if (erase.length > 0){

                hp.setErase(true);
            }

            getInstance(getApplicationContext()).currentImageHotspots.add(hp);

        }

        /**
         * Same as the overload above, with colour and layer in the other order and the layer
         * passed to the Hotspot constructor.
         */
        public static void addNewHotspot(org.opencv.core.Point p, SpectrumColor color, PaintLayer layer, boolean ... erase){

            Hotspot hotspot = new Hotspot(p, layer);
            hotspot.setColor(color);

            if (erase.length > 0){

                hotspot.setErase(true);
            }

            getInstance(getApplicationContext()).currentImageHotspots.add(hotspot);

        }

        /**
         * Converts p from sheet to viewport coordinates and compares its distance to each
         * hotspot's draw position with that hotspot's radius; a distance exactly equal to the
         * radius is a miss. The first hit ends the search.
         */
        public static boolean didTouchHotspot(org.opencv.core.Point p){

            for (Hotspot h: getCurrentHotspots()){

                if (Slice.distance( getImageGestureController().convertSheetToViewport(p),h.getDrawCoords()) < h.getRadius()) {

                    Log.e("[ HOTSPOT OBJECT ]", "Touch Detected");

                    return true;
                }
            }

            return false;

        }

        /**
         * Same test, but hotspots with no layer or with an erase layer are skipped.
         */
        public static boolean didTouchHotspotNoErase(org.opencv.core.Point p){

            for (Hotspot h: getCurrentHotspots()){

                if (h.referenceLayer != null &&  !h.referenceLayer.isErase()){

                    if (Slice.distance( getImageGestureController().convertSheetToViewport(p),h.getDrawCoords()) < h.getRadius()) {

                        Log.e("[ HOTSPOT OBJECT ]", "Touch Detected");

                        return true;

                    }
                }
            }

            return false;

        }

        /**
         * Returns the first hotspot hit, in list order, or null when none is within its radius.
         */
        public static Hotspot getTouchedHotspot(org.opencv.core.Point p){

            for (Hotspot h: getCurrentHotspots()){

                if (Slice.distance( getImageGestureController().convertSheetToViewport(p),h.getDrawCoords()) < h.getRadius()) {

                    Log.e("[ HOTSPOT OBJECT ]", "Touch Detected");

                    return h;
                }
            }

            return null;

        }

        /**
         * Returns the first hit among hotspots whose layer exists and is not an erase layer, or
         * null.
         */
        public static Hotspot getTouchedHotspotNoErase(org.opencv.core.Point p){

            for (Hotspot h: getCurrentHotspots()){

                if (h.referenceLayer != null &&  !h.referenceLayer.isErase()){

                    if (Slice.distance( getImageGestureController().convertSheetToViewport(p),h.getDrawCoords()) < h.getRadius()) {

                        Log.e("[ HOTSPOT OBJECT ]", "Touch Detected");

                        return h;

                    }
                }
            }

            return null;

        }

        /**
         * Returns the list position of the first hit, or -1 when nothing is hit.
         */
        public static int didTouchHotspotIndex(org.opencv.core.Point p){

            for (int i = 0; i < getCurrentHotspots().size();i++){

                Hotspot h = getCurrentHotspots().get(i);

                if (Slice.distance( getImageGestureController().convertSheetToViewport(p),h.getDrawCoords()) < h.getRadius()) {

                    Log.e("[ HOTSPOT OBJECT ]", "Touch Detected");

                    return i;
                }
            }

            return -1;

        }

        public static boolean autoBlendingEnabled(){
            return getInstance(getApplicationContext()).autoAreaBlending;
        }

        /* Builds the magic mask and paint image for a loaded picture */
        public static void processPictureForPainting(final Activity context, final Bitmap loadedPicture, final ImageProcessedForPaintingListener callback, ProcessSettings ... settings){

            // Unless settings were flagged as changed, the whole previous session is cleared and a
            // fresh instance is built with this activity as its context; otherwise the session is
            // kept and the flag is consumed.
            if (!getInstance(context).mSettingsChanged){

                clear();

                getInstance(context);

            }else{

                getInstance(context).mSettingsChanged = false;

            }

            // Run work on separate thread
            AsyncTask<ProcessSettings, Void, Void> processWork = new AsyncTask<ProcessSettings, Void, Void>() {
                // Runs on the UI thread before the background work starts.
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    callback.preImageProcessingForPainting();
                }

                // settings[0] configures the mask engine, so at least one ProcessSettings must be
                // passed.
                @Override
                protected Void doInBackground(ProcessSettings... settings) {
                    // Data Objects & Conversion Values
                    MaskEngine mEngine = new DefaultMaskEngine(settings[0]);
                    // A four-channel 8-bit Mat sized rows by columns, which matches what
                    // bitmapToMat writes from the bitmap.
                    Mat processedTranslation = new Mat(loadedPicture.getHeight(),loadedPicture.getWidth(), CvType.CV_8UC4);
                    Mat passMat = new Mat();
                    int resHeight,resWidth;

                    if (loadedPicture.getWidth() > loadedPicture.getHeight()){

                        resWidth = MAX_SIZE;
                        float ratio = (float)loadedPicture.getWidth()/loadedPicture.getHeight(); // w/h
                        resHeight = (int)((float)resWidth/ratio);

                    }else{

                        resHeight = MAX_SIZE;
                        float ratio = (float)loadedPicture.getHeight()/loadedPicture.getWidth(); // h/w
                        resWidth = (int)((float)resHeight/ratio);

                    }

                    android.graphics.Point dimensions = new android.graphics.Point(resWidth,resHeight);

                    // Translate from android to opencv
                    Utils.bitmapToMat(loadedPicture, processedTranslation);
                    // The mask engine works on a single-channel greyscale copy of the picture.
                    Imgproc.cvtColor(processedTranslation, passMat, Imgproc.COLOR_RGBA2GRAY);
                    // The mask is built at the greyscale Mat's own size, which is the loaded
                    // picture's width and height.
                    dimensions = new Point(passMat.cols(),passMat.rows());
                    Submask createdMask = mEngine.create(passMat,dimensions);

                    Bitmap refrenceBM = Bitmap.createBitmap(createdMask.getReferenceDrawing().width(),createdMask.getReferenceDrawing().height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(createdMask.getReferenceDrawing(),refrenceBM);


                    // Exactly one settings object means a fresh session: reset() replaces the
                    // canvas and clears the controller, tool, colour and slices. Passing more than
                    // one keeps the canvas and drops only the old mask and paint image.
                    if (settings.length == 1){

                        reset();

                    }else{

                        runtimeReset();
                    }

                    // Commit Paint Session Objects
                    setCurrentMagicSubmask(createdMask);

                    // The mask has already been built, so the native buffers of both working Mats
                    // can be freed.
                    passMat.release();
                    processedTranslation.release();
                    // Scale to the mask's dimensions.
                    setCurrentPaintImage(Bitmap.createScaledBitmap(loadedPicture, dimensions.x, dimensions.y, true));

                    refrenceBM.recycle();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Runs on the UI thread after the mask and the paint image have been
                    // committed.
                    callback.onImageProcessedForPainting();
                }
            };

            // The varargs settings array is handed unchanged to doInBackground.
            processWork.execute(settings);

        }

        /**
         * Frees the old canvas if there is one, installs an empty PaintCanvas, clears the gesture
         * controller, tool strategy, mask, paint image and colour, and empties the slice list,
         * then returns the new canvas.
         */
        public static PaintCanvas reset(){

            // Free memory if previous
            if (getCurrentCanvas() != null){

                getCurrentCanvas().free();
            }

            getInstance(getApplicationContext()).currentCanvas = new PaintCanvas();

            setImageGestureController(null);
            setCurrentToolButtonStrategy(null);
            setCurrentMagicSubmask(null);
            setCurrentPaintImage(null);

            setCurrentPaintColor(null);

            getInstance(getApplicationContext()).slices.clear();

            return getCurrentCanvas();
        }

        /**
         * Keeps the canvas, controllers and colour, and drops only the mask and the paint image.
         */
        public static PaintCanvas runtimeReset(){
            setCurrentMagicSubmask(null);
            setCurrentPaintImage(null);
            return getCurrentCanvas();
        }

        public static Bitmap getCurrentPaintImage(){

            return getInstance(getApplicationContext()).currentPaintImage;

        }

        /**
         * Also sets currentDimension to the longer side: a 1200 by 800 image gives 1200, and null
         * gives -1.
         */
        public static void setCurrentPaintImage(Bitmap newImage){
            getInstance(getApplicationContext()).currentPaintImage = newImage;
            getInstance(getApplicationContext()).currentDimension = newImage == null ? -1 : Math.max(newImage.getWidth(), newImage.getHeight());
        }

        public static void setCurrentToolButtonStrategy(ToolButtonStrategy newStrategy){
            getInstance(getApplicationContext()).toolButtonStrategy = newStrategy;
        }

        public static ToolButtonStrategy getCurrentToolButtonStrategy(){
            return getInstance(getApplicationContext()).toolButtonStrategy ;
        }

        public static void setImageGestureController(ImageGestureController controller){
            getInstance(getApplicationContext()).imageGestureController = controller;
        }

        public static ImageGestureController getImageGestureController(){
            return getInstance(getApplicationContext()).imageGestureController;
        }

        public static void setCurrentPaintColor(SpectrumColor color){
            getInstance(getApplicationContext()).currentColor = color;
        }

        public static SpectrumColor getCurrentPaintColor(){
            return getInstance(getApplicationContext()).currentColor;
        }

        public static void setCurrentMagicSubmask(Submask submask){
            getInstance(getApplicationContext()).magicSubmask = submask;
        }

        public static Submask getCurrentMagicSubmask(){
            return getInstance(getApplicationContext()).magicSubmask ;
        }

        public static List<Slice> getSlices(){
            return getInstance(getApplicationContext()).slices;
        }

        public static void stashTakenPhoto(Bitmap photo){

            // Any photo cached earlier is taken out and discarded, without being recycled, before
            // the new one replaces it.
            retrieveTakenPhoto();
            getInstance(getApplicationContext()).takePhotoCache = photo;

        }

        /**
         * A take-once read: the cache is emptied, so a second call returns null until another
         * photo is stashed.
         */
        public static Bitmap retrieveTakenPhoto(){

            Bitmap photo = getInstance(getApplicationContext()).takePhotoCache;
            getInstance(getApplicationContext()).takePhotoCache = null;

            return photo;
        }

        public static int getCurrentDimension(){
            return getInstance(getApplicationContext()).currentDimension;
        }

        public static Bitmap getColorSourceImage(){
            return getInstance(getApplicationContext()).colorSourceImage;
        }

        public static void setColorSourceImage(Bitmap image){

            getInstance(getApplicationContext()).colorSourceImage = image;

        }

        public static float dpToPixel(float dpi, Resources r){

            // Multiplies by the display density; for example, 16 dp at density 2.0 gives 32
            // pixels.
            return r.getDisplayMetrics().density * dpi;

        }

        public enum SaveStyle{

            NORMAL,PRESET_PROJECT

        }

        /**
         * Callback stored through setPolyUpdate; it lives on the instance, so it is lost when
         * clear() runs.
         */
        public interface poly_update{
            void poly_updated(int index);
            void undoBackedToNothing();

        }

    }
