/*
 * Shows a live preview from camera 0 inside a TextureView and sends frames to a background
 * dominant-colour task. It also offers an optional button that freezes a frame and hands it to a
 * callback. init() must run before the view is laid out, because it adds the TextureView whose
 * surface callbacks open and release the camera. The async_returned flag gates analysis so only
 * one colour task runs at a time. The owner re-arms it through toggleAsync() once the listener
 * from addCallback() has received a result, and the photo button stays hidden until
 * togglePhotoButton() supplies a callback.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_utils.image_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.IOException;

public class live_camera_feed_view extends FrameLayout implements TextureView.SurfaceTextureListener{
    private Camera mCamera = null;
    private TextureView mTextureView = null;
    private ImageView mPhotoButton;
    private image_utils.dominant_colour_listener mListener = null;
    private boolean mPhotoMode=false;
    private live_camera_feed_view_21.camera_callback mCamCallback;
    int width;
    int height;
    public UIAlertDialogue.UIAlertDialogueListener mAlertListener;
    /**
     * True when a new colour task may start; it is cleared while one is pending.
     */
    boolean async_returned = true;




    public live_camera_feed_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public live_camera_feed_view(Context context) {
        super(context);
    }

    /**
     * Builds the children in code; the TextureView is added first so the 64dp photo button,
     * centred at the bottom with an 8dp margin, draws above the preview.
     */
    public void init(){
        mTextureView = new TextureView(getContext());
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView);

        mPhotoButton = new ImageView(getContext());
        mPhotoButton.setLayoutParams(new FrameLayout.LayoutParams(view_utils.dpToPx(getContext(),64), view_utils.dpToPx(getContext(),64)));
        ((FrameLayout.LayoutParams)mPhotoButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams)mPhotoButton.getLayoutParams()).setMargins(0,0,0,view_utils.dpToPx(getContext(),8));
        mPhotoButton.setBackgroundResource(R.drawable.drawable_photo_button);
        addView(mPhotoButton);
        mPhotoButton.setVisibility(INVISIBLE);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any failure from opening the camera through to starting the preview lands in the catch
        // below and shows an error alert.
        try {
            // Re-arms sampling so the first frame of this surface starts a colour task even if an
            // earlier one never returned.
            async_returned =true;
            mCamera = Camera.open(0);
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
                mCamera.setDisplayOrientation(90);
                mCamera.getParameters().setPreviewSize(720,1080);
            }
            else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
                mCamera.setDisplayOrientation(0);
                mCamera.getParameters().setPreviewSize(1080,720);
            }
            mCamera.getParameters().setSceneMode((Camera.Parameters.SCENE_MODE_BARCODE));
            try {
                mCamera.setPreviewTexture(surface);
            } catch (IOException a) {
            }
            //receive width and height of preview
            Bitmap useless = mTextureView.getBitmap();
            // The view-sized bitmap is scaled to two thirds, so 1080x1620 becomes 720x1080; it is
            // recycled at once because only its size is kept.
            this.width = (int)(useless.getWidth()/1.5);
            this.height = (int)(useless.getHeight()/1.5);
            useless.recycle();
            mCamera.startPreview();
        }
        catch(Exception a){
            UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getContext());
            alert.setTitle("Error");
            alert.setMessage("Cannot connect to camera.");
            alert.addOptions("Ok");
            // The alert reports the chosen option to mAlertListener, so that listener should be
            // set before the surface becomes available.
            alert.setListener(mAlertListener);
            alert.setup();
            alert.show();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // If opening the camera failed, mCamera can be null here, and the resulting exception is
        // swallowed along with any release error.
        try {
            mCamera.stopPreview();
            mCamera.release();
        }
        catch (Exception a)
        {

        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for each preview frame; frames that arrive while a task is pending, or before a
        // listener is set, are skipped.
        if(async_returned) {
            if (mListener != null) {
                async_returned = false;
                // getBitmap returns a new bitmap of the current frame, so the task works on a
                // snapshot that later frames do not change.
                image_utils.fetch_dominant_colours async = new image_utils.fetch_dominant_colours(mTextureView.getBitmap(),mListener);
                async.execute();
            }
        }
    }

    public Bitmap getImage(){
        return mTextureView.getBitmap();
    }

    public void togglePhotoButton(final live_camera_feed_view_21.camera_callback mCamCallback){
            mPhotoMode=true;
            this.mCamCallback = mCamCallback;
            mPhotoButton.setVisibility(VISIBLE);
            mPhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping the preview first freezes the texture, so getBitmap returns the
                    // frame on screen when tapped, and the camera is released after the callback.
                    // A second tap reaches a released camera, and its RuntimeException is caught
                    // and printed.
                    try {
                        mCamera.stopPreview();
                        mCamCallback.photoTaken(mTextureView.getBitmap());
                        mCamera.release();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public void toggleAsync(){
        // Must be called after each colour result, otherwise onSurfaceTextureUpdated never starts
        // another task.
        async_returned = true;
    }
    public void addCallback(image_utils.dominant_colour_listener listener){
        mListener = listener;
    }

}
