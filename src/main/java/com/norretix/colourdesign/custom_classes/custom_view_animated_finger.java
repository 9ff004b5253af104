/*
 * Plays a tutorial overlay: a hand icon slides from the view centre to a given point over a
 * hotspot, taps, then a circle grows, a white fill fades in and the whole view fades out. setSize
 * must run before init, because the hotspot bitmaps are scaled to the size it stores. init must
 * run after layout, because the path uses the view's width and height. Three chained 500 ms delays
 * switch the hotspot and hand images before movement starts. Each phase then keeps itself going by
 * calling invalidate from onDraw and sets the flag for the next phase. At the end it clears
 * DataStore flags, calls mCallback and hides the view.
 */
package com.norretix.colourdesign.custom_classes;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_animated_finger extends View {

    /**
     * Loaded and scaled only while null, so later init calls keep the size set before the first
     * one.
     */
    private Bitmap mWhiteSpot,mBlackSpot;
    private Point mHandPoint;
    private Point mFingerPoint;
    private Point end;
    private ValueAnimator mStepAnimator;

    /**
     * Called with no null check when the fade-out ends, so it must be set before then.
     */
    public it_done mCallback;

    /**
     * mTapped picks the white hotspot and mTap the tap hand. mStartMoving lets onDraw advance
     * along the path, and start_anim gates all drawing.
     */
    private boolean mTapped = false;
    private boolean mTap = false;
    private boolean mStartMoving = false;
    private boolean start_anim = false;
    private boolean showcircle = false;
    /**
     * The end phases run in order: each is switched on by the one before.
     */
    private boolean fill_in = false;
    private boolean alpha_out = false;

    /**
     * Fraction of the hand bitmap's width and height where the fingertip sits. For a 144 px wide
     * hand, off_x gives a 57 px offset.
     */
    private float off_x = 0.4f; // offset into the image that my finger is
    private float off_y = 0.3f;
    private float alpha_max = 1.0f;
    /**
     * Opacity of the white fill, from 0 to 1. onDraw scales it to 0 to 255.
     */
    private float alpha_counter = 0.025f;
    private int whiteFade = Color.parseColor("#FFFFFF");

    public int circle_colour = Color.BLACK;

    /**
     * Radius of the growing circle in pixels; it grows by 5 each frame.
     */
    private int circle_count = 0;
    private int circleMaxWidth;
    private int __size;

    Paint paint;
    /**
     * Pixels travelled along the path. It may overshoot pathLength by part of a step.
     */
    float distance;
    float step;
    Path animPath;
    PathMeasure pathMeasure;
    float pathLength;
    float pos[];
    float tan[];

    Bitmap bmtap;
    Bitmap bm;

    Matrix matrix;
    int bm_offsetX;
    int bm_offsetY;

    public custom_view_animated_finger(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Leaves start_anim, the path, the bitmaps and the view alpha untouched. To replay, call clear
     * and then init, which rebuilds the path and restores alpha.
     */
    public void clear(){ // reset arrays and rest animation, ready to be reset / reused


        showcircle = false;
        fill_in = false;
        alpha_out = false;

        mTapped = false;
        mStartMoving = false;
        alpha_counter = 0.025f;
        mTap = false;
        circle_count = 0;

        step = 1;
        distance = 0;
        pos = new float[2];
        tan = new float[2];
    }

    public void init(Activity act, Point end) { // passes in animation endspoint
        this.end = end;
        // A finished run leaves the view alpha at or below zero, so it is reset here.
        setAlpha(1.0f);
        start_anim = true;
        // Builds the path from getWidth and getHeight, so an unlaid-out view gives a path starting
        // near the origin.
        initAnimPath();

        if(mWhiteSpot == null){
            // Scaled to a square of getHotspotSize, which is 0 unless setSize has run.
            mWhiteSpot = BitmapFactory.decodeResource(act.getResources(), R.drawable.images_new_icon_active_hotspot);
            mWhiteSpot = Bitmap.createScaledBitmap(mWhiteSpot,getHotspotSize(), getHotspotSize(), false);
        }
        if(mBlackSpot == null){
            mBlackSpot = BitmapFactory.decodeResource(act.getResources(), R.drawable.images_new_icon_hotspot_inactive);
            mBlackSpot = Bitmap.createScaledBitmap(mBlackSpot,getHotspotSize(), getHotspotSize(), false);
        }
        invalidate();


        // new Handler binds to the calling thread's looper, so init must be called on the UI
        // thread. The hotspot turns white and the tap hand shows at 0.5 s, the float hand returns
        // at 1.0 s, and movement begins at 1.5 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // delay for 500mS on the dotted circle
                mTapped = true;
                mTap = true;
                invalidate();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // delay for 500mS on the 'withe icon over the black dotted circle'
                        mTap = false;
                        invalidate();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // delay for 500mS on the 'full white icon'
                                mStartMoving = true;
                                invalidate();

                            }
                        }, 500);
                    }
                }, 500);

            }
        }, 500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(start_anim){ // if we can begin the animation


            if(showcircle){ // if the circle is to be shown
                Paint pl = new Paint();
                pl.setColor(circle_colour);
                pl.setStyle(Paint.Style.FILL);
                // Drawn before the hotspot and hand, so the circle sits beneath them.
                canvas.drawCircle(getWidth()/2,getHeight()/2,circle_count,pl); // animate the circle
            }

            Paint paint = new Paint();
            Bitmap chosenCircle = mTapped ?
                    mWhiteSpot :
                    mBlackSpot;

            // Centres the hotspot by offsetting the centre by half its side.
            canvas.drawBitmap(
                    chosenCircle,
                    getWidth()/2 - getHotspotSize()/2,
                    getHeight()/2 - getHotspotSize()/2,
                    paint);

            // PathMeasure pins the distance to the path length, so an overshoot still places the
            // hand on the end point.
            pathMeasure.getPosTan(distance, pos, tan); // Get the current position and tangent 'look ahead'

            paint = new Paint();
            // -1 is opaque white, and SRC_ATOP tints only the hand's opaque pixels, so its outline
            // is kept.
            paint.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_ATOP)); // paint the image white

            Bitmap chosen_bitmap = mTap ?
                    bmtap :
                    bm;



            // pos is the bitmap's top-left corner. The path was already shifted by the fingertip
            // offset, so the fingertip follows the line.
            canvas.drawBitmap(chosen_bitmap, pos[0], pos[1], paint); // Draw the image

            // One step per frame, with invalidate asking for the next frame, so the speed follows
            // the frame rate.
            if(distance < pathLength && mStartMoving)
            {


                boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);

                // For a 600 px path, this takes 100 frames on a tablet and 50 elsewhere.
                if(isTablet) distance += 6f;
                else distance += 12f; // Go-over a few pixels

                invalidate();

                // Only the frame that first passes pathLength gets here, because the outer test
                // then fails, so the ending delays are posted once.
                if(distance > pathLength) { // if the animation is complete

                        // The tap hand shows 0.5 s after arrival. 0.5 s later the float hand
                        // returns and the circle phase begins.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mTap = true; // turn on white tap image over dotted circle
                                invalidate();


                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTap = false;
                                        showcircle = true;
                                        invalidate();
                                    }
                                }, 500);


                            }
                        }, 500);

                }
            }else if(showcircle){ // if the animation has finished and the dotted circle is running

                // With circleMaxWidth 720, the radius stops at 360 after 72 frames, then the fill
                // starts.
                if(circle_count < circleMaxWidth/2) { // animate the circle once
                    circle_count += 5;


                    if(circle_count >= circleMaxWidth/2){ // if the animation has exceeded the maximum value

                        fill_in = true; // turn on alpha white fill
                    }
                    invalidate();
                }

            }

            if(fill_in){ // initiate fill in (redraw screen each loop)
                // The white overlay covers the whole canvas. Its alpha is the counter times 255,
                // so 0.025 gives 6.
                canvas.drawColor(Color.argb((int)((double)alpha_counter * 255),255,255,255));

            }

            // Rising by 0.025 per frame, the fill reaches full about 40 frames after it starts. It
            // is then clamped and the view fade begins.
            if(fill_in && alpha_counter <= alpha_max) { // if currently fading in (alpha)


                alpha_counter += 0.025f; // incriment alpha_counter
                if(alpha_counter > alpha_max){

                    alpha_counter = alpha_max;
                    alpha_out = true;
                }

                invalidate();
            }

            if(alpha_out){ // when alpha_out is true, begin fading out (each loop)
                // The view fades by 0.025 per frame, so it takes about 40 frames from 1 to 0.
                setAlpha(getAlpha() - 0.025f); // fade out
                if(getAlpha() <= 0){
                    // Marks the first-start tutorial done in the shared DataStore. Hiding the view
                    // ends the invalidate loop.
                    DataStore.get().mFirstStartup = false;
                    DataStore.get().isAnimating = false;
                    mCallback.it_done(); // call back to main activity, and initate start-up cards
                    setVisibility(View.INVISIBLE); // set visibility to note in view
                }else{
                    invalidate(); // redraw canvas
                }
            }

        }

    }

    /**
     * The hotspot side is 8% of the larger dimension times 1.5. For 1920 px: 153, then 229.
     */
    public void setSize(int width, int height){
        int size = Math.max(width,height);
        __size = (int)((float)size * 0.08f);
        __size = (int)((float)__size * 1.5f);
    }

    private int getHotspotSize(){
        return __size;
    }

    /**
     * Decodes new hand bitmaps and rebuilds the path and circle limit on every call.
     */
    public void initAnimPath(){
        bm = BitmapFactory.decodeResource(getResources(),R.drawable.images_new_icon_hand_float);
        int bm_w = view_utils.dpToPx(getContext(),48);
        // Height keeps the source aspect ratio at a width of 48 dp.
        int bm_h = (int)(bm_w * ((double)bm.getHeight() / (double)bm.getWidth()));
        bm = Bitmap.createScaledBitmap(bm,bm_w,bm_h,false);

        Bitmap tapSource = BitmapFactory.decodeResource(getResources(),R.drawable.images_new_icon_hand_tap);
        bm_w = view_utils.dpToPx(getContext(),48);
        bm_h = (int)(bm_w * ((double)tapSource.getHeight() / (double)tapSource.getWidth()));
        bmtap = Bitmap.createScaledBitmap(tapSource,bm_w,bm_h,false);
        // createScaledBitmap can return its source when no scaling is needed, so the source is
        // recycled only when a new bitmap was made.
        if(bmtap != tapSource){
            tapSource.recycle();
        }

        bm_offsetX = bm.getWidth()/2;
        bm_offsetY = bm.getHeight()/2;


        // Fingertip position in pixels inside the scaled hand.
        mFingerPoint = new Point((int)((float)bm.getWidth()*off_x),(int)((float)bm.getHeight()*off_y));

        animPath = new Path();
        // The line runs from the view centre to the end point, both moved up and left by the
        // fingertip offset.
        animPath.moveTo(getWidth()/2-mFingerPoint.x,getHeight()/2 - mFingerPoint.y);
        animPath.lineTo(end.x-mFingerPoint.x,end.y-mFingerPoint.y);

        // The circle stops at half this value, so its final radius is one third of the view width.
        circleMaxWidth = (int)((float)getWidth() / 1.5f);


       // false leaves the path open, so its length is only the one straight line.
       pathMeasure = new PathMeasure(animPath, false);
       pathLength = pathMeasure.getLength();


       step = 1f;
       distance = 0f;

       pos = new float[2];
       tan = new float[2];

       matrix = new Matrix();

    }






}
