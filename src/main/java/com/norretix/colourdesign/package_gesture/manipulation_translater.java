/*
 * Converts raw Android touch events on a view into calls on a manipulation_gestures receiver.
 * One-pointer down, move and up go to the single-finger callbacks, while pointer down, pointer up
 * and two-pointer moves go to the dual callbacks. A double tap is two downs and an up within 800
 * milliseconds, tracked by the shared mCount timestamp and mSecondTap flag; any second-finger
 * activity resets both. Setting freeze_interaction makes the listener return false without
 * handling anything.
 */
package com.norretix.colourdesign.package_gesture;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class manipulation_translater implements View.OnTouchListener {

    private final String TAG = "[ GESTURE ]";

    private manipulation_gestures mGesture;

    /**
     * When true, onTouch returns false at once and no callback fires.
     */
    public boolean freeze_interaction = false;

    public manipulation_translater(manipulation_gestures gesture){
        this.mGesture = gesture;
    }

    /**
     * Holds the first tap's down time, then briefly the elapsed time on release; -1 means no tap
     * is pending.
     */
    private long mCount = -1;
    private boolean mSecondTap = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(freeze_interaction)return(false);

        // double tap check code
        if(event.getAction() == MotionEvent.ACTION_DOWN){
           if(mCount != -1){
               long time_since = System.currentTimeMillis() - mCount;
           }
           // A pending first tap older than 800 ms is dropped, so this down starts a new sequence.
           if(mCount != -1 && System.currentTimeMillis() - mCount >= 800){
               mCount = -1;
           }
           mSecondTap = false;
           // Example: a down at t=0 stores 0, a down at t=300 sets mSecondTap, and an up at t=500
           // gives 500 < 800 and fires double_tap.
           if(mCount == -1){
               mCount = System.currentTimeMillis();
           }else{
               mSecondTap = true;
           }
           if(event.getPointerCount() == 1)mGesture.singleFingerDown(event.getX(), event.getY());
       }else if(event.getAction() == MotionEvent.ACTION_UP){
           // A first tap's up skips this block with mCount still set, so the tap stays pending for
           // the next down.
           if(mCount != -1 && mSecondTap){
               // Measured from the first down, so the whole two-tap sequence must finish within
               // 800 ms.
               mCount = System.currentTimeMillis() - mCount;
               if(mCount < 800){
                   Log.e(TAG, "Double Tap");
                   mGesture.double_tap();
               }
               mCount = -1;
               mSecondTap = false;
           }
           if(event.getPointerCount() == 1)mGesture.fingerRelease(event.getX(), event.getY());
       }else if(event.getAction() == MotionEvent.ACTION_MOVE){
           if(event.getPointerCount() == 1)mGesture.singleMove(event.getX(), event.getY());
       }

            // Masked actions are checked separately because for a second pointer, getAction also
            // carries the pointer index and never equals the plain constants above; ACTION_MOVE
            // reaches both blocks, split by pointer count.
            switch(event.getActionMasked())
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                    mCount = -1;
                    mSecondTap = false;
                    // Only the first two pointers are reported, even when more are down.
                    mGesture.dualFingersDown(event.getX(0),event.getY(0),event.getX(1),event.getY(1));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mCount = -1;
                    mSecondTap = false;
                    mGesture.dualRelease();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(event.getPointerCount() == 2)
                    {
                        mCount = -1;
                        mSecondTap = false;
                        mGesture.dualMove(event.getX(0),event.getY(0),event.getX(1),event.getY(1));
                    }
                    break;
            }


        // Returning true consumes the event, so this view keeps receiving the rest of the gesture.
        return(true);
    }
}
