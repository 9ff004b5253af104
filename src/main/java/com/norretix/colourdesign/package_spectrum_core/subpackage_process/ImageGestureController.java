/*
 * Turns raw touch events into pan, pinch-zoom, tap, double-tap, long-press and drag events for a
 * rectangle (the sheet) drawn inside a viewport, and springs that rectangle back to a sensible
 * size and position after gestures. handleGesture passes each MotionEvent to whichever of three
 * strategy objects is current (idle, one pointer, two pointers), and those strategies reassign
 * currentState as fingers go down and up. A Handler delays tap and long-press decisions, so
 * pressStage together with the singleTimer and longPressed runnables tells taps, held presses and
 * double taps apart. The sheet RectF is shared by reference with the caller and with
 * SheetAnimator, which rewrites its edges during animations and moves a layout view to match.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;

import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;

import org.opencv.core.Point;

public class ImageGestureController {

    /**
     * The same object the constructor received, mutated in place by panning, pinching and
     * SheetAnimator; its edges are in viewport pixels.
     */
    public RectF sheet;
    /**
     * Set on every idle ACTION_DOWN and cleared by the next up or pointer event in the single
     * state; in paint mode it lets a second finger end the single gesture instead of starting a
     * pinch.
     */
    private boolean didComeFromSingle = false;

    /**
     * Each implementation consumes one event and may reassign currentState, so the next event goes
     * to a different strategy.
     */
    private interface HandleStrategy {
        boolean handleEvent(MotionEvent m);
    }

    /**
     * onDown, onTouch, onDrag and onRelease receive points already passed through
     * convertViewportToSheet, while onLongPress and onDoubleTap receive the stored viewport point
     * unchanged; vectors are viewport-pixel deltas.
     */
    public interface InteractionListener {
        void onDown(Point currentPoint);
        void onRelease(Point currentPoint, Point vector);
        void onTouch(Point currentPoint);
        void onDrag(Point currentPoint, Point vector);
        void onLongPress(Point currentPoint);
        void onDoubleTap(Point currentPoint);
    }

    /**
     * onManipulated fires after every pan or zoom step and on every animation frame.
     */
    public interface ManipulationListener {
        void onManipulated();
        void onDrawnAboveBottom();
    }

    protected static final String TAG = "GESTURE";

    /**
     * The three states are fixed instances, and currentState starts at IDLE.
     */
    protected final HandleStrategy IDLE = new IdleHandleStrategy();
    protected final HandleStrategy SINGLE = new SingleHandleStrategy();
    protected final HandleStrategy DOUBLE = new DoubleHandleStrategy();
    protected HandleStrategy currentState = IDLE;

    protected boolean doubleReportingSingle;
    /**
     * Only the x value is used, as the numerator of the factor between sheet pixels and image
     * pixels.
     */
    protected Point originalSize;
    protected RectF viewport;

    protected boolean manipulating;
    protected boolean interacting;
    /**
     * Set by setInteracting(true) while a gesture is under way, then copied into interacting when
     * the gesture ends.
     */
    protected boolean pendingInteracting;

    protected boolean singleDidDrag;
    /**
     * Set when a second finger lands during a one-finger drag, so the single state keeps the drag
     * instead of handing over to the pinch state.
     */
    private boolean doubleTouchedDuringDrag;
    /**
     * Sheet width captured when a pinch starts; pinch zoom is measured against it.
     */
    protected float lastWidth;
    /**
     * Both ratios come from the sheet's shape at construction and hold every later resize to that
     * aspect ratio.
     */
    protected float heightToWidthRatio;
    protected float widthToHeightRatio;
    /**
     * The minimum is the starting sheet size and the maximum is MAX_SCALE times it; the pinch
     * clamps read only their x values.
     */
    protected Point minimumSheetSize;
    protected Point maximumSheetSize;
    protected SheetAnimator sheetAnimator;
    protected InteractionListener interactionListener;
    protected ManipulationListener manipulationListener;

    /**
     * singleTimer runs singleInit DOUBLE_TOUCH_TIME ms after a first press, and longPressed runs
     * onLongPress after one and a half system long-press timeouts; both are cancelled through
     * handler.
     */
    protected Runnable singleTimer;
    protected Runnable longPressed;
    /**
     * new Handler() binds to the constructing thread's Looper, so the controller must be built on
     * a thread that has one, and both runnables run on that thread.
     */
    protected final Handler handler;

    /**
     * Finger distance at pinch start; the ratio of the current distance to it sets the target
     * zoom.
     */
    protected double initialDoubleSpan;
    protected Point lastSinglePoint;
    protected Point lastDoublePoint;

    /**
     * Tap bookkeeping: IDLE means no tap pending, INIT means a press began and singleTimer is
     * still waiting, SINGLE means the press outlived the timer and counts as a held press, ABORT
     * means the pending tap was cancelled by a second finger or turned into a double tap.
     */
    protected static final int PRESS_INIT = 0;
    protected static final int PRESS_ABORT = 1;
    protected static final int PRESS_SINGLE = 2;
    protected static final int PRESS_IDLE = 3;
    protected int pressStage;
    /**
     * These hold pointer ids, not indexes; -1 means none, and each event maps them through
     * findPointerIndex because indexes shift as fingers go down and up.
     */
    protected int singlePointerId;
    protected int doublePointerId;

    /**
     * Pinch limits: the width may shrink to a quarter of minimumSheetSize.x and grow to twice
     * maximumSheetSize.x.
     */
    protected static final float MAX_ZOOM_FACTOR = 2.0f;
    protected static final float MIN_ZOOM_FACTOR = 0.25f;
    /**
     * Milliseconds between a first press and the decision in singleInit; a second press inside
     * this window is a double tap.
     */
    protected static final int DOUBLE_TOUCH_TIME = 150;

    /**
     * Duration in ms of every animateToSanity animation.
     */
    protected long sheetSpringAnimationDuration;
    protected static final float MAX_SCALE = 8.0f;
    /**
     * Distance in viewport pixels a single pointer must exceed from its last recorded point before
     * it counts as a drag.
     */
    protected static final float DRAG_THRESHOLD = 20f;


    public void logSheet(String title, String tag){
        Log.w("SHEET", title+":"+sheet.left + ","+sheet.top +","+sheet.width()+","+sheet.height()+tag);
    }

    public void logSheet(String title){
        logSheet(title, "");
    }


    public ImageGestureController(RectF sheet, Point originalSize, RectF viewport) {
        this (sheet, originalSize, viewport, true, true);
    }

    /**
     * manipulating gates pinch zoom and interacting gates listener callbacks; the shorter
     * constructor sets both to true.
     */
    public ImageGestureController(RectF sheet, Point originalSize, RectF viewport, boolean manipulating, boolean interacting) {
        this.sheet = sheet;
        logSheet("INIT");
        this.originalSize = originalSize;
        this.viewport = viewport;
        this.manipulating = manipulating;
        this.interacting = interacting;

        // Everything below is derived from the sheet's size at construction, so a zero-width or
        // zero-height sheet gives infinite or NaN ratios.
        lastWidth = sheet.width();
        heightToWidthRatio = sheet.height() / sheet.width();
        widthToHeightRatio = sheet.width() / sheet.height();
        minimumSheetSize = new Point(sheet.width(), sheet.height());
        maximumSheetSize = new Point(minimumSheetSize.x * MAX_SCALE,minimumSheetSize.y * MAX_SCALE);
        sheetAnimator = new SheetAnimator(sheet);
        sheetSpringAnimationDuration = 300;

        handler = new Handler();
        longPressed = new Runnable() {
            @Override
            public void run() {
                onLongPress();
            }
        };
        singleTimer = new Runnable() {
            @Override
            public void run() {
                singleInit();
            }
        };
        singlePointerId = -1;
        doublePointerId = -1;
        pressStage = PRESS_IDLE;
        // Runs the settle animation once so the sheet starts at a clamped, centred position;
        // midPoint has no effect here because the initial width can never exceed the maximum,
        // which is eight times that width.
        animateToSanity(new Point(0,0));
    }

    /**
     * Image pixels per sheet pixel, for example an original width of 2000 over a width of 500
     * gives 4; it reads the width SheetAnimator last received, not the live sheet, so it lags any
     * pan or pinch until the next settle animation.
     */
    public float getScale() {
        return (float) originalSize.x / sheetAnimator.width;
    }

    public boolean isManipulating() {
        return manipulating;
    }
    public void setManipulating(boolean manipulating) {
        this.manipulating = manipulating;
    }

    public boolean isInteracting() {
        return interacting;
    }
    /**
     * Turning interaction off takes effect at once; turning it on while a gesture is under way is
     * deferred through pendingInteracting and applied when that gesture ends, so callbacks begin
     * with the next gesture.
     */
    public void setInteracting(boolean interacting) {
        if(!interacting){
            this.interacting = interacting;
        }
        else if(currentState == IDLE && pressStage == PRESS_IDLE){
            this.interacting = interacting;
        }
        else{
            pendingInteracting = true;
        }
    }

    public void setInteractionListener(InteractionListener interactionListener){
        this.interactionListener = interactionListener;
    }
    public void setManipulationListener(ManipulationListener manipulationListener){
        this.manipulationListener = manipulationListener;
    }

    /**
     * Passes lastSinglePoint in viewport coordinates and fires even when interacting is false.
     */
    private void onLongPress(){
        if(interactionListener != null){
            interactionListener.onLongPress(lastSinglePoint);
        }
    }
    /**
     * Runs when singleTimer fires and decides what the first press was. Any stage other than INIT
     * or ABORT just resets to IDLE. If the finger is still down in the single state, the press
     * becomes PRESS_SINGLE and onDown is sent, which later enables onDrag and the onTouch on lift.
     * If the finger has already lifted and no abort happened, it was a quick tap, and onDown and
     * onTouch are sent together unless it dragged.
     */
    private void singleInit(){
        if(pressStage != PRESS_INIT && pressStage != PRESS_ABORT){
            pressStage = PRESS_IDLE;
        }
        else if(currentState == SINGLE){
            pressStage = PRESS_SINGLE;
            if(interactionListener != null && interacting){
                interactionListener.onDown(convertViewportToSheet(lastSinglePoint));
            }
        }
        else if(currentState == IDLE && pressStage != PRESS_ABORT){
            pressStage = PRESS_IDLE;
            if(interactionListener != null && interacting && !singleDidDrag){
                interactionListener.onDown(convertViewportToSheet(lastSinglePoint));
                interactionListener.onTouch(convertViewportToSheet(lastSinglePoint));
            }
        }

        // Applies a deferred setInteracting(true) and forgets the single pointer id, so the single
        // state adopts whichever pointer the next event carries.
        if(pendingInteracting){
            interacting = true;
            pendingInteracting = false;
            singlePointerId = -1;
        }
    }
    /**
     * Reached when a second ACTION_DOWN arrives while the first press is still in PRESS_INIT; it
     * drops back to IDLE with that finger still down, so the rest of the second press goes to the
     * idle strategy.
     */
    private void onDoubleTap(){
        if(interactionListener != null && interacting){
            interactionListener.onDoubleTap(lastSinglePoint);
        }
        pressStage = PRESS_IDLE;
        currentState = IDLE;
        singlePointerId = -1;
    }

    /**
     * Pans the sheet by offset, then zooms it about midPoint. The factor is the wanted width over
     * the current width: sheetScale is the current finger span over the span at pinch start,
     * newScale is the current width over lastWidth, and their ratio takes the width to lastWidth
     * times the span ratio. For example, with lastWidth 400 and a starting span of 200, a current
     * width of 400 and a span of 300 give 1.5 / 1.0 = 1.5, so the sheet becomes 600 wide. Math.max
     * with 1 keeps a zero width or span from dividing by zero.
     */
    protected void modifySheet(Point offset, Point midPoint, double newWidth) {
        sheet.left += offset.x;
        sheet.top += offset.y;
        sheet.right += offset.x;
        sheet.bottom += offset.y;
        double newScale = sheet.width() / Math.max(lastWidth, 1f);
        double sheetScale = newWidth / Math.max(initialDoubleSpan, 1f);

        //Scale is between 0.25 times min size, and 2 times max size.
        double scale = Math.max((sheetScale /newScale), (MIN_ZOOM_FACTOR * minimumSheetSize.x) / sheet.width());
        // With a 400-wide starting sheet the limits are 100 and 6400, so at a width of 6000 any
        // factor above 6400 / 6000 ≈ 1.067 is cut to that value.
        scale = Math.min(scale, (MAX_ZOOM_FACTOR * maximumSheetSize.x) / sheet.width());

        // Each edge's distance from midPoint is multiplied by the same factor, so the point under
        // midPoint stays fixed while the sheet grows or shrinks around it.
        float dxl = (float) (midPoint.x - sheet.left);
        float dxr = (float) (sheet.right - midPoint.x);
        float dyu = (float) (midPoint.y - sheet.top);
        float dyd = (float) (sheet.bottom - midPoint.y);

        sheet.left = (float) (midPoint.x - (dxl * scale));
        sheet.top = (float) (midPoint.y - (dyu * scale));
        sheet.right = (float) (midPoint.x + (dxr * scale));
        sheet.bottom = (float) (midPoint.y + (dyd * scale));

        if(manipulationListener != null){
            manipulationListener.onManipulated();
        }
    }

    /**
     * Same zoom as modifySheet without the pan. Called right after modifySheet, it reads the width
     * modifySheet produced: for example, a width of 600 against a lastWidth of 400 gives newScale
     * 1.5, and a span ratio of 1.5 then gives a factor of 1, so it changes nothing unless
     * modifySheet's factor was clamped.
     */
    private void scale(Point midPoint, double newWidth) {
        double newScale = sheet.width() / Math.max(lastWidth, 1f);
        double sheetScale = newWidth / Math.max(initialDoubleSpan, 1f);

        //Scale is between 0.25 times min size, and 2 times max size.
        double scale = Math.max((sheetScale /newScale), (MIN_ZOOM_FACTOR * minimumSheetSize.x) / sheet.width());
        scale = Math.min(scale, (MAX_ZOOM_FACTOR * maximumSheetSize.x) / sheet.width());

        float dxl = (float) (midPoint.x - sheet.left);
        float dxr = (float) (sheet.right - midPoint.x);
        float dyu = (float) (midPoint.y - sheet.top);
        float dyd = (float) (sheet.bottom - midPoint.y);

        sheet.left = (float) (midPoint.x - (dxl * scale));
        sheet.top = (float) (midPoint.y - (dyu * scale));
        sheet.right = (float) (midPoint.x + (dxr * scale));
        sheet.bottom = (float) (midPoint.y + (dyd * scale));

        if(manipulationListener != null){
            manipulationListener.onManipulated();
        }
    }

    /**
     * Pure translation, used for one-finger panning.
     */
    private void moveSheet(Point offset) {
        sheet.left += offset.x;
        sheet.top += offset.y;
        sheet.right += offset.x;
        sheet.bottom += offset.y;
        if(manipulationListener != null){
            manipulationListener.onManipulated();
        }
    }


    /**
     * True only when the rectangles share interior area; rectangles that merely touch at an edge
     * do not count as overlapping.
     */
    private boolean overlapCheck(RectF a, RectF b){
        return !(
                a.left >= b.right ||
                b.left >= a.right ||
                a.bottom <= b.top ||
                b.bottom <= a.top
        );
    }
    /**
     * Computes a target centre and width, then animates the sheet there. A sheet narrower or
     * shorter than a quarter of the viewport is raised to the minimum size, and the height check
     * overrides the width check when both apply. For example, in a 1000-wide viewport a 200-wide
     * sheet with minimumSheetSize.x 400 targets width 400.
     */
    protected void animateToSanity(Point midPoint) {
        float centreX = (sheet.left + sheet.right) / 2f;
        float centreY = (sheet.top + sheet.bottom) / 2f;
        float width = sheet.width();
        if (sheet.width() < viewport.width() / 4f) {
            width = Math.max(width, (float) minimumSheetSize.x);
        } if (sheet.height() < viewport.height() / 4f) {
            width = (float) (Math.max(sheet.height(), minimumSheetSize.y)/heightToWidthRatio);
        }
        if (width > this.maximumSheetSize.x) {
            float ratio =(float)  maximumSheetSize.x / width;
            width = (float) maximumSheetSize.x;
            // The centre is pulled toward midPoint by the same ratio so the capped zoom settles
            // about the fingers: with a maximum of 3200 and a width of 4000 the ratio is 0.8, so a
            // centre at 600 with midPoint at 500 moves to 580.
            centreX = (float) (midPoint.x + ((centreX - midPoint.x) * ratio));
            centreY = (float) (midPoint.y + ((centreY - midPoint.y) * ratio));
        }

        // A target narrower than the viewport is centred horizontally at half the viewport width,
        // with its top aligned to the viewport top.
        if (width < viewport.width()) {
            centreX = viewport.width() / 2f;
            centreY = viewport.top + ((heightToWidthRatio * width) / 2f);
        }
        else{
            // A wider sheet stays where it is unless the current sheet no longer overlaps an area
            // inset 32 px on three sides and 128 px at the bottom; in that case it snaps back to
            // the same top-centred spot.
            RectF safeArea = new RectF(
                    viewport.left+32f,
                    viewport.top+32f,
                    viewport.right-32f,
                    viewport.bottom-128f
            );
            if(!overlapCheck(sheet, safeArea)) {
                centreX = viewport.width() / 2f;
                centreY = viewport.top + ((heightToWidthRatio * width) / 2f);
            }
        }

        // ObjectAnimator finds setCentrex, setCentrey and setWidth on SheetAnimator through these
        // property names. Only tlx gets the update listener; all three share one AnimatorSet and
        // duration, so each tlx frame rebuilds the sheet from the centrey and width the other two
        // most recently set.
        ObjectAnimator tlx = ObjectAnimator.ofFloat(sheetAnimator, "centrex", (sheet.left + sheet.right) / 2f, centreX);
        tlx.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator tly = ObjectAnimator.ofFloat(sheetAnimator, "centrey", (sheet.top + sheet.bottom) / 2f, centreY);
        tly.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator size = ObjectAnimator.ofFloat(sheetAnimator, "width", sheet.width(), width);
        size.setInterpolator(new DecelerateInterpolator());

        tlx.addUpdateListener(sheetAnimator);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(sheetSpringAnimationDuration);
        set.play(tlx).with(tly).with(size);
        set.start();
    }

    /**
     * @param m
     *     the motion event
     */
    public boolean handleGesture(MotionEvent m){
        // Returns the strategy's result, which is true except from the double strategy in paint
        // mode, and that strategy can also be reached through the single strategy's handoff.
        return currentState.handleEvent(m);
    }

    private class IdleHandleStrategy implements HandleStrategy{
        @Override
        public boolean handleEvent(MotionEvent m) {
            // Only ACTION_DOWN and ACTION_POINTER_DOWN act here; any other action, such as the
            // ACTION_UP that follows onDoubleTap, is ignored.
            int action = MotionEventCompat.getActionMasked(m);
            switch(action){
                case MotionEvent.ACTION_DOWN:{
                    Log.d(TAG,"Idle DOWN");
                    didComeFromSingle = true;
                    if(MotionEventCompat.getPointerCount(m) > 1){
                        currentState = DOUBLE;
                    }
                    else{
                        currentState = SINGLE;
                    }
                    singleDidDrag = false;
                    singlePointerId = MotionEventCompat.getPointerId(m, 0);
                    lastSinglePoint = pointFromMotionEvent(m, 0);
                    Log.d(TAG, String.format("Coord: (%.2f, %.2f)", lastSinglePoint.x, lastSinglePoint.y));
                    if(pressStage == PRESS_INIT){
                        // second tap within the double-touch window
                        Log.d(TAG, "INIT");
                        handler.removeCallbacks(singleTimer);
                        pressStage = PRESS_ABORT;
                        onDoubleTap();
                    }
                    else if(pressStage == PRESS_IDLE){
                        Log.d(TAG, "IDLE");
                        handler.postDelayed(singleTimer, DOUBLE_TOUCH_TIME);
                        pressStage = PRESS_INIT;
                        handler.postDelayed(longPressed, (int) (ViewConfiguration.getLongPressTimeout()*1.5));
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:{
                    Log.d(TAG,"Idle POINTER DOWN");
                    // A second finger is ignored here while a one-finger drag is in progress.
                    if(!isSingleDragging()) {
                        currentState = DOUBLE;
                        singleDidDrag = false;
                        singlePointerId = MotionEventCompat.getPointerId(m, 0);
                        doublePointerId = MotionEventCompat.getPointerId(m, 1);
                        // Records the pinch baseline (span, anchor and width) so the first move
                        // scales from exactly this state, then reports the first finger with
                        // onDown.
                        initialDoubleSpan = distance(pointFromMotionEvent(m, 0), pointFromMotionEvent(m, 1));
                        lastDoublePoint = pointFromMotionEvent(m, 0);
                        lastWidth = sheet.width();
                        if(interactionListener != null && interacting){
                            interactionListener.onDown(convertViewportToSheet(pointFromMotionEvent(m, 0)));
                        }
                    }
                    break;
                }
                default:{
                    Log.d(TAG,"Event not handled");
                    break;
                }
            }
            return true;
        }
    }

    private class SingleHandleStrategy implements HandleStrategy {
        @Override
        public boolean handleEvent(MotionEvent m) {
            int action = MotionEventCompat.getActionMasked(m);
            int singlePointer = m.findPointerIndex(singlePointerId);
            // Adopting index 0 covers a reset id (after a double tap or a deferred setInteracting)
            // while exactly one finger is down.
            if(singlePointer < 0 && m.getPointerCount() == 1){
                singlePointerId = MotionEventCompat.getPointerId(m, 0);
                singlePointer = m.findPointerIndex(singlePointerId);
            }
            // When the tracked pointer is missing, a flagged second touch during a drag just
            // consumes the event; otherwise control passes to DOUBLE, which handles this same
            // event if any pointers remain.
            if (singlePointer < 0) {
                if(doubleTouchedDuringDrag){
                    doubleTouchedDuringDrag = false;
                }
                else{
                    currentState = DOUBLE;
                    Log.d(TAG,"Single NOT PRESENT - GOTO Double");
                    if(m.getPointerCount() > 0){
                        return currentState.handleEvent(m);
                    }
                }
                return true;
            }
            Point currentPoint = pointFromMotionEvent(m, singlePointer);
            switch(action){
                // ACTION_UP ends the press; vector is only the last drag step, since
                // lastSinglePoint advances on every drag move.
                case MotionEvent.ACTION_UP:{
                    if(didComeFromSingle){
                        didComeFromSingle = false;
                    }
                    handler.removeCallbacks(longPressed);
                    if(singleDidDrag){
                        Point vector = new Point(currentPoint.x-lastSinglePoint.x, currentPoint.y-lastSinglePoint.y);
                        animateToSanity(lastSinglePoint);

                        if(interactionListener != null && interacting  && pressStage != PRESS_ABORT){
                            Log.d(TAG,"Release from Single");
                            interactionListener.onRelease(convertViewportToSheet(currentPoint), vector);
                        }
                        // If the finger lifted before singleTimer fired, the stage stays INIT so
                        // singleInit still decides; otherwise a drag resets it, so the branch
                        // below cannot also send onTouch.
                        if(pressStage != PRESS_INIT){pressStage = PRESS_IDLE;}
                        Log.d(TAG, "Single UP - DRAGGED");
                    }
                    singleDidDrag = false;
                    currentState = IDLE;
                    // Only a press that outlived the timer without dragging reaches here and gets
                    // onTouch on lift; quick taps get theirs from singleInit.
                    if(pressStage == PRESS_SINGLE){
                        pressStage = PRESS_IDLE;
                        if(interactionListener != null && interacting){
                            interactionListener.onTouch(convertViewportToSheet(currentPoint));
                        }
                        if(pendingInteracting){
                            pendingInteracting = false;
                            interacting = true;
                        }
                    }
                    singlePointerId = -1;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:{
                    if(didComeFromSingle){
                        didComeFromSingle = false;
                    }
                    // Only acts after a second finger landed during a drag; lifting either finger
                    // then ends the single gesture like ACTION_UP, but without onTouch.
                    if(doubleTouchedDuringDrag){
                        handler.removeCallbacks(longPressed);
                        if(singleDidDrag){
                            Point vector = new Point(currentPoint.x-lastSinglePoint.x, currentPoint.y-lastSinglePoint.y);
                            animateToSanity(lastSinglePoint);

                            if(interactionListener != null && interacting && pressStage != PRESS_ABORT){
                                Log.d(TAG,"Release from Single");
                                interactionListener.onRelease(convertViewportToSheet(currentPoint), vector);
                            }
                            if(pressStage != PRESS_INIT){pressStage = PRESS_IDLE;}
                            Log.d(TAG, "Single UP - DRAGGED");
                        }
                        singleDidDrag = false;
                        currentState = IDLE;
                        if(pressStage == PRESS_SINGLE){
                            pressStage = PRESS_IDLE;
                            if(pendingInteracting){
                                pendingInteracting = false;
                                interacting = true;
                            }
                        }
                        singlePointerId = -1;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:{

                    if(lastSinglePoint == null){
                        lastSinglePoint = currentPoint.clone();
                    }
                    // For example, from a last point of (100,100), a current point of (112,116) is
                    // exactly 20 away and is not a drag, while (115,120) is 25 away and becomes
                    // one with vector (15,20); once singleDidDrag is set, every later move counts
                    // whatever its distance.
                    if(distance(currentPoint, lastSinglePoint) > DRAG_THRESHOLD || singleDidDrag){
                        handler.removeCallbacks(longPressed);
                        Point vector = new Point(currentPoint.x - lastSinglePoint.x, currentPoint.y - lastSinglePoint.y);

                        singleDidDrag = true;
                        // onDrag needs PRESS_SINGLE, so moves made before singleTimer fires pan
                        // the sheet without drag callbacks.
                        if(interactionListener != null && interacting  && pressStage == PRESS_SINGLE){
                            interactionListener.onDrag(convertViewportToSheet(currentPoint), vector);
                        }


                        // Advancing the anchor makes each vector an increment rather than a total
                        // offset.
                        lastSinglePoint = currentPoint;
                        // In paint mode the drag is still reported, but the sheet stays put.
                        if(!PaintActivity.PaintModeEnabled)
                        moveSheet(vector);
                        Log.d(TAG,"Single DRAG");
                    }
                    else{
                        Log.d(TAG,"Single MOVE");
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:{
                    // In paint mode, a second finger during a press ends the single gesture
                    // (releasing it if it dragged) and goes idle instead of pinching;
                    // didComeFromSingle limits this to once per press.
                    if(didComeFromSingle && PaintActivity.PaintModeEnabled){
                        didComeFromSingle = false;
                        handler.removeCallbacks(longPressed);
                        if(singleDidDrag){
                            Point vector = new Point(currentPoint.x-lastSinglePoint.x, currentPoint.y-lastSinglePoint.y);
                            animateToSanity(lastSinglePoint);

                            if(interactionListener != null && interacting && pressStage != PRESS_ABORT){
                                Log.d(TAG,"Release from Single");
                                interactionListener.onRelease(convertViewportToSheet(currentPoint), vector);
                            }
                            if(pressStage != PRESS_INIT){pressStage = PRESS_IDLE;}
                            Log.d(TAG, "Single UP - DRAGGED");
                        }
                        singleDidDrag = false;
                        currentState = IDLE;
                        if(pressStage == PRESS_SINGLE){
                           pressStage = PRESS_IDLE;
                            if(pendingInteracting){
                                pendingInteracting = false;
                                interacting = true;
                            }
                        }
                        singlePointerId = -1;
                        break;
                    }
                    else if(isSingleDragging()){
                        // if single is dragging when a touch happens we need to register it
                        doubleTouchedDuringDrag = true;
                    }
                    else{
                        // Starts a pinch: cancels the long press, marks a pending tap ABORT so
                        // singleInit sends nothing for it, and records the finger that just
                        // landed.
                        handler.removeCallbacks(longPressed);
                        if(pressStage == PRESS_INIT){
                            pressStage = PRESS_ABORT;
                            handler.removeCallbacks(singleTimer);
                        }
                        Log.d(TAG, "Single POINTER DOWN");
                        // On ACTION_POINTER_DOWN the action index names the pointer that just went
                        // down, so its id becomes the second tracked pointer.
                        doublePointerId = MotionEventCompat.getPointerId(m, m.getActionIndex());
                        initialDoubleSpan = distance(pointFromMotionEvent(m, MotionEventCompat.findPointerIndex(m, singlePointerId)), pointFromMotionEvent(m, MotionEventCompat.findPointerIndex(m, doublePointerId)));
                        lastDoublePoint = pointFromMotionEvent(m, MotionEventCompat.findPointerIndex(m, singlePointerId));
                        currentState = DOUBLE;
                        lastWidth = sheet.width();
                    }
                    break;
                }
                default:
                    Log.d(TAG,"Single EVENT NOT HANDLED");
                    break;
            }
            return true;
        }
    }

    private class DoubleHandleStrategy implements HandleStrategy {
        @Override
        public boolean handleEvent(MotionEvent m) {
            int action = MotionEventCompat.getActionMasked(m);
            // In paint mode this state consumes nothing; it returns false and drops back to SINGLE
            // once one pointer remains.
            if(PaintActivity.PaintModeEnabled){
                if(m.getPointerCount() == 1){
                    currentState = SINGLE;
                }
                return false;
            }

            switch(action){
                case MotionEvent.ACTION_MOVE:{
                    // Pinching needs both tracked pointers present, manipulation enabled and no
                    // one-finger drag in progress.
                    if(!isSingleDragging() && m.findPointerIndex(singlePointerId) >= 0 && m.findPointerIndex(doublePointerId) >= 0 && manipulating){
                        Log.d(TAG,"Double MOVE");
                        try{
                        // The first finger is both the pan anchor and the zoom centre; vector is
                        // how far it moved since the previous move.
                        final Point initialPinch = pointFromMotionEvent(m, m.findPointerIndex(singlePointerId));
                            Point vector = new Point(initialPinch.x - lastDoublePoint.x, initialPinch.y - lastDoublePoint.y);
                            double currentScale = distance(pointFromMotionEvent(m, m.findPointerIndex(singlePointerId)), pointFromMotionEvent(m, m.findPointerIndex(doublePointerId)));

                            modifySheet(vector, initialPinch, currentScale);
                            scale(initialPinch, currentScale);
                            lastDoublePoint = initialPinch;

                    } catch (NullPointerException e){

                    }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:{
                    if (!isSingleDragging()){
                        Log.d(TAG,"Double POINTER DOWN");
                        // When a new pointer arrives carrying the first tracked id while the
                        // second is still down, the baseline is rebuilt from it so the zoom does
                        // not jump.
                        if(MotionEventCompat.getPointerId(m, MotionEventCompat.getActionIndex(m)) == singlePointerId &&  m.findPointerIndex(doublePointerId) >= 0){
                            Log.d(TAG, "Double RESET");
                            //Set lastDoublePoint, initialSpan and lastwidth just like from single state
                            lastDoublePoint = pointFromMotionEvent(m,m.findPointerIndex(singlePointerId));
                            initialDoubleSpan = distance(pointFromMotionEvent(m, m.findPointerIndex(singlePointerId)), pointFromMotionEvent(m, m.findPointerIndex(doublePointerId)));
                            lastWidth = sheet.width();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:{
                    if(doubleTouchedDuringDrag){
                        doubleTouchedDuringDrag = false;
                    }
                    if(!isSingleDragging()){
                        int upPointer = MotionEventCompat.getPointerId(m, MotionEventCompat.getActionIndex(m));
                        // Lifting the first finger only logs: the state stays DOUBLE, and later
                        // moves fail the pointer check, so the remaining finger does nothing until
                        // all fingers lift.
                        if (upPointer == singlePointerId) {
                            Log.d(TAG,"Double POINTER UP - Primary");
                        } else if (upPointer == doublePointerId) {
                            Log.d(TAG,"Double POINTER UP - Secondary");
                            // Lifting the second finger while the first is still down returns to
                            // one-finger mode; if the pinch aborted a tap, singleTimer is
                            // re-posted so singleInit turns the remaining finger into a held press
                            // and sends onDown.
                            if(m.findPointerIndex(singlePointerId)>= 0){
                                animateToSanity(lastDoublePoint);
                                currentState = SINGLE;
                                if(pressStage == PRESS_ABORT){
                                    handler.postDelayed(singleTimer, DOUBLE_TOUCH_TIME);
                                }
                                doublePointerId = -1;
                            }
                        }
                        Log.e("[ WELL ]", "Probs like, should log here");
                    }
                    break;
                }
                // ACTION_UP means the last finger left; onRelease or onTouch is sent only if that
                // finger is the first tracked one, using lastSinglePoint rather than the lift
                // position.
                case MotionEvent.ACTION_UP:{
                    if(doubleTouchedDuringDrag){
                        doubleTouchedDuringDrag = false;
                    }
                    if(!isSingleDragging()) {
                        Log.d(TAG, "Double UP");
                        animateToSanity(lastDoublePoint);
                        int upPointer = MotionEventCompat.getPointerId(m, MotionEventCompat.getActionIndex(m));
                        if (interactionListener != null && interacting && upPointer == singlePointerId) {
                            if (singleDidDrag) {
                                Log.d(TAG,"Release from Double");
                                interactionListener.onRelease(convertViewportToSheet(lastSinglePoint), new Point(0f, 0f));
                            } else if (pressStage != PRESS_ABORT) {
                                Log.d(TAG,"Touch from Double");
                                interactionListener.onTouch(convertViewportToSheet(lastSinglePoint));
                            }
                        }
                        // Every non-dragging end lands in IDLE with the tap stage cleared,
                        // applying any deferred setInteracting(true).
                        currentState = IDLE;
                        if(pendingInteracting){
                            pendingInteracting = false;
                            interacting = true;
                        }
                        pressStage = PRESS_IDLE;
                        Log.e("[ WELL ]", "Probs like, should log here 2");
                    }
                    break;
                }
                // Any other action, such as ACTION_DOWN or ACTION_CANCEL, sends the next event to
                // SINGLE.
                default:
                    currentState = SINGLE;
                    Log.d(TAG,"Unhandled event");
                    break;
            }
            return true;
        }
    }

    /**
     * Subtracts the sheet's top-left corner, then multiplies by originalSize.x over the sheet
     * width, using that one ratio on both axes. For example, an original width of 2000 with the
     * sheet at left 100, top 50 and width 500 gives ratio 4, so viewport point (150, 70) maps to
     * (200, 80).
     */
    public Point convertViewportToSheet(Point p) {
        Point canvasCoord = new Point();

        double ratio = originalSize.x / sheet.width();
        canvasCoord.x = (p.x - sheet.left) * ratio;
        canvasCoord.y = (p.y - sheet.top) * ratio;

        return canvasCoord;
    }
    /**
     * Inverse of the mapping above: with the same sheet, (200, 80) becomes (200 / 4 + 100, 80 / 4
     * + 50) = (150, 70).
     */
    public Point convertSheetToViewport(Point p) {
        Point viewportCoord = new Point();

        double ratio = originalSize.x /sheet.width();
        viewportCoord.x = (p.x / ratio) + sheet.left;
        viewportCoord.y = (p.y / ratio) + sheet.top;

        return viewportCoord;
    }

    /**
     * A null point counts as 500 pixels away, well beyond DRAG_THRESHOLD, so a missing anchor
     * reads as movement.
     */
    protected double distance (Point p1, Point p2){
        if(p1 == null || p2 == null){
            return 500;
        }
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }
    /**
     * i is a pointer index, not a pointer id.
     */
    protected Point pointFromMotionEvent(MotionEvent m, int i){
        return new Point(MotionEventCompat.getX(m,i),MotionEventCompat.getY(m,i));
    }
    protected Point midPointBetweenPoints(Point p1, Point p2){
        return new Point((p1.x + p2.x)/2, (p1.y + p2.y)/2);
    }

    /**
     * While true, it blocks a second finger from starting or driving a pinch.
     */
    public boolean isSingleDragging(){
        return singleDidDrag;
    }


    /**
     * ObjectAnimator writes the centre and width into this object, and each update frame rebuilds
     * the shared sheet from them and moves SingletonModel.mBin to match.
     */
    private class SheetAnimator implements ValueAnimator.AnimatorUpdateListener{
        private float centrex;
        private float centrey;
        private float width;
        private float height;
        private RectF sheet;
        /**
         * Records whether width or height was set last, so onAnimationUpdate derives the other
         * from the aspect ratios.
         */
        private boolean width_height = false;

        public void logSheet(String title, String tag){
            Log.w("SHEET", title+":"+sheet.left + ","+sheet.top +","+sheet.width()+","+sheet.height()+tag);
        }
        public void logSheet(String title){
            logSheet(title, "");
        }

        /**
         * @param sheet
         *     a reference to the sheet rectangle
         */
        public SheetAnimator(RectF sheet){
            this.sheet = sheet;
        }

        public void setLeft(float x) {
            sheet.left = x;
        }

        public void setRight(float x) {
            sheet.right = x;
        }

        public void setTop(float y) {
            sheet.top = y;
        }

        public void setBottom(float y) {
            sheet.bottom = y;
        }

        /**
         * Invoked by ObjectAnimator by name; these setters only store values, and the sheet
         * changes on the next onAnimationUpdate.
         */
        public void setCentrex(float cx){
            this.centrex = cx;
        }

        public void setCentrey(float cx){
            this.centrey = cx;
        }

        public void setWidth(float w){
            width_height = false;
            this.width = w;
        }

        public void setHeight(float h){
            width_height = true;
            this.height = h;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // derive the other dimension from whichever one was animated last
            if (!width_height){
                // For example, a width of 400 with heightToWidthRatio 1.5 gives a height of 600,
                // so the sheet spans centrex ± 200 and centrey ± 300.
                height = width * heightToWidthRatio;
            }
            else{
                width = height * widthToHeightRatio;
            }
            setLeft(centrex-(width/2));
            setRight(centrex+(width/2));
            setTop(centrey-(height/2));
            setBottom(centrey+(height/2));

            // Layout changes must run on the UI thread, so this is posted through the activity
            // held by SingletonModel; it places the view's top-left corner at the sheet's left and
            // top, truncated to whole pixels.
            SingletonModel.mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConstraintLayout.LayoutParams params5 = (ConstraintLayout.LayoutParams) SingletonModel.mBin.getLayoutParams();
                    params5.setMargins((int)sheet.left,(int)sheet.top, 0 , 0);
                    SingletonModel.mBin.setLayoutParams(params5);
                    SingletonModel.mBin.invalidate();

                }
            });

            // Listeners hear about every animation frame, just as they do for gesture steps.
            if(manipulationListener != null){
                manipulationListener.onManipulated();
            }
        }

    }
}
