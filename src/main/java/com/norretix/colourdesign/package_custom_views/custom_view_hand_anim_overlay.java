/*
 * Plays a scripted hand gesture over other content, one step per frame: onDraw draws the current
 * frame and calls invalidate to request the next. initAnim starts it. The hand fades in at a start
 * point, hovers, taps, hovers again, then glides in a straight line to an end point. There it
 * taps, holds while the circle callback fires each frame, then fades the whole view out. Progress
 * lives in per-phase counters that are never reset, and the callback is told about each tap, each
 * circle step and each fade step.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;

public class custom_view_hand_anim_overlay extends ImageView {

	public interface hand_anim_interface {
		void tapOccurred(int count);

		void increaseCircle();

		void alphaOut();
	}

	private hand_anim_interface mCallback;

	BitmapFactory.Options mOptions;

	Bitmap mHandFloat;
	Bitmap mHandTap;

	/**
	 * Fingertip position as fractions of the hand image's width and height.
	 */
	Float mFIngerOffsetX = 0.3f;
	Float mFingerOffsetY = 0.2f;
	Point mHandSize;

	Point mFingerPoint;

	int fadeCount = 0;
	int fadeMax = 100;

	int fadeCount2 = 0;
	int fadeMax2 = 100;

	Point mMidPoint;
	Point mEndPoint;

	Point mCurrentPoint;

	int mMidx;
	int mMidy;

	/**
	 * handTime is zeroed when the tap phase ends, so the hover phase plays a second time before
	 * the glide begins.
	 */
	int handTime = 0;
	int handMax = 30;

	int tapTime = 0;
	int tapMax = 20;

	int tap2Time = 0;
	int tap2Max = 1;

	int expandCircle = 0;
	int expandMax = 50;

	boolean path = false;
	boolean tap = false;

	public custom_view_hand_anim_overlay(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			mOptions = new BitmapFactory.Options();
			// The decode sample size comes from the stored memory setting, and each image is then
			// halved again.
			mOptions.inSampleSize = DataStore.get().getMemoryType().getSampleSize();
			mHandFloat = BitmapFactory.decodeResource(getResources(), R.drawable.images_hand_float, mOptions);
			mHandFloat = Bitmap.createScaledBitmap(mHandFloat, mHandFloat.getWidth() / 2, mHandFloat.getHeight() / 2, false);
			mHandTap = BitmapFactory.decodeResource(getResources(), R.drawable.images_hand_tap, mOptions);
			mHandTap = Bitmap.createScaledBitmap(mHandTap, mHandTap.getWidth() / 2, mHandTap.getHeight() / 2, false);
			mHandSize = new Point(mHandFloat.getWidth(), mHandFloat.getHeight());
			// Example: a 200x300 hand gives a fingertip at (60, 60). Every image is drawn at a
			// target minus this point, so the fingertip lands on the target.
			mFingerPoint = new Point(Math.round(mHandSize.x * mFIngerOffsetX), Math.round(mHandSize.y * mFingerOffsetY));
		}
	}

	public void initAnim(int midx, int midy, int posx, int posy, hand_anim_interface callback) {
		mCallback = callback;
		mEndPoint = new Point(posx, posy);
		// The start point is half of the values passed; initAnim(1080, 1920, ...) starts the hand
		// at (540, 960).
		mMidPoint = new Point(midx / 2, midy / 2);
		mCurrentPoint = new Point(mMidPoint.x, mMidPoint.y);
		mMidx = midx;
		mMidy = midy;
		// Setting mCurrentPoint and tap lets onDraw draw the first frame; until then onDraw only
		// draws the base image.
		tap = true;
		invalidate();
	}

	Path mAnimPath;
	PathMeasure pathMeasure;
	float pathLength;
	float step;
	float distance;
	float[] pos;
	float[] tan;

	private void constructPath(int midx, int midy) {
		mAnimPath = new Path();
		mAnimPath.moveTo(mMidPoint.x, mMidPoint.y);
		mAnimPath.lineTo(mEndPoint.x, mEndPoint.y);

		pathMeasure = new PathMeasure(mAnimPath, false);
		pathLength = pathMeasure.getLength();
		// The glide advances 12px per frame; a 300px path draws at 0, 12, ..., 300 (26 frames)
		// before distance passes the length.
		step = 12f;
		distance = 0;
		pos = new float[2];
		tan = new float[2];
		path = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCurrentPoint != null) {
			if(tap){
				// Fade-in: paint alpha rises from 0 toward 255 over 100 frames, e.g. frame 50
				// gives round(0.5 * 255) = 128. The white SRC_ATOP filter tints the hand's opaque
				// pixels white.
				if (fadeCount < fadeMax) {
					Paint mPaint = new Paint();
					mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
					mPaint.setAlpha(Math.round(((float)fadeCount / fadeMax) * 255f));
					canvas.drawBitmap(mHandFloat, mMidPoint.x - mFingerPoint.x, mMidPoint.y - mFingerPoint.y, mPaint);
					fadeCount++;
					invalidate();
				} else if (handTime < handMax) {
					Paint mPaint = new Paint();
					mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
					canvas.drawBitmap(mHandFloat, mMidPoint.x - mFingerPoint.x, mMidPoint.y - mFingerPoint.y, mPaint);
					handTime++;
					invalidate();
				} else if (tapTime < tapMax) {
					Paint mPaint = new Paint();
					mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
					canvas.drawBitmap(mHandTap, mMidPoint.x - mFingerPoint.x, mMidPoint.y - mFingerPoint.y, mPaint);
					// The callback fires once, on the first tap frame, not on every frame of the
					// tap.
					if (tapTime == 0) {
						mCallback.tapOccurred(1);
					}
					tapTime++;
					if (tapTime == tapMax) {
						handTime = 0;
					}
					invalidate();
				}else{
					tap = false;
					Paint mPaint = new Paint();
					mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
					canvas.drawBitmap(mHandFloat, mMidPoint.x - mFingerPoint.x, mMidPoint.y - mFingerPoint.y, mPaint);
					constructPath(mMidx, mMidy);
				}
			}else if(path){
				pathMeasure.getPosTan(distance, pos, tan);
				Paint mPaint = new Paint();
				mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(mHandFloat, pos[0] - mFingerPoint.x, pos[1] - mFingerPoint.y, mPaint);

				distance += step;
				if(distance > pathLength){
					path = false;
				}
				invalidate();
			}else if(tap2Time < tap2Max){
				Paint mPaint = new Paint();
				mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(mHandTap, mEndPoint.x - mFingerPoint.x, mEndPoint.y - mFingerPoint.y, mPaint);
				if (tap2Time == 0) {
					mCallback.tapOccurred(2);
				}
				tap2Time++;
				invalidate();
			}else if(expandCircle < expandMax){
				Paint mPaint = new Paint();
				mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
				// For 50 frames increaseCircle is called each frame; the tap image shows for the
				// first 20 and the float image for the rest.
				canvas.drawBitmap(expandCircle < 20 ? mHandTap : mHandFloat, mEndPoint.x - mFingerPoint.x, mEndPoint.y - mFingerPoint.y, mPaint);
				mCallback.increaseCircle();
				expandCircle++;
				invalidate();
			}else{
				Paint mPaint = new Paint();
				mPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(mHandFloat, mEndPoint.x - mFingerPoint.x, mEndPoint.y - mFingerPoint.y, mPaint);
				if(fadeCount2 < fadeMax2){
					// The view's own alpha drops by 1/100 per frame, reaching 0.01 on the last
					// step; no further invalidate follows, so drawing stops there.
					setAlpha(1f - (float) ((double)fadeCount2 / fadeMax2));
					fadeCount2++;
					mCallback.alphaOut();
					invalidate();
				}
			}
		}
	}
}
