/*
 * Shows a camera preview through the camera2 API in a TextureView, with a brightness slider mapped
 * to exposure compensation, an optional shutter button and the same dominant-colour feed as the
 * older view. After init adds the TextureView, the surface-available callback drives setup:
 * setup_camera chooses a camera id, preview size and compensation range, open_camera opens the
 * device, and mStateCallback builds the preview session and applies mid-slider brightness. The
 * request builder is shared between session setup and setBrightness, so each slider move rebuilds
 * and resends the repeating request. When the display is rotated by 90 or 270, transformImage and
 * rotateBitmap apply the same matrix to the on-screen preview and to captured frames.
 */
package com.norretix.colourdesign.package_custom_views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_utils.image_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class live_camera_feed_view_21 extends FrameLayout implements TextureView.SurfaceTextureListener,SeekBar.OnSeekBarChangeListener {
    TextureView mTextureView;
    CameraDevice mCamDevice;
    String mCamId;
    CameraCaptureSession mCamCapSession;
    CaptureRequest mCapReq;
    /**
     * Created in create_cam_preview_session and kept so that setBrightness can change compensation
     * and rebuild the request; null until the device has opened.
     */
    CaptureRequest.Builder mCapReqBuilder;
    CameraManager mCamManager;
    private CameraCharacteristics cam_char;
    /**
     * Preview stream size chosen by setup_camera; the texture buffer is sized to it, and
     * transformImage and rotateBitmap read it with width and height swapped.
     */
    Size mPreviewSize;
    /**
     * Hold the front-facing camera's preview size and id from setup_camera; they are copied into
     * mPreviewSize and mCamId while no back camera has been seen.
     */
    Size mRearPreviewSize;
    String mRearCamId;
    private ImageView[] colviews = new ImageView[4];
    private image_utils.dominant_colour_listener mListener = null;
    private ImageView mPhotoButton;
    private SeekBar mBrightnessBar;
    private ImageView mBrightMin;
    private ImageView mBrightMax;
    private camera_callback mCamCallback;
    int mwidth;
    int mheight;
    public UIAlertDialogue.UIAlertDialogueListener mAlertListener;
    CameraCaptureSession.CaptureCallback mCamCapSessionCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };
    /**
     * Analysis gate: true means no colour task is outstanding, so the next frame update may start
     * one.
     */
    boolean async_returned = true;
    private boolean mPhotoMode=false;




    public live_camera_feed_view_21(Context context, AttributeSet attrs) throws Exception{
        super(context, attrs);
    }


    /**
     * Adds a full-size TextureView, a 64dp shutter button bottom-centre that stays hidden until
     * togglePhotoButton, a 0-100 slider at 50 sitting 80dp above the bottom with 32dp side
     * margins, and 16dp min/max icons at either end, 96dp up.
     */
    public void init(){
        mTextureView = new TextureView(getContext());
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView);

        mPhotoButton = new ImageView(getContext());
        mPhotoButton.setLayoutParams(new FrameLayout.LayoutParams(view_utils.dpToPx(getContext(),64),view_utils.dpToPx(getContext(),64)));
        ((FrameLayout.LayoutParams)mPhotoButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams)mPhotoButton.getLayoutParams()).setMargins(0,0,0,view_utils.dpToPx(getContext(),8));
        mPhotoButton.setBackgroundResource(R.drawable.drawable_photo_button);
        addView(mPhotoButton);
        mPhotoButton.setVisibility(INVISIBLE);

        mBrightnessBar = new SeekBar(getContext());
        mBrightnessBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(view_utils.dpToPx(getContext(),48))));
        ((FrameLayout.LayoutParams)mBrightnessBar.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams)mBrightnessBar.getLayoutParams()).setMargins(view_utils.dpToPx(getContext(),32),0,view_utils.dpToPx(getContext(),32),view_utils.dpToPx(getContext(),80));
        mBrightnessBar.setMax(100);
        mBrightnessBar.setProgress(50);
        addView(mBrightnessBar);
        // The listener is attached after setProgress(50), so the starting value does not reach
        // setBrightness here; onOpened applies 50 instead.
        mBrightnessBar.setOnSeekBarChangeListener(this);

        mBrightMin = new ImageView(getContext());
        mBrightMin.setLayoutParams(new FrameLayout.LayoutParams(view_utils.dpToPx(getContext(),16),view_utils.dpToPx(getContext(),16)));
        ((FrameLayout.LayoutParams)mBrightMin.getLayoutParams()).gravity = Gravity.LEFT | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams)mBrightMin.getLayoutParams()).setMargins(view_utils.dpToPx(getContext(),16),0,0,view_utils.dpToPx(getContext(),96));
        mBrightMin.setBackgroundResource(R.drawable.images_bright_min);
        addView(mBrightMin);

        mBrightMax = new ImageView(getContext());
        mBrightMax.setLayoutParams(new FrameLayout.LayoutParams(view_utils.dpToPx(getContext(),16),view_utils.dpToPx(getContext(),16)));
        ((FrameLayout.LayoutParams)mBrightMax.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams)mBrightMax.getLayoutParams()).setMargins(0,0,view_utils.dpToPx(getContext(),16),view_utils.dpToPx(getContext(),96));
        mBrightMax.setBackgroundResource(R.drawable.images_bright_max);
        addView(mBrightMax);

    }
    /**
     * Needs setup_camera to have set mCamManager and mCamId. Without camera permission the process
     * exits. With a null handler, the device opens on the calling thread's looper and reports to
     * mStateCallback.
     */
    public void open_camera(){
        try {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                System.exit(0);
            }
            mCamManager.openCamera(mCamId, mStateCallback, null);
        }
        catch (CameraAccessException a){
            a.printStackTrace();
        }
        catch(IllegalArgumentException a){
            // Reached when the manager rejects the id, for example a null mCamId after
            // setup_camera found no usable camera; the alert's choice is reported to
            // mAlertListener.
            UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getContext());
            alert.setTitle("Error");
            alert.setMessage("Cannot connect to camera.");
            alert.addOptions("Ok");
            alert.setListener(mAlertListener);
            alert.setup();
            alert.show();
        }
    }




    /**
     * Requires the opened device and an available surface texture. The buffer is sized to
     * mPreviewSize so the stream arrives at the chosen size. One Surface is targeted with a
     * preview request using continuous-picture autofocus, and the repeating request starts only
     * once the session reports configured.
     */
    public void create_cam_preview_session(){
        try {
            SurfaceTexture tex = mTextureView.getSurfaceTexture();
            tex.setDefaultBufferSize(mPreviewSize.getWidth(),mPreviewSize.getHeight());
            final Surface preSurface= new Surface(tex);
            mCapReqBuilder = mCamDevice.createCaptureRequest(mCamDevice.TEMPLATE_PREVIEW);
            mCapReqBuilder.addTarget(preSurface);
            mCapReqBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mCamDevice.createCaptureSession(Arrays.asList(preSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed by onDisconnected or onError before
                    // configuration finished, so the session is left unused.
                    if(mCamDevice==null){
                        return;
                    }
                    else{
                        try {
                            mCapReq = mCapReqBuilder.build();
                            // Stored for applySettings; before this point setBrightness cannot
                            // resend a request.
                            mCamCapSession = session;
                            mCamCapSession.setRepeatingRequest(mCapReq, mCamCapSessionCallback, null);
                        }
                        catch (CameraAccessException a){
                            a.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }
            }, null);
        }
        catch (CameraAccessException a){
            a.printStackTrace();
        }
    }
    public void onStartTrackingTouch(SeekBar seekBar){
    }

    public void onStopTrackingTouch(SeekBar seekbar){
    }
    private int max_range = 0;
    private int min_range = 0;
    /**
     * Every change, whether from the user or from code, is applied at once.
     */
    public void onProgressChanged(SeekBar seekbar,int progress,boolean fromuser){
        setBrightness(progress);
    }
    public void setBrightness(int progress){
        // Maps progress 0-100 linearly onto the range from setup_camera. With a range of -12 to
        // 12, progress 50 gives -12 + 24*0.5 = 0, and progress 30 gives -4.8, which truncates to
        // -4.
        int exposure = (int)(min_range+(max_range-min_range)*((float)progress/100));
        // Before the device opens there is no builder, so slider moves are dropped rather than
        // stored.
        if(mCapReqBuilder==null){
            return;
        }
        mCapReqBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,exposure);
        // Failures while resending are swallowed; the value stays on the builder and is carried by
        // the next request built from it.
        try {
            applySettings();
        }
        catch (Exception e){

        }
    }
    /**
     * Replaces the repeating request with one rebuilt from the shared builder, without the capture
     * callback that the first request used.
     */
    private void applySettings()throws Exception{
        mCamCapSession.setRepeatingRequest(mCapReqBuilder.build(),null,null);
    }
    CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCamDevice = camera;
            try {
                // The session is configured asynchronously, so mCamCapSession may still be unset
                // when setBrightness(50) runs and applySettings fails. The compensation already
                // written to the builder is then included in the request built in onConfigured.
                create_cam_preview_session();
                setBrightness(50);
            }
            catch(Exception a){

            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // The device is closed and cleared, which makes a pending onConfigured skip starting
            // the request.
            camera.close();
            mCamDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            camera.close();
            mCamDevice=null;
        }

    };

    /**
     * Walks every camera id. The compensation range is read for each camera, so min_range and
     * max_range end with the last listed camera's values. A back camera sets mCamId and
     * mPreviewSize, and a front camera sets the mRear fields. Those are copied in whenever no back
     * camera has been found yet, so a back camera later in the list still replaces them. A missing
     * characteristic surfaces as a caught NullPointerException and keeps whatever was set before
     * it.
     */
    public void setup_camera(int width,int height) {
        mCamManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : mCamManager.getCameraIdList()) {
                cam_char = mCamManager.getCameraCharacteristics(cameraId);
                Range<Integer> range = cam_char.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                min_range = range.getLower();
                max_range = range.getUpper();
                if (cam_char.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap map = cam_char.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] map_sizes = map.getOutputSizes(SurfaceTexture.class);

                    mPreviewSize = get_pref_preview_size(map_sizes, width, height);
                    mCamId = cameraId;

                } else if (cam_char.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    StreamConfigurationMap map = cam_char.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] map_sizes = map.getOutputSizes(SurfaceTexture.class);
                    mRearPreviewSize = get_pref_preview_size(map_sizes, width, height);
                    mRearCamId = cameraId;
                }
                // in case there is no back camera, use the front one
                if (mCamId==null){
                    mCamId = mRearCamId;
                    mPreviewSize = mRearPreviewSize;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }




    /**
     * Returns the smallest size by area that is strictly larger than the view in both dimensions,
     * comparing against swapped view dimensions when the view is not wider than tall. For a
     * 1080x1920 view with options 1920x1080, 2560x1440 and 3840x2160, the first fails because 1920
     * is not greater than 1920, and 2560x1440 beats 3840x2160. If nothing qualifies, the first
     * listed size is returned; an empty array throws.
     */
    public Size get_pref_preview_size(Size[] prevSizes, int width, int height) {
        List<Size> collwidth = new ArrayList<>();


        for (Size option: prevSizes) {
            if(width > height){
                if(option.getWidth() > width && option.getHeight() > height){
                    collwidth.add(option);
                }
            } else {
                if(option.getWidth() > height && option.getHeight() > width){
                    collwidth.add(option);
                }
            }
        }
        if (collwidth.size() > 0){
            return Collections.min(collwidth, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
                }


            });
        }
        return prevSizes[0];


    }
    public void onResume(){
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Order matters: setup_camera supplies the id, size and range that open_camera and
        // transformImage read.
        setup_camera(width,height);
        mwidth=width;
        mheight=height;
        open_camera();
        transformImage(width,height);

    }



    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }
    /**
     * Receives the frame captured by the shutter button; the older view uses this same interface.
     */
    public interface camera_callback {
        public void photoTaken(Bitmap image);
    }

    /**
     * A tap closes the session so the texture stops updating, passes the current frame through
     * rotateBitmap to the callback, then closes the device; the view holds no camera afterwards.
     */
    public void togglePhotoButton(final camera_callback mCamCallback){
        try {
            mPhotoMode = true;
            this.mCamCallback = mCamCallback;
            mPhotoButton.setVisibility(VISIBLE);
            mPhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCamCapSession != null) {
                        mCamCapSession.close();
                    }
                    mCamCallback.photoTaken(rotateBitmap(mTextureView.getBitmap()));
                    if (mCamDevice != null) {
                        mCamDevice.close();
                    }
                }
            });
        }
        catch (NullPointerException a){

        }
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            mCamDevice.close();
        }
        catch (Exception a){

        }
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }
    public void addCallback(image_utils.dominant_colour_listener listener){
        mListener = listener;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Only one analysis runs at a time: the flag is cleared before the task starts, and frames
        // arriving before toggleAsync are not analysed.
        if(async_returned) {
            if (mListener != null) {
                async_returned = false;
                image_utils.fetch_dominant_colours async = new image_utils.fetch_dominant_colours(mTextureView.getBitmap(),mListener);
                async.execute();
            }
        }
    }

    /**
     * A transform is set only for ROTATION_90 and ROTATION_270; other rotations set none. The
     * texture is mapped onto the swapped preview rectangle centred on the view, scaled by the
     * larger view-to-preview ratio, then rotated about the centre by 90*(rotation-2): -90 degrees
     * for ROTATION_90 (1) and 90 for ROTATION_270 (3). A 1920x1080 view with a 1920x1080 preview
     * gives a scale of max(1, 1) = 1.
     */
    private void transformImage(int width, int height) {
        if (mPreviewSize == null || mTextureView == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // The context must be an Activity, or this cast throws.
        int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
        RectF textureRectF = new RectF(0,0,width,height);
        RectF previewRectF = new RectF(0,0,mPreviewSize.getHeight(),mPreviewSize.getWidth());
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            previewRectF.offset(centerX - previewRectF.centerX(),
                    centerY - previewRectF.centerY());
            matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) width / mPreviewSize.getWidth(),
                    (float) height / mPreviewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            mTextureView.setTransform(matrix);
        }
    }
    /**
     * Builds the same matrix as transformImage from the frame's own size. For ROTATION_90 and
     * ROTATION_270 it returns a new bitmap drawn through that matrix; otherwise it returns the
     * input unchanged.
     */
    private Bitmap rotateBitmap(Bitmap toRotate) {
        Matrix matrix = new Matrix();
        int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
        RectF bitmapRectF = new RectF(0,0,toRotate.getWidth(),toRotate.getHeight());
        RectF previewRectF = new RectF(0,0,mPreviewSize.getHeight(),mPreviewSize.getWidth());
        float centerX = bitmapRectF.centerX();
        float centerY = bitmapRectF.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            previewRectF.offset(centerX - previewRectF.centerX(),
                    centerY - previewRectF.centerY());
            matrix.setRectToRect(bitmapRectF, previewRectF, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) toRotate.getWidth() / mPreviewSize.getWidth(),
                    (float) toRotate.getHeight() / mPreviewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            toRotate = Bitmap.createBitmap(toRotate, 0 , 0, toRotate.getWidth(), toRotate.getHeight(), matrix, false);

        }
        return toRotate;
    }
    /**
     * Re-arms analysis; until this is called, frame updates start no new task.
     */
    public void toggleAsync(){
        async_returned = true;
    }

}
