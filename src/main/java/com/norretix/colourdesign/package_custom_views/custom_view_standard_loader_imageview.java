/*
 * An image view wrapper that shows a centred spinner until a bitmap arrives, then hides the
 * spinner and notifies an optional imageLoaded listener. clearImage returns it to the loading
 * state by showing the spinner again and dropping the image and the stored source bitmap. The
 * image view and spinner are built only outside edit mode, so the layout-editor preview shows an
 * empty layout.
 */
package com.norretix.colourdesign.package_custom_views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_standard_loader_imageview extends RelativeLayout implements custom_view_loader_imageview {

    public interface loaderImageInterface {
        void imageLoaded();
    }

    private boolean mDrawLoader = true;
    /**
     * Field initialisers run after the RelativeLayout constructor, so getContext() already returns
     * the context here.
     */
    private RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
    private ProgressBar mProgressBar = new ProgressBar(getContext());
    private Bitmap mSource;

    public loaderImageInterface mInterface;

    private ImageView mImageView = new ImageView(getContext());
    /**
     * Inflated in init; it stays null in edit mode.
     */
    private View mProgressView;

    public ImageView getImageView() {return mImageView;}


    @Override
    public void clearImage()
    {
        try {
            mProgressView.setVisibility(VISIBLE);
        } catch (Exception e) {}

        mImageView.setImageBitmap(null);
        // The source reference is cleared only when the bitmap is not already recycled.
        if (mSource != null && !mSource.isRecycled()) {
            mSource = null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp)
    {
        // Hides the spinner before showing the bitmap, then tells the listener the image is in
        // place.
        mProgressView.setVisibility(INVISIBLE);
        mImageView.setImageBitmap(bmp);
        if (mInterface != null)
            mInterface.imageLoaded();
    }

    /**
     * Overridden to colour the inner image view instead of this layout, so the colour shows in the
     * image area while it is empty.
     */
    public void setBackgroundColor(int color)
    {
        mImageView.setBackgroundColor(color);
    }

    @Override
    public void setSource(Bitmap bmp)
    {
        mSource = bmp;
    }

    private ObjectAnimator fadeIn;
    private Runnable fade_in_progress_bar;
    private boolean isImageAdded = false;

    public boolean shouldDelay = false;

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }


    public custom_view_standard_loader_imageview(Context context) {
        super(context);
        init();
    }

    public custom_view_standard_loader_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public custom_view_standard_loader_imageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (!isInEditMode()) {
            // This call goes to the override above, so the translucent black fills the inner image
            // view, not the layout itself.
            setBackgroundColor(Color.parseColor("#44000000"));

            mImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The image is added before the spinner so the spinner draws above it.
            addView(mImageView);

            mProgressView = LayoutInflater.from(getContext()).inflate(R.layout.inflate_black_spinner, null);
            // The spinner is a fixed 52dp square, converted to pixels and centred in the layout.
            mProgressView.setLayoutParams(new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 52), view_utils.dpToPx(getContext(), 52)));
            ((RelativeLayout.LayoutParams) mProgressView.getLayoutParams()).addRule(CENTER_IN_PARENT);

            addView(mProgressView);

            ((ProgressBar) mProgressView.findViewById(R.id.spinner)).animate();

        }
    }

    /**
     * Returns the current laid-out size, which is 0 by 0 before the first layout pass.
     */
    public Point getSize() {return new Point(getWidth(),getHeight());}
}
