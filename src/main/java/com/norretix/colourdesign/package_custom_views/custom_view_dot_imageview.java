/*
 * Shows a bitmap fitted and centred inside the view, with a square cursor at (mCircX, mCircY), and
 * reads back the bitmap colour under that cursor. setImageBitmap only stores the bitmap and
 * centres the cursor; the first onDraw with a bitmap computes the on-screen rectangle the bitmap
 * fills, then calls the itdone callback. getColor maps the cursor from view coordinates into
 * bitmap pixels through that rectangle and returns black whenever no rectangle exists yet or the
 * cursor falls outside the bitmap.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_dot_imageview extends ImageView{

    private Bitmap mBmap;
    public int mCircX = 0;
    public int mCircY = 0;
    /**
     * Half the side of the cursor square, 8dp; the cursor is a white outline of side 2 × mCircS
     * with a 2dp dot at its centre.
     */
    public int mCircS = view_utils.dpToPx(getContext(), 8);

    private int pixelColor = 0;
    private Rect mSheetRect, mSourceRect;
    private int sheet_left = 0;
    private int sheet_right = 0;
    private int sheet_top = 0;
    private int sheet_bottom = 0;
    /**
     * Once set, the sheet rectangle is never recomputed, so a bitmap set later is drawn into the
     * rectangle fitted to the first one.
     */
    private boolean coords_aligned = false;

    public custom_view_dot_imageview(Context context, AttributeSet attrs) {
        super(context,attrs);
    }


    @Override
    public void setImageBitmap(Bitmap bm){

        mCircX = bm.getWidth()/2;
        mCircY = bm.getHeight()/2;
        mBmap = bm;

        sheet_right = bm.getWidth();
        sheet_bottom = mBmap.getHeight();

    }

    public int getColor(){

        if(mSheetRect == null) return Color.BLACK;


        // The bounds are inclusive, and the offset is divided by the scale of sheet to bitmap:
        // with sheet left 300, sheet width 400 and bitmap width 200 the scale is 2, so mCircX 500
        // maps to x = 200 / 2 = 100.
        if(mCircX >= mSheetRect.left && mCircX <= mSheetRect.right && mCircY >= mSheetRect.top && mCircY <= mSheetRect.bottom){


            //x position circle cursor minus distance to left edge of sheet div the ratio of the sheet width vs bitmap width
            int x = (int)(
                    (((float)mCircX-(float)mSheetRect.left) /
                            (   (mSheetRect.width()>mBmap.getWidth())
                            ? (float)mSheetRect.width() / (float)mBmap.getWidth()
                            : (float)mSheetRect.width() / (float)mBmap.getWidth()  ))


            );
            int y = (int)(
                    (((float)mCircY - (float)mSheetRect.top ) /
                            (
                                    (mSheetRect.height()>mBmap.getHeight())
                    ? (float)mSheetRect.height() / (float)mBmap.getHeight()
                    : (float)mSheetRect.height() / (float)mBmap.getHeight()
                    ))
            );

            // A cursor on the right or bottom sheet edge maps to an index equal to the bitmap
            // size, which getPixel rejects, so it yields black.
            try {
                pixelColor = mBmap.getPixel(
                        x,
                        y

                );
            } catch(IllegalArgumentException e){
                return Color.BLACK;
            }


        } else return Color.BLACK;


        return pixelColor;
    }
    public it_done itdone;


    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if(!coords_aligned && mBmap != null){
            coords_aligned = true;

            if (!
                    (this.mBmap.getWidth() > this.mBmap.getHeight())
            ){

                // Sheet spans the full canvas height and is centred horizontally
                sheet_top = 0;
                sheet_bottom = c.getHeight();
                // For a portrait or square bitmap the sheet width is canvas height × bitmap width
                // / height: canvas 1000×800 with bitmap 400×800 gives width 400, so left 300 and
                // right 700.
                sheet_left = (c.getWidth() / 2) - ((int)( (double)c.getHeight() / ((double)this.mBmap.getHeight() / (double)this.mBmap.getWidth()) ) / 2);
                sheet_right = (c.getWidth() / 2) + ((int)( (double)c.getHeight() / ((double)this.mBmap.getHeight() / (double)this.mBmap.getWidth()) ) / 2);

            } else {

                sheet_top = 0;
                sheet_bottom = c.getHeight();

                sheet_left = (c.getWidth()/2) - ((int)( (double)c.getHeight() * ( (double)this.mBmap.getWidth() / (double)this.mBmap.getHeight() ) ) / 2);
                sheet_right = (c.getWidth()/2) + ((int)( (double)c.getHeight() * ( (double)this.mBmap.getWidth() / (double)this.mBmap.getHeight() ) ) / 2);

                // A landscape bitmap first tries full height; if that is too wide it fits the
                // width instead: canvas 600×800 with bitmap 1200×600 gives width 1600, so it
                // becomes 0–600 across, with height 300 placed from 250 to 550.
                if (sheet_right - sheet_left > c.getWidth()) {
                    sheet_left = 0;
                    sheet_right = c.getWidth();
                    sheet_top = (c.getHeight()/2) - ((int)( (double)c.getWidth() * ( (double)this.mBmap.getHeight() / (double)this.mBmap.getWidth() ) ) / 2);
                    sheet_bottom = (c.getHeight()/2) + ((int)( (double)c.getWidth() * ( (double)this.mBmap.getHeight() / (double)this.mBmap.getWidth() ) ) / 2);
                }
            }

            mSourceRect = new Rect(0, 0, mBmap.getWidth(), mBmap.getHeight());
            mSheetRect = new Rect(sheet_left, sheet_top, sheet_right, sheet_bottom);

            // Fires once, after the sheet rectangle exists, so getColor can first return real
            // pixels from this point on.
            if(itdone != null) itdone.it_done();

        }

        // The whole bitmap is scaled into the sheet rectangle, then the cursor is drawn over it on
        // every frame.
        if(mBmap != null) c.drawBitmap(mBmap, mSourceRect, mSheetRect, new Paint());


        Paint paintWhite = new Paint();
        paintWhite.setStyle(Paint.Style.STROKE);
        paintWhite.setStrokeWidth(3f);
        paintWhite.setColor(Color.WHITE);
        c.drawRect(mCircX-mCircS, mCircY-mCircS, mCircX+mCircS, mCircY+mCircS, paintWhite);
        paintWhite.setStyle(Paint.Style.FILL);
        c.drawCircle(mCircX, mCircY, view_utils.dpToPx(getContext(), 2), paintWhite);



    }
}
