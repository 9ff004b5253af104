/*
 * A square container that shows a centre-cropped bitmap over a translucent dark backdrop, with a
 * 52 dp spinner centred above it. It is driven through custom_view_loader_imageview:
 * setImageBitmap hides the spinner, shows the bitmap and then notifies the optional mInterface
 * listener, while clearImage shows the spinner again and empties the image. setSource only stores
 * a bitmap reference that clearImage later reads. The side length comes from the measured width.
 */
package com.norretix.colourdesign.package_custom_views;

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

public class custom_view_1_1_loader_imageview extends RelativeLayout implements custom_view_loader_imageview {

    public interface loaderImageInterface {
        void imageLoaded();
    }

    /**
     * Optional callback; when null it is skipped, otherwise imageLoaded runs after every
     * setImageBitmap call.
     */
    public loaderImageInterface mInterface;

    private ImageView mImageView;
    private View mProgressView;
    private boolean mDrawLoader = true;
    private Bitmap mSource;

    public custom_view_1_1_loader_imageview(Context context) {
        super(context);
        // The ImageView is created before init() in each constructor because init adds it as the
        // first child, beneath the spinner.
        mImageView = new ImageView(getContext());
        init();
    }

    public custom_view_1_1_loader_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(getContext());
        init();
    }

    public custom_view_1_1_loader_imageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImageView = new ImageView(getContext());
        init();
    }

    @Override
    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public void clearImage() {
        // In the layout editor init returns before mProgressView is inflated, so it is null there
        // and this try keeps clearImage from throwing.
        try {
            mProgressView.setVisibility(VISIBLE);
        } catch (Exception e) {}
        mImageView.setImageBitmap(null);

        if (mSource != null) {
            mSource.isRecycled();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        // This call has no null guard, so it relies on init having run fully, which does not
        // happen in the layout editor.
        mProgressView.setVisibility(INVISIBLE);
        mImageView.setImageBitmap(bmp);
        if (mInterface != null) { mInterface.imageLoaded(); }
    }

    @Override
    public void setSource(Bitmap bmp) {
        mSource = bmp;
    }

    private void init() {
        // In the editor no children are added and the background is not set, so mProgressView
        // stays null.
        if(isInEditMode()) return;

        // Black at alpha 0x44 (about 27%), a dim backdrop visible until a bitmap covers the
        // square.
        setBackgroundColor(Color.parseColor("#44000000"));

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(layoutParams);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView);

        // Inflated without a parent, so its root layout params are not applied; the next lines
        // give it a 52 dp square and centre it.
        mProgressView = LayoutInflater.from(getContext()).inflate(R.layout.inflate_black_spinner, null);
        mProgressView.setLayoutParams(new LayoutParams(view_utils.dpToPx(getContext(), 52), view_utils.dpToPx(getContext(), 52)));
        ((RelativeLayout.LayoutParams) mProgressView.getLayoutParams()).addRule(CENTER_IN_PARENT, TRUE);
        // Added after the ImageView, so it draws on top of the image.
        addView(mProgressView);
        ProgressBar progressBar = mProgressView.findViewById(R.id.spinner);
        progressBar.animate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height copies the measured width, e.g. 400 px wide gives a 400 × 400 view; the height
        // spec is ignored.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public Point getSize() {
        // Returns the laid-out size, which is (0, 0) before the first layout pass.
        return new Point(getWidth(), getHeight());
    }
}
