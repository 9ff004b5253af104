package com.norretix.colourdesign.package_utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;

/**
 * Utility methods related to Views
 */

public class view_utils {

    /**
     * These values match the Surface.ROTATION_0, _90, _180 and _270 codes that
     * Display.getRotation() returns.
     */
    private static final int ROTATION_PORTRAIT = 0;
    private static final int ROTATION_LANDSCAPE = 1;
    private static final int ROTATION_REVERSE_PORTRAIT = 2;
    private static final int ROTATION_REVERSE_LANDSCAPE = 3;


    /**
     * Lock the activity's orientation to the current orientation of the screen. After this
     * call is made, orientation wont change.
     *
     * @param act activity to lock orientation on
     */
    public static void lockCurrentOrientation(Activity act) {

        // Any rotation outside 0..3 falls through the switch, and the requested orientation is
        // left unchanged.
        Display display = act.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        switch (rotation) {
            case ROTATION_PORTRAIT:
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ROTATION_LANDSCAPE:
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ROTATION_REVERSE_PORTRAIT:
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case ROTATION_REVERSE_LANDSCAPE:
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }


    /**
     * Converts density pixels to pixels
     *
     * @param context some activity containing the base context
     * @param dp      the density pixels
     * @return the pixels
     */
    public static int dpToPx(Context context, int dp) {
        // This uses the physical horizontal dpi, not the density bucket, so it can differ from
        // DP() for the same input. For example, xdpi 320 and 10 dp give 10 * (320 / 160) = 20 px.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * This is single use. Both references are dropped after the add, so a second execute() would
     * hit null fields on the UI thread.
     */
    public static class asyncAddView{
        private ViewGroup parent;
        private View child;

        public asyncAddView(ViewGroup parent, View child){
            this.parent = parent;
            this.child = child;
        }

        public void execute(Activity act) {
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parent.addView(child);
                        parent = null;
                        child = null;
                    }
                });
            } else {
                // With no activity, the child is never added and both references are released.
                Log.e("Act Null", "True");
                parent = null;
                child = null;
            }
        }
    }

    /**
     * Converts density pixels to pixels using the display metrics.
     *
     * @param context Requires a context, not the activity context, but the context in general
     * @param dp      Pass the amount of dp
     * @return returns the scaled DP based on the screen resolution
     */
    public static int DP(Context context, int dp) {

        // The cast truncates rather than rounds. For example, 3 dp at density 2.625 is 7.875,
        // which becomes 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }


    /**
     * Loads a view into a bitmap, useful for sharing views as content
     */
    public static Bitmap loadBitmapFromView(View v) {

        // The view must already have layout params, or this throws. A negative value means
        // MATCH_PARENT or WRAP_CONTENT, so the size is worked out below.
        int width = v.getLayoutParams().width;
        int height = v.getLayoutParams().height;
        if (width < 0 || height < 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(unspecified, unspecified);
            if (width < 0) {
                // A size from a completed layout pass is preferred over the unconstrained
                // measurement.
                width = v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth();
            }
            if (height < 0) {
                height = v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight();
            }
        }
        // A width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // This sets the view's bounds to start at 0,0 so it draws from the bitmap's top-left
        // corner.
        v.layout(0, 0, width, height);
        v.draw(c);
        return bitmap;
    }

    public static TextView.OnEditorActionListener EditTextOnActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 6 is EditorInfo.IME_ACTION_DONE.
            if (actionId == 6) {
                Log.e("[ DONE ]", "pressed");
                if (v.hasFocus()) {
                    Log.e("[ FOCUS ]", "true");
                }
                v.clearFocus();
                if (v.hasFocus()) {
                    Log.e("[ FOCUS ]", "still focused");
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    };

    public static TextView.OnEditorActionListener EditTextOnActionListenerAlt = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == 6) {
                InputMethodManager imm =
                        (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    };



    public static View.OnFocusChangeListener EditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus==true){
                InputMethodManager imm = (InputMethodManager)
                        ((Context) view.getTag()).getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Check if a editText has no input, if so, change the background of the EditText
     *
     * @param v the editText that needs monitoring
     */
    public static boolean isEmpty(EditText v) {
        // Whitespace-only text counts as not empty. The background is reset in both branches, so
        // this also clears an earlier error look.
        if (v.getText().toString().isEmpty()) {
            //set background to be red
            v.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
            return true;
        } else {
            v.setBackgroundResource(R.drawable.drawable_input_field_bordered);
            return false;
        }
    }

    /**
     * Turn on or off the error mode with EditText
     *
     * @param v     the editText that needs monitoring
     * @param error error state
     */
    public static void setError(EditText v, Boolean error) {
        // The Boolean is unboxed here, so null throws.
        if (error) {
            v.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
        } else {
            v.setBackgroundResource(R.drawable.drawable_input_field_bordered);
        }
    }



    /**
     * Sets up a view's direction incase there is a change in locale.
     * @param view a view to be checked for its direction settings
     */
    public static void directionalSetup(View view){
        // This reads the current language on every call, so views created before a language change
        // need this called again.
        view.setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ?
                View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Change the orientation settings based on if a tablet is a phone
     * @param act current activity to manage GUI orientation or cross_reference
     */
    public static void orientationSetup(Activity act) {
        // Tablets keep whatever orientation they already have.
        if (!xml_utils.getBool(act, R.bool.isTablet)) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Toggle on or off the rotation on an activity
     * @param act the activity that needs to be modified
     */
    public static void orientationToggle(Activity act){
        // UNSPECIFIED hands orientation back to the system, and only on phones.
        if (!xml_utils.getBool(act, R.bool.isTablet)) {
            //just to go auto
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Calculate the distance in space between two points in a cartesian coordinate grid
     * @param curPos the current position of the touch event
     * @param firstPos the position of the touch event
     * @return the dist in double
     */
    public static double distance(Point curPos, Point firstPos){
        // For example, (0,0) and (3,4) give 5.0.
        return  Math.sqrt(Math.pow(curPos.x - firstPos.x, 2) + Math.pow(curPos.y - firstPos.y, 2));
    }

    /**
     * Calculate the height of a TextView based on the text content. It requires the padding since
     * the padding aren't calculated based on in the return of it's height, since the padding is usually set
     * with a list of [ int left, int top, int right, int bottom].
     * @param ctx the activity as context
     * @param text the text content
     * @param textSize the text size in sp
     * @param width the total  width of the view in pixels
     * @param tf the typeface of the text
     * @param padding the padding array
     * @return the TextView height
     */
    public static int getHeight(Context ctx, CharSequence text, int textSize, int width, Typeface tf, int... padding) {
        TextView v = new TextView(ctx);
        // At least four padding values in dp are required (left, top, right, bottom), or this
        // throws.
        v.setPadding(dpToPx(ctx, padding[0]), dpToPx(ctx, padding[1]), dpToPx(ctx, padding[2]), dpToPx(ctx, padding[3]));
        v.setTypeface(tf);
        v.setText(text, TextView.BufferType.SPANNABLE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize );
        // AT_MOST lets the text wrap at the given pixel width, so the height grows with the number
        // of lines.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        return v.getMeasuredHeight();
    }


    /**
     * Calculate the usable size of a pillbox.
     * @param act the context to grab the window manager
     * @param width_ratio the ratio compared to the entire width screen
     * @return a point containing the space left on each side and the usable height
     */
    public static Point getPillboxSize(Activity act, double width_ratio){
        Point realDisplay = new Point(0,0);
        Point padDisplay = new Point(0,0);

        act.getWindowManager().getDefaultDisplay().getRealSize(realDisplay);
        act.getWindowManager().getDefaultDisplay().getSize(padDisplay);
        // In landscape this uses the usable height without the system bars. In portrait it uses
        // the real width.
        int orientScreenH = act.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? padDisplay.y
                : //if the layout is in landscape
                realDisplay.x; //if the layout is portrait


        // This is the long side of the real screen in either orientation.
        int screenX = act.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? realDisplay.x
                : //if the layout is in landscape
                realDisplay.y; //if the layout is portrait

        double maxWidth = (orientScreenH)  * width_ratio;

        // the pillbox only gets a 16:18 width when the screen is long enough for it
        double newWidth = 0;
        // If this fails, newWidth stays 0, so x becomes half of screenX and y becomes 0.
        if (screenX / 16.0 * 18.0 > maxWidth) {
            newWidth = maxWidth / 18.0 * 16.0;
        }

        // 0.888... is 16/18, so height works out to maxWidth whenever newWidth was set. For
        // example, landscape 2400x1080 with ratio 1.0 gives maxWidth 1080, newWidth 960, height
        // 1080 and x (2400 - 960) / 2 = 720.
        double height = newWidth/(0.8888888888888888);

        // y is capped at maxWidth.
        Point usePoint =((height ) > maxWidth) ? new
                Point((int) ((screenX - newWidth) / 2.0), (int) (maxWidth))
                : new
                Point((int) ((screenX - newWidth) / 2.0), (int) height);

        //x is the total space left at the left and right, divided by two
        //y is the height it takes up
        return usePoint;
    }

    /**
     * Calculate the height in relation to the screen width for a cell spot. The ratio is based on the
     * height compared to the width of the screen. This would make a perfect square. To get rectangles
     * of different heights, multiply the square by the ratio of the dimensions you seek.
     * @param act the activity screen to use
     * @param height_ratio_to_width the height compared to the screen width
     * @return the total pixel height
     */
    public static int getCellHeightRelativeToScreenHeight(Activity act, float height_ratio_to_width){
         Point realDisplay = new Point(0,0);

         act.getWindowManager().getDefaultDisplay().getRealSize(realDisplay);


        // This relies on the pillbox size already being stored in DataStore. Its x is the gap on
        // one side, so it is doubled. For example, 2400 - 2 * 720 = 960, and ratio 0.5 then
        // returns 480.
        int screenX = act.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? realDisplay.x - (DataStore.get().getPillBoxSize().x * 2)
                : //if the layout is in landscape
                realDisplay.x; //if the layout is portrait

        act.getResources().getConfiguration();
        return Math.round(screenX * height_ratio_to_width);
    }


    /**
     * Calculate the padded onscreen width without padding if in landscape
     * @param act the activity to use
     */
    public static int getWidthOfPaddedScreen(Activity act){
        Point realDisplay = new Point(0,0);

        act.getWindowManager().getDefaultDisplay().getRealSize(realDisplay);


        // This uses the same landscape subtraction of the stored pillbox side gap as the cell
        // height calculation.
        int screenX = act.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? realDisplay.x - (DataStore.get().getPillBoxSize().x * 2)
                : //if the layout is in landscape
                realDisplay.x; //if the layout is portrait

        act.getResources().getConfiguration();
        return screenX;
    }

    /**
     * Identify the screen width
     * @param act the activity window to use
     * @return the real width of the screen in pixels
     */
    public static int getScreenWidth(Activity act){
        Point realDisplay = new Point(0,0);

        // The real size includes the system decorations, unlike Display.getSize().
        act.getWindowManager().getDefaultDisplay().getRealSize(realDisplay);
        return realDisplay.x;
    }


    /**
     * Dispatches a touch event that the event would be the mimic of expectation. Useful for
     * triggering views
     * @param touch_dispatcher the object that must dispatch its event
     * @param x the x positioning
     * @param y the y positioning
     * @param MotionEvent_Action to use
     */
    public static void dispacthTouchEvent(View touch_dispatcher, float x, float y, int MotionEvent_Action){
        // The event time is set 100 ms after the down time, with no meta keys pressed.
        touch_dispatcher.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100, MotionEvent_Action, x, y, 0)
        );
    }
}
