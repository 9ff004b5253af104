/*
 * Custom view that draws a tool button as a rounded background with an icon followed by a text
 * label. setMode picks the visibility, the clickability, the foreground alpha and the background
 * colour for each of five modes. onMeasure sizes the width from the icon's aspect ratio, the label
 * width and the padding, and onDraw then lays out the same pieces. setIcon and setLabel must both
 * be called before the view is measured or drawn, because both methods dereference icon and label.
 */
package com.norretix.colourdesign.package_spectrum_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norretix.colourdesign.R;

@SuppressWarnings("DuplicateCondition")
public class PaintToolButtonView extends View {

    /**
     * Mode constants accepted by setMode. Any other value falls through to the invisible case.
     */
    public final static int MODE_INVISIBLE = 0;
    public final static int MODE_DISABLED = 1;
    public final static int MODE_NORMAL = 2;
    public final static int MODE_HIGHLIGHTED = 3;
    public final static int MODE_ERASING = 4;

    private RectF bitmapBounds = new RectF();
    private RectF highlightRect = new RectF();
    private Bitmap icon;
    private String label;
    private int currentMode;
    private boolean visible;
    private boolean highlightOverlay;

    private Paint foregroundPaint;
    private Paint highlightPaint;

    private PorterDuffColorFilter highlightFilter;
    private PorterDuffColorFilter foregroundFilter;

    public PaintToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        foregroundPaint = new Paint();
        foregroundPaint.setColor(Color.WHITE);
        // Uses white in DST_OUT mode, so drawing through this filter cuts the drawn shape out of
        // what is already on the canvas.
        highlightFilter = new PorterDuffColorFilter(foregroundPaint.getColor(), PorterDuff.Mode.DST_OUT);
        foregroundFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        // This alpha is replaced immediately by the setMode call below.
        foregroundPaint.setAlpha(192);
        highlightPaint = new Paint();
        highlightPaint.setARGB(255, 192, 192, 192);
        // Starts the view disabled: faded and not clickable.
        setMode(MODE_DISABLED);
        // Dummy icon for the UI editor.
        if (isInEditMode()) {
            label = "Magic";
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.spectrum_images_magic);
            setMode(MODE_NORMAL);
        }
    }

    /**
     * Stores the mode and applies the chosen alpha, filter and background to the two paints.
     * onDraw later replaces the foreground filter, so only the alpha and the background colour
     * carry through to drawing.
     */
    public void setMode(int newMode) {
        currentMode = newMode;
        int fgAlpha;
        PorterDuffColorFilter filter;
        int background;
        switch (newMode) {
            case MODE_DISABLED:
                this.highlightOverlay = true;
                this.visible = true;
                setClickable(false);
                // Faded foreground for disabled tools.
                fgAlpha = 96;
                background = Color.TRANSPARENT;
                filter = null;
                break;

            case MODE_ERASING:
                background = Color.argb(255,255,192,192);
                fgAlpha = 255;
                this.highlightOverlay = true;
                this.visible = true;
                setClickable(true);
                background = getResources().getColor(R.color.colourise_grey);
                background = getResources().getColor(R.color.light_colourise_grey);
                filter = highlightFilter;
                break;

            case MODE_HIGHLIGHTED:
                fgAlpha = 255;
                this.highlightOverlay = true;
                this.visible = true;
                setClickable(true);
                background = getResources().getColor(R.color.colourise_grey);
                background = Color.WHITE;
                filter = highlightFilter;
                break;

            case MODE_NORMAL:
                fgAlpha = 255;
                this.highlightOverlay = true;
                this.visible = true;
                setClickable(true);
                background = getResources().getColor(R.color.light_colourise_grey);
                filter = highlightFilter;
                break;

            // An unknown mode value is handled as invisible: alpha 0, a transparent background and
            // no clicks.
            case MODE_INVISIBLE:
            default:
                this.highlightOverlay = true;
                this.visible = false;
                setClickable(false);
                fgAlpha = 0;
                background = Color.TRANSPARENT;
                filter = null;
                break;
        }
        foregroundPaint.setAlpha(fgAlpha);
        foregroundPaint.setColorFilter(filter);
        highlightPaint.setColor(background);
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The text size is 70% of the inner height. For example, a height of 100 with padding of 10 on
     * each side gives a text size of 56. With a square icon, the width is then 100 for the icon,
     * plus the label width, plus 20 for the left padding and 20 for the right padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenHeight = MeasureSpec.getSize(heightMeasureSpec);
        foregroundPaint.setTextSize((chosenHeight - getPaddingBottom() - getPaddingTop()) * 0.7f);
        int chosenWidth = (int)((chosenHeight * (icon.getWidth()*1.0f/icon.getHeight()))
                +foregroundPaint.measureText(label)
                +getPaddingLeft()*2
                +getPaddingRight()*2)
        ;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = Math.max(widthMeasureSpec, chosenWidth);
        }
        setMeasuredDimension(chosenWidth, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An invisible button draws nothing but still keeps its measured space.
        if (visible) {
            // The icon rectangle is as tall as the view, scaled by the icon's aspect ratio so the
            // image is not distorted.
            bitmapBounds.set(getPaddingLeft(),getPaddingTop(),
                    (getHeight() * (icon.getWidth()*1.0f/icon.getHeight())-getPaddingBottom()),
                    getHeight()-getPaddingBottom());
            foregroundPaint.setColorFilter(null);
            if (highlightOverlay) {
                highlightRect.set(0,0,getWidth(),getHeight());
                // The corner radius is one fifth of the height.
                canvas.drawRoundRect(highlightRect, getHeight()/5f, getHeight()/5f, highlightPaint);
                // Tints the icon and label solid black while keeping their alpha shape.
                foregroundPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            }
            foregroundPaint.setTextSize((getHeight()-getPaddingBottom()-getPaddingTop()) * 0.7f);
            canvas.drawBitmap(icon, null, bitmapBounds, foregroundPaint);
            // The label starts where the scaled icon ends. Its baseline sits at 85% of the height
            // minus the top padding; for example, a height of 100 with top padding 10 gives a
            // baseline of 75.
            canvas.drawText(
                    label, getPaddingLeft()+ (getHeight() * (icon.getWidth()*1.0f/icon.getHeight()))
                    , getHeight()/2.0f+getHeight()*0.35f- getPaddingTop(), foregroundPaint);
        }
    }

}
