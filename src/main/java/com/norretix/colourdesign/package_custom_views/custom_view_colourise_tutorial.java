/*
 * Stacks two full-size image layers: a render image scaled by two, and a hotspot layer showing
 * rings drawn at its centre. addRenderImage draws black rings on a new bitmap; toggleHotspot and
 * expandCircle paint white rings, and a disc of a given colour whose radius grows by 8 pixels per
 * call, onto one shared, lazily created bitmap. alphaOut fades the whole view a fiftieth per call.
 * Each drawing call sizes its bitmap from the layer's current width and height, so it needs a
 * laid-out view with nonzero size, since createBitmap rejects zero dimensions.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_colourise_tutorial extends RelativeLayout {


    private ImageView mRenderLayer;
    private ImageView mHotspotLayer;
    /**
     * Shared by toggleHotspot and expandCircle and kept across calls, so every call paints over
     * what earlier calls drew.
     */
    private Bitmap mHotspotBmap;

    public custom_view_colourise_tutorial(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();

    }

    private void init(){


        mRenderLayer = new ImageView(getContext());
        mHotspotLayer = new ImageView(getContext());

        mRenderLayer.setId(R.id.RenderLayer);
        LayoutParams mParamFullFit = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mParamFullFit.addRule(ALIGN_PARENT_TOP);


        addView(mRenderLayer);
        addView(mHotspotLayer);


        mRenderLayer.setLayoutParams(mParamFullFit);
        mHotspotLayer.setLayoutParams(mParamFullFit);

        // In the layout editor preview the layers are filled with solid red and blue, and the blue
        // one is inset by 64dp, to show where each sits.
        if(isInEditMode()) {
            mRenderLayer.setImageDrawable(new ColorDrawable(Color.parseColor("#FF0000")));
            mRenderLayer.setPadding(view_utils.dpToPx(getContext(), 0), view_utils.dpToPx(getContext(), 0), view_utils.dpToPx(getContext(), 0), view_utils.dpToPx(getContext(), 0));
            mHotspotLayer.setPadding(view_utils.dpToPx(getContext(), 64), view_utils.dpToPx(getContext(), 64), view_utils.dpToPx(getContext(), 64), view_utils.dpToPx(getContext(), 64));
            mHotspotLayer.setImageDrawable(new ColorDrawable(Color.parseColor("#0000FF")));
        }

    }

    public void addRenderImage(Bitmap bmap){

        mRenderLayer.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The render image is drawn at twice its fitted size about the view centre, so its edges
        // can spill past the view bounds.
        mRenderLayer.setScaleY(2f);
        mRenderLayer.setScaleX(2f);

        int alpha = 255;
        // This bitmap is new on each call and is not stored in mHotspotBmap, so a later
        // toggleHotspot or expandCircle replaces these black rings with the shared bitmap.
        Bitmap bMapReset = Bitmap.createBitmap(mHotspotLayer.getWidth(), mHotspotLayer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bMapReset);
        Paint paintYellow = new Paint();

        paintYellow.setColor(Color.BLACK);
        paintYellow.setAlpha(alpha/2);
        paintYellow.setStyle(Paint.Style.FILL);

        paintYellow.setColor(Color.BLACK);
        paintYellow.setStyle(Paint.Style.FILL);

        Point mCentre = new Point();
        mCentre.x = mHotspotLayer.getWidth()/2;
        mCentre.y = mHotspotLayer.getHeight()/2;
        // The marker is a filled 9dp dot, a 2dp-wide ring at 15dp and a 1dp-wide ring at 23dp, all
        // centred on the layer; the other two methods draw the same marker.
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 9), paintYellow);

        paintYellow.setStyle(Paint.Style.STROKE);
        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),2));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 15), paintYellow);

        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),1));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 23), paintYellow);

        mHotspotLayer.setImageBitmap(bMapReset);
        mRenderLayer.setImageBitmap(bmap);


    }

    public void toggleHotspot(){

        int alpha = 255;
        if(mHotspotBmap == null) mHotspotBmap = Bitmap.createBitmap(mHotspotLayer.getWidth(), mHotspotLayer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(mHotspotBmap);
        Paint paintYellow = new Paint();


        paintYellow.setColor(Color.WHITE);
        paintYellow.setAlpha(alpha/2);
        paintYellow.setStyle(Paint.Style.FILL);

        paintYellow.setColor(Color.WHITE);
        paintYellow.setStyle(Paint.Style.FILL);

        Point mCentre = new Point();
        mCentre.x = mHotspotLayer.getWidth()/2;
        mCentre.y = mHotspotLayer.getHeight()/2;
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 9), paintYellow);

        paintYellow.setStyle(Paint.Style.STROKE);
        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),2));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 15), paintYellow);

        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),1));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 23), paintYellow);


        mHotspotLayer.setImageBitmap(mHotspotBmap);

    }
    /**
     * size is the disc radius in raw pixels, not dp; size2 counts alphaOut calls; neither is ever
     * reset.
     */
    private int size = 0;
    private int size2 = 0;

    public void expandCircle(int color){

        // The radius grows per call: the first call draws radius 8, the tenth radius 80.
        size += 8;

        int alpha = 255;
            if(mHotspotBmap == null) mHotspotBmap = Bitmap.createBitmap(mHotspotLayer.getWidth(), mHotspotLayer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(mHotspotBmap);
        Paint paintYellow = new Paint();

        paintYellow.setColor(color);
        paintYellow.setStyle(Paint.Style.FILL);


        // The coloured disc is drawn before the rings so the white marker stays visible on top of
        // it.
        canvas2.drawCircle( mHotspotLayer.getWidth()/2, mHotspotLayer.getHeight()/2,size, paintYellow);

        paintYellow.setAlpha(alpha/2);
        paintYellow.setColor(Color.WHITE);
        paintYellow.setStyle(Paint.Style.FILL);

        Point mCentre = new Point();
        mCentre.x = mHotspotLayer.getWidth()/2;
        mCentre.y = mHotspotLayer.getHeight()/2;
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 9), paintYellow);

        paintYellow.setStyle(Paint.Style.STROKE);
        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),2));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 15), paintYellow);

        paintYellow.setStrokeWidth(view_utils.dpToPx(getContext(),1));
        canvas2.drawCircle(mCentre.x, mCentre.y, view_utils.dpToPx(getContext(), 23), paintYellow);

        mHotspotLayer.setImageBitmap(mHotspotBmap);

    }

    public void alphaOut(){

        size2++;
        // Alpha drops by 0.02 per call: after 10 calls it is 0.8, and on the 50th call it reaches
        // 0.
        setAlpha(1f - (float)(((double)size2)/50.0));


    }


}
