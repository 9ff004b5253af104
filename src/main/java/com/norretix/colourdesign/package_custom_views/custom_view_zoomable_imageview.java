/*
 * Image view that draws its own bitmap, with pinch zoom, one-finger panning and a double-tap
 * reset. setImageBitmap only stores the bitmap. onDraw fits it to the view width, centred
 * vertically, then applies the current scale about the view centre and the pan offset. On the
 * first draw after a bitmap arrives, onDraw animates the scale so the image fills the view height.
 * onTouchEvent feeds both gesture detectors and tracks drags, while ScaleListener and
 * GestureListener change the same scale and offset fields. Each draw recomputes the hotspot
 * offsets used to map between screen and bitmap pixels, then notifies the optional callback.
 */
package com.norretix.colourdesign.package_custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class custom_view_zoomable_imageview extends ImageView {

    /*
     *      Image view with pinch-to-zoom, dragging and double-tap reset.
     *      The scale factor is applied to the whole canvas; the pixel offsets move the scaled canvas.
     */

    private double mBmapRatio;
    /**
     * Where the bitmap is drawn in unscaled view coordinates: the full view width, mStartHeight
     * tall, centred vertically.
     */
    private Rect mBounds;
    /**
     * -2 until a bitmap is set, -1 while the fit and intro animation wait for the next draw, then
     * the fitted bitmap height in pixels.
     */
    private int mStartHeight;

    private float mScaleFactor = 1.0f;
    /**
     * Touch position where the current drag started.
     */
    private float mOffXStart = 0f;
    private float mOffYStart = 0f;
    /**
     * Pan offset in screen pixels as currently shown, including any drag in progress.
     */
    private float mOffX = 0f;
    private float mOffY = 0f;

    /**
     * Screen position of the bitmap's top-left corner before panning, recomputed on every draw
     * from the scale.
     */
    private float mHotspotOffX = 0f;
    private float mHotspotOffY = 0f;

    /**
     * Pan offset committed at the end of the last drag or pinch step; each new drag adds its
     * movement to it.
     */
    private float mOffsetX = 0f;
    private float mOffsetY = 0f;

    private float canvasLeft = 0f;
    private float canvasTop = 0f;


    private float mCenterX = 0f;
    private float mCenterY = 0f;

    private Point touchpoint = new Point(0,0);
    private Point pressPoint = new Point(0,0);
    private float mIncrement = 1.005f;

    private boolean moving = false;

    private boolean mTutorialMode = false;


    private boolean isScaling = false;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private Bitmap mBitmap;

    /**
     * When true, touches and double taps are not consumed and the view stays as it is.
     */
    public boolean freeze_interaction = false;

    public void assignCallback(zoomable_view_updated mZoomCallback) {
        this.mZoomCallback = mZoomCallback;
    }

    private zoomable_view_updated mZoomCallback;

    public interface zoomable_view_updated {
        void zoomableUpdated();
    }

    public custom_view_zoomable_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.mGestureDetector = new GestureDetector(context, new GestureListener());
        mStartHeight = -2;
    }

    public custom_view_zoomable_imageview(Context context) {
        super(context);
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.mGestureDetector = new GestureDetector(context, new GestureListener());
        mStartHeight = -2;
    }

    public Point convertTouchToBitmap(Point touchPoint) {
        Point toReturn = new Point();

        // Bitmap pixels per screen pixel. The bounds are the view's width and are drawn at
        // mScaleFactor, so a 1000 pixel wide bitmap in a 1000 pixel view at scale 2 gives 0.5. The
        // same factor serves y because the bounds keep the bitmap's aspect ratio.
        float bitmap_per_view_scale = (float)(mBitmap.getWidth()) / mScaleFactor / (float)getWidth();
        // Subtracts the bitmap's current top-left on screen. In the example above with no pan, the
        // corner is at x = -500, so a touch at x = 500 maps to (500 + 500) * 0.5 = 500, the
        // bitmap's centre column. This needs a bitmap and a completed draw, since the hotspot
        // values come from onDraw.
        toReturn.x = Math.round((touchPoint.x - (mHotspotOffX + mOffX)) * bitmap_per_view_scale);
        toReturn.y = Math.round((touchPoint.y - (mHotspotOffY + mOffY)) * bitmap_per_view_scale);

        return toReturn;
    }

    public Point convertBitmapToScreen(Point bmapPoint) {
        Point toReturn = new Point();

        float bitmap_per_view_scale = (float)(mBitmap.getWidth()) / mScaleFactor / (float)getWidth();
        // Inverse of convertTouchToBitmap: it scales bitmap pixels up to screen pixels and adds
        // back the corner position.
        toReturn.x = Math.round((float)bmapPoint.x / bitmap_per_view_scale +  (mHotspotOffX + mOffX));
        toReturn.y = Math.round((float)bmapPoint.y / bitmap_per_view_scale + (mHotspotOffY + mOffY));

        return toReturn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (!freeze_interaction) {

            // Reset on each event and set again only by a one-finger move, so onScale acts unless
            // this same event was a one-finger drag.
            moving = false;

            // getAction is compared unmasked, so these branches match only the plain DOWN, MOVE
            // and UP actions, not secondary-pointer events.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1 && !isScaling) {
                mOffXStart = ev.getX();
                mOffYStart = ev.getY();

                pressPoint = new Point((int)ev.getX(), (int)ev.getY());

                pressPoint = convertTouchToBitmap(pressPoint);

                invalidate();
            }

            else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !isScaling) {
                mOffX = mOffsetX + (ev.getX() - mOffXStart);
                mOffY = mOffsetY + (ev.getY() - mOffYStart);

                // Limits the pan to half the scaled view size each way; for a 1000 pixel wide view
                // at scale 2, mOffX stays within -1000 to 1000.
                mOffX = Math.max(0 - (getWidth() * mScaleFactor) / 2, Math.min(mOffX, (float) getWidth() * mScaleFactor / 2));
                mOffY = Math.max(0 - (getHeight() * mScaleFactor) / 2, Math.min(mOffY, (float) getHeight() * mScaleFactor / 2));

                moving = true;

                invalidate();
            }

            else if (ev.getAction() == MotionEvent.ACTION_UP && ev.getPointerCount() == 1 && !isScaling) {
                // Commits the drag, so the next one starts from here rather than from the old
                // offset.
                mOffsetX = mOffX;
                mOffsetY = mOffY;
            }

            else if (ev.getAction() == MotionEvent.ACTION_UP && isScaling) {
                isScaling = false;
                touchpoint = null;
            }

            // Both detectors see every event, including those handled above, so pinch and
            // double-tap tracking stay in step.
            mScaleDetector.onTouchEvent(ev);
            mGestureDetector.onTouchEvent(ev);

            return true;    //event consumed
        }

        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // Only the first bitmap triggers the fit and intro animation; later ones reuse the current
        // bounds and scale.
        if (mBitmap == null) {
            mStartHeight = -1;
        }

        // ImageView's own setImageBitmap is not called, so the bitmap appears only through this
        // class's onDraw.
        this.mBitmap = bm;

        invalidate();
    }

    public void setTutorialMode(boolean tutorial_mode) {
        this.mTutorialMode = tutorial_mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#888888"));
        mPaint.setStyle(android.graphics.Paint.Style.FILL);
        // Drawn before the transform, so the grey background covers the whole view at any zoom.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), mPaint);

        canvas.save();
        // Scales about the view centre, then translates by the offset divided by the scale, so the
        // image moves by mOffX screen pixels at any zoom.
        canvas.scale(mScaleFactor, mScaleFactor, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.translate((mOffX / mScaleFactor), (mOffY / mScaleFactor));

        // Left edge of the full-width bounds after scaling about the centre; a 1000 pixel view at
        // scale 2 gives 500 - 1000 = -500.
        mHotspotOffX = getWidth()/2 - (getWidth() * mScaleFactor / 2);
        mHotspotOffY = getHeight()/2 - (mStartHeight * mScaleFactor / 2);

        // Done on the first draw because the view's size is needed. It is skipped in tutorial
        // mode, so the setup waits until tutorial mode ends.
        if (mStartHeight == -1 && !mTutorialMode) {
            mBmapRatio = (double)mBitmap.getWidth() / (double)mBitmap.getHeight();
            // For example, a 1000 by 500 bitmap in a 1080 by 1920 view gives a ratio of 2,
            // mStartHeight 540, and bounds from y 690 to 1230.
            mStartHeight = (int) Math.round((double)getWidth() / mBmapRatio);
            mBounds = new Rect(0, getHeight()/2 - mStartHeight /2, getWidth(), getHeight()/2 + mStartHeight/2);

            mHotspotOffX = getWidth()/2 - (getWidth() * mScaleFactor / 2);
            // Recomputed here because mStartHeight still held a sentinel when these values were
            // set above.
            mHotspotOffY = getHeight()/2 - (mStartHeight * mScaleFactor / 2);

            // Animates the scale over one second, from 1 to the view height divided by the fitted
            // height (about 3.56 in the example above), redrawing on each frame. The pinch limits
            // do not bound this value.
            ValueAnimator anim = ValueAnimator.ofFloat(1f, getHeight() / (float)(mStartHeight));
            anim.setDuration(1000);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float newScale = (float)(animation.getAnimatedValue());
                    mScaleFactor = newScale;
                    invalidate();
                }
            });
            anim.start();
        }

        if (mBitmap != null && !mTutorialMode) {
            // Maps the whole bitmap into mBounds, so the current canvas transform decides its size
            // and position on screen.
            canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mBounds, new Paint());
        }

        canvas.restore();

        if (mZoomCallback != null) {
            // Called after every draw, including each frame of the intro animation.
            mZoomCallback.zoomableUpdated();
        }

    }

    public Bitmap getBitmap() {
        // Returns a new 1 by 1 bitmap in place of a recycled one.
        if (mBitmap.isRecycled()) {
            return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        }
        return mBitmap;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to recognise the double tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (!freeze_interaction) {
                // Restores scale 1 with no pan.
                mScaleFactor = 1;
                mOffX = 0;
                mOffY = 0;

                return true;
            }

            return false;
        }
    }

    // scale gesture listener
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Ignored while a one-finger drag is handled in the same event.
            if (!moving) {
                isScaling = true;

                // The pinch change is multiplicative, so the zoom accumulates across detector
                // callbacks.
                mScaleFactor *= detector.getScaleFactor();


                int orientation = getResources().getConfiguration().orientation;
                // The lowest zoom is 0.75 outside landscape and 0.5 in landscape; the highest is
                // 5.
                float minScale = 0.75f;
                switch(orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        minScale = 0.5f;
                        break;
                }

                mScaleFactor = Math.max(minScale, Math.min(mScaleFactor, 5.0f));

                Log.e("[ SCALE FACTOR ]", mScaleFactor + "F");

                invalidate();

                // Commits the current pan, so a drag that follows the pinch continues from it.
                mOffsetX = (mOffX);
                mOffsetY = (mOffY);

            }

            return true;
        }
    }
}
