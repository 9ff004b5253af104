/*
 * Shows a bitmap inside a RelativeLayout that carries a translucent dark background and a small
 * centred spinner until an image arrives. Callers set the bitmap through setImageBitmap, which
 * hides the spinner, clears the dark backgrounds and notifies the optional loaderImageInterface.
 * clearImage shows the spinner again and empties the image, so the view can wait for the next
 * load. Every constructor creates the ImageView before calling init, because init configures it
 * and adds it. In layout-editor preview, init skips all child setup, so there the view has no
 * spinner and the ImageView is not attached.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_standard_smaller_loader_imageview extends RelativeLayout implements custom_view_loader_imageview {

    private ImageView mImageView;
    private View mProgressView;
    private Bitmap mSource;
    private boolean mDrawLoader = true;

    /**
     * Optional listener that is told after every setImageBitmap call; it may be null.
     */
    public loaderImageInterface mInterface;

    public custom_view_standard_smaller_loader_imageview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mImageView = new ImageView(getContext());
        init();
    }

    public custom_view_standard_smaller_loader_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(getContext());
        init();
    }

    public custom_view_standard_smaller_loader_imageview(Context context) {
        super(context);
        mImageView = new ImageView(getContext());
        init();
    }

    @Override
    public ImageView getImageView() {
        return this.mImageView;
    }

    @Override
    public void clearImage() {
        // In edit mode init never inflates the spinner, so mProgressView is null here; the
        // exception is swallowed and the image is still cleared.
        try {
            mProgressView.setVisibility(VISIBLE);
        }
        catch (Exception e) {

        }
        mImageView.setImageBitmap(null);

        if (mSource != null) {
            mSource.isRecycled();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        // The spinner is hidden rather than removed, so a later clearImage can show it again.
        mProgressView.setVisibility(INVISIBLE);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
        mImageView.setImageBitmap(bmp);
        if (mInterface != null) {
            mInterface.imageLoaded();
        }
    }

    @Override
    public void setSource(Bitmap bmp) {
        this.mSource = bmp;
    }

    @Override
    public Point getSize() {
        // Returns the laid-out size, which is (0,0) until the first layout pass.
        return new Point(getWidth(), getHeight());
    }

    private void init() {
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (!isInEditMode()) {
            setBackgroundColor(Color.parseColor("#44000000"));

            android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            mImageView.setLayoutParams(params);
            addView(mImageView);

            LayoutInflater inflate = LayoutInflater.from(getContext());
            // Inflating with a null parent drops the layout's root size attributes, so explicit
            // 35dp square params are set on the spinner below before it is added.
            mProgressView = inflate.inflate(R.layout.inflate_black_spinner_small, null);

            int spinner_size = view_utils.dpToPx(getContext(), 35);
            mProgressView.setLayoutParams(new RelativeLayout.LayoutParams(spinner_size, spinner_size));
            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) (mProgressView.getLayoutParams());
            // Centres the spinner over the full-size ImageView; it is added after the ImageView,
            // so it draws on top.
            rel.addRule(RelativeLayout.CENTER_IN_PARENT);

            addView(mProgressView);

            ProgressBar spinner = mProgressView.findViewById(R.id.spinner);
            spinner.animate();
        }
    }

    public interface loaderImageInterface {
        void imageLoaded();
    }
}
