/*
 * Shows a bitmap inside an ImageView and lets one-finger drags pan it, two-finger pinches zoom it,
 * and release gestures snap or resize it with animations. All drawing goes into an off-screen
 * bitmap `bmp` that is set on the view once, at construction, and then redrawn in place by
 * `update()`. The source image is stretched into the rectangle `mRect`, and hotspot markers are
 * drawn over it. Gesture callbacks and animator callbacks all change `mRect`, or the centre and
 * size fields it is rebuilt from, and then call `update()`, which signals `mItDone` after each
 * frame. A tap that does not become a pan is mapped back to image pixels and sent on to the
 * hotspot layer view.
 */
package com.norretix.colourdesign.package_gesture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;

public class bitmap_manipulation_handler implements manipulation_gestures, ValueAnimator.AnimatorUpdateListener {
	Activity mAct;
	private Bitmap image, bmp;
	public Bitmap mFull;
	public Bitmap mThumbNail;
	/**
	 * mRect is the current placement of the image inside bmp. mMaxRect is the view bounds in
	 * parent coordinates. mOrg is the first centred placement.
	 */
	private Rect mRect, mMaxRect, mOrg;
	/**
	 * Sized to 60% of the image's native size and centred on mMaxRect. dualRelease grows the image
	 * back to this size when a pinch leaves it smaller.
	 */
	public Rect mMinRect;
	private Rect mRectInit;
	/**
	 * Centre and size targets written by the animators' property setters. onAnimationUpdate
	 * rebuilds mRect from these four values.
	 */
	private int centerX, centerY, width, height;
	private boolean mResetting = false;
	private ImageView view;
	boolean singleFingerPress = false;
	int widthInit, heightInit, OrigW, OrigH;
	int midx, midy, moveX, moveY;
	float o1x, o1y, p1x, p1y, p2x, p2y;
	Point originalSize;
	ValueAnimator animateToMidX, animateToTopY;
	float resizeRatio;
	int resizeCenterX, resizeCenterY;
	/**
	 * Static, so one value is shared by every instance. It gates tap-to-hotspot handling in
	 * fingerRelease.
	 */
	static boolean canTouchPixel = true;
	boolean isPanning = false;
	int dimSwitch = 0;
	double distanceInit;
	int duration = 300;
	int dp16;
	/**
	 * Marker edge length: 40dp converted to pixels.
	 */
	public int getHotspotSize() {
		return view_utils.dpToPx(DataStore.get().mNavCenter,40);
	}
	/**
	 * Each entry pairs an area's parent id with its hotspot position in original image pixels.
	 */
	private ArrayList<dual_container<Integer, Point>> mHotspotPoints = new ArrayList<>();
	private ArrayList<Bitmap> mHotspotSlices = new ArrayList<>();
	/**
	 * Position in mHotspotPoints of the marker drawn with the white (active) icon; -1 matches
	 * none.
	 */
	public int mTouched = -1;
public boolean  updateHotspots = false,forcefetch = false;
	public boolean showWithoutHotspot = false;
	/**
	 * Invoked on every pan move and every pinch step.
	 */
	public it_done mPinched = null;
	it_done mItDone;
	public Bitmap getThumbnail() {
		return mThumbNail;
	}

	public Bitmap getFull() {
		return mFull;
	}

	/**
	 * Markers are decoded and scaled only once. Points are filled only while the list is empty, so
	 * a later call with different areas keeps the first set.
	 */
	public void genPoints(HS3Render.HS3 mHs3) {
		if (mWhiteSpot == null)
			mWhiteSpot = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mAct.getResources(), R.drawable.images_new_icon_active_hotspot), getHotspotSize(), getHotspotSize(), false);
		if (mBlackSpot == null)
			mBlackSpot = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mAct.getResources(), R.drawable.images_new_icon_hotspot_inactive), getHotspotSize(), getHotspotSize(), false);
		// A null HS3 leaves the list empty, so update() draws no markers.
		if (mHotspotPoints.isEmpty()&&mHs3!=null) {
			for (HS3Render.HS3.Area a : mHs3.areas) {
				Point p = new Point(a.hotx, a.hoty);
				mHotspotPoints.add(new dual_container<>(a.parent, p));
			}
		}
		Log.e("Bitmap Handler","Hospots Generated");
	}
public void setBitmap(Bitmap bmp){
	image =bmp;
	if(bmp!=null) {
		// Keeps a separate copy for getFull(), so the caller's bitmap is not the one handed out.
		mFull = Bitmap.createBitmap(bmp);
		int size = 256;
		// The long side becomes 256. For example, a 1000x500 image gives 256 / (1000/500) = 128,
		// so the thumbnail is 256x128.
		if (bmp.getWidth() > bmp.getHeight()) {
			//width fixed to size, height scaled
			mThumbNail = Bitmap.createScaledBitmap(bmp, size, (int) (size / ((double) bmp.getWidth() / (double) bmp.getHeight())), false);
		} else {
			//height fixed to size, width scaled
			mThumbNail = Bitmap.createScaledBitmap(bmp, (int) (size / ((double) bmp.getHeight() / (double) bmp.getWidth())), size, false);
		}
	}
	originalSize = new Point(bmp.getWidth(),bmp.getHeight());

	//center the image inside the view
	int left = (view.getWidth() >> 1) - (image.getWidth() >> 1);
	int top = (view.getHeight() >> 1) - (image.getHeight() >> 1);
	// Everything below needs the view to be laid out already, since zero view sizes would collapse
	// mMaxRect and the centring.
	mMaxRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	mMinRect = new Rect(left, top, image.getWidth() + left, image.getHeight() + top);
	mRect = new Rect(mMinRect);
	OrigW = mRect.width();
	OrigH = mRect.height();
	//minimum size is 60% of the original size
	int minW = Math.round(mRect.width() * 0.6f);
	int minH = Math.round(mRect.height() * 0.6f);
	int halfW = minW >> 1;
	int halfH = minH >> 1;
	mMinRect = new Rect(mMaxRect.centerX() - halfW, mMaxRect.centerY() - halfH, mMaxRect.centerX() + halfW,
			mMaxRect.centerY() + halfH);
	// Re-centres mRect at native size on the view centre. Halving with shifts drops one pixel from
	// odd widths or heights.
	mRect.set(mMaxRect.centerX() - (mRect.width() >> 1), mMaxRect.centerY() - (mRect.height() >> 1),
			mMaxRect.centerX() + (mRect.width() >> 1), mMaxRect.centerY() + (mRect.height() >> 1));
	centerX = mRect.centerX();
	centerY = mRect.centerY();
	mOrg = new Rect(mRect);
	this.width = mRect.width();
	this.height = mRect.height();
	//force get hotspots
	updateHotspots = true;
	forcefetch = true;
	update();
}
public void updateBitmap(Bitmap bmp){
// Swaps the image and thumbnails but keeps mRect, so the new picture is drawn at the current pan
// and zoom.
if(bmp!=null)image =bmp;
	if(bmp!=null) {
		mFull = Bitmap.createBitmap(bmp);
		int size = 256;
		if (bmp.getWidth() > bmp.getHeight()) {
			//width fixed to size, height scaled
			mThumbNail = Bitmap.createScaledBitmap(bmp, size, (int) (size / ((double) bmp.getWidth() / (double) bmp.getHeight())), false);
		} else {
			//height fixed to size, width scaled
			mThumbNail = Bitmap.createScaledBitmap(bmp, (int) (size / ((double) bmp.getHeight() / (double) bmp.getWidth())), size, false);
		}
	}
	// If no image has been set yet, image is null; the exception is swallowed and the old
	// originalSize stays.
	try {
		originalSize = new Point(image.getWidth(),image.getHeight());
	} catch (Exception e) {
	}

	//force get hotspots
updateHotspots = true;
	forcefetch = true;
	update();
}

	/**
	 * Crops one sub-bitmap per rectangle from the given bitmap, in argument order. Rectangles are
	 * in that bitmap's pixel coordinates and must lie inside it.
	 */
	public Bitmap[] generateAreaImages(Bitmap bmp, Rect... mHotspotRect) {
		Bitmap[] mHotspotImageBitmaps = new Bitmap[mHotspotRect.length];
		int count = 0;
		for (Rect rec : mHotspotRect) {
			mHotspotImageBitmaps[count] = Bitmap.createBitmap(bmp, rec.left, rec.top, rec.width(), rec.height());
			count++;
		}
		return mHotspotImageBitmaps;
	}
/**
 * Maps an original-image pixel to bmp coordinates using the horizontal zoom for both axes. With
 * mRect 500 wide at left 10, top 20 and an original width of 1000, the scale is 0.5, so (200,100)
 * becomes (110,70).
 */
public Point getHotspotPointOnScreen(Point p){
	Point screenPoint = new Point();
	//get scale
	float mScaleX = (float) ((double) mRect.width() / (double) (originalSize.x));
	screenPoint.x= Math.round(mRect.left+ (float)p.x*mScaleX);
	screenPoint.y= Math.round(mRect.top+ (float)p.y*mScaleX);
	return screenPoint;
}
private Bitmap mWhiteSpot;
private Bitmap mBlackSpot;
public void update() {
	if (showWithoutHotspot){
	 updateWithoutHotspots();
	 return;
	 }
	try {
		// Fills the backdrop grey each frame, so the areas outside mRect do not keep earlier
		// frames.
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.parseColor("#DDDDDD"));
		// The overlay is allocated on first use to match bmp, then cleared and reused on every
		// frame.
		if (hotspotImg ==null)hotspotImg  = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas hs = new Canvas(hotspotImg );
		hs.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int index = 0;
		// index counts every point, including skipped child points, so mTouched refers to a
		// position in mHotspotPoints.
		for (dual_container<Integer, Point> mHotspotPoint : mHotspotPoints) {
			//draw hotspot only if it has no parent (-1)
			if (mHotspotPoint.getObject1() == -1) {
				//offset by half the size to center the hotspot
				Bitmap source = index == mTouched ? mWhiteSpot : mBlackSpot;
				hs.drawBitmap(source, getHotspotOnScreen(mHotspotPoint.getObject2()).x -getHotspotSize()/2, getHotspotOnScreen(mHotspotPoint.getObject2()).y - getHotspotSize()/2, new Paint());
			}
			index++;
		}
		// The image is drawn first and the overlay last, so markers always sit above the picture.
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), mRect, new Paint());
		canvas.drawBitmap(hotspotImg , new Rect(0, 0, hotspotImg .getWidth(), hotspotImg .getHeight()), new Rect(0,0,bmp.getWidth(),bmp.getHeight()), new Paint());

		view.invalidate();
		mItDone.it_done();
	} catch (RuntimeException re) {
		re.printStackTrace();
	}

}
/**
 * Same mapping as getHotspotPointOnScreen, but it divides by the inverse scale and truncates
 * instead of rounding. With an original width of 1000 and mRect 500 wide, the factor is 2, so x =
 * 201 maps to mRect.left + 100.
 */
public Point getHotspotOnScreen(Point p) {
	Point screenPoint = new Point();
	float mScaleX = (float) originalSize.x / (float) mRect.width();
	float mScaleY = (float) originalSize.y / (float) mRect.height();
	screenPoint.x = mRect.left + (int)(p.x / mScaleX);
	screenPoint.y = mRect.top + (int)(p.y / mScaleX);
	return screenPoint;
}

public void updateWithoutHotspots(){
	Canvas canvas = new Canvas(bmp);
	// Clears to transparent rather than grey, and draws no marker overlay.
	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), mRect, new Paint());
	view.invalidate();
	mItDone.it_done();

}
private Bitmap hotspotImg;
	public bitmap_manipulation_handler(Activity c, ImageView v,Point p, it_done it) {
		mItDone = it;
		mAct = c;
		view = v;
		// bmp is sized from the given point and never resized, so mRect and the overlay use this
		// coordinate space.
		bmp = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
		dp16=view_utils.dpToPx(mAct,16);
		view.setImageBitmap(bmp);

	}


	public bitmap_manipulation_handler(Activity c, ImageView v, it_done it) {
		mItDone = it;
		mAct = c;
		view = v;
		// Falls back from the view's laid-out size to the display size, then to a 10x10 bitmap
		// when neither is available.
		if (v.getWidth() != 0 && v.getHeight() != 0)
			bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		else if (c != null) {
			Point p = new Point();
			c.getWindowManager().getDefaultDisplay().getSize(p);
			bmp = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
		} else {
			//No Suitable Size
			bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
		dp16=view_utils.dpToPx(mAct,16);
		view.setImageBitmap(bmp);
	}
@Override
public void singleFingerDown(float x, float y) {
	// Single-finger input is ignored while reset() is animating.
	if (!mResetting) {
		Log.e("Single Down", "x:" + x + " y:" + y);
		p1x = x;
		// o1 keeps the touch-down point so that singleMove can measure the total drag against the
		// 8dp pan threshold.
		o1x=x;
		p1y = y;
		o1y=y;
		// The offset from the finger to the image centre keeps the grabbed point under the finger
		// while dragging.
		moveX = mRect.centerX() - (int) p1x;
		moveY = mRect.centerY() - (int) p1y;
		singleFingerPress = true;
		isPanning=false;
	}
}

@Override
public void dualFingersDown(float x1, float y1, float x2, float y2) {
	singleFingerPress = false;
	p1x = x1;
	p2x = x2;
	p1y = y1;
	p2y = y2;
	// Midpoint from half the absolute difference; for x1 = 300 and x2 = 100 this gives 100 + 100 =
	// 200. When both coordinates are equal, neither branch runs and midx keeps its previous value.
	if (x1 > x2) {
		midx = (int) (((int) (x1 - x2) >> 1) + x2);
	}
	if (x2 > x1) {
		midx = (int) (((int) (x2 - x1) >> 1) + x1);
	}
	if (y1 > y2) {
		midy = (int) (((int) (y1 - y2) >> 1) + y2);
	}
	if (y2 > y1) {
		midy = (int) (((int) (y2 - y1) >> 1) + y1);
	}

	moveX = mRect.centerX() - midx;
	moveY = mRect.centerY() - midy;
	widthInit = mRect.width();
	heightInit = mRect.height();
	// Snapshot of the rectangle and finger spread; pinch scales from these, not from the previous
	// step.
	mRectInit = new Rect(mRect.left, mRect.top, mRect.right, mRect.bottom);
	distanceInit = getDist(x1, x2,y1,y2);
}

	@Override
public void singleMove(float x1, float y1) {
		if (singleFingerPress) {
			if (mPinched!=null)mPinched.it_done();
			//check view height and image height
			int panX=0,panY=0;
			// Panning is allowed only along an axis where the image is larger than the view; the
			// other axis stays put.
			if (mRect.height()>view.getHeight()){panY=1;}
			if (mRect.width()>view.getWidth()){panX=1;}
			if (panX != 0) {
				midx = (int) (x1);
			}
			if (panY != 0) {
				midy = (int) (y1);
			}
			int width= mRect.width(), height= mRect.height();
			if (panX != 0) mRect.left = midx + moveX -(width >>1);
			if (panY != 0) mRect.top = midy + moveY - (height >>1);
			if (panX != 0) centerX = (midx + moveX);
			if (panY != 0) centerY = (midy + moveY);
			if (panX != 0) mRect.right = mRect.left + width;
			if (panY != 0) mRect.bottom = mRect.top + height;
			if(!isPanning){
				// Once the finger has moved more than 8dp from where it went down, the gesture
				// counts as a pan, and fingerRelease will not treat it as a tap.
				if( view_utils.distance(new Point((int)o1x,(int)o1y),new Point((int)x1,(int)y1))>view_utils.dpToPx(mAct,8)){
					isPanning=true;
				}
			}
			p1x = x1;
			p1y = y1;
			update();

		}


}

	@Override
	public void dualMove(float x1, float y1, float x2, float y2) {
		double distance = getDist(x1, x2,y1,y2);
		// pinch resizes mRect first; the lines below then move the resized rect so its centre
		// follows the finger midpoint plus the offset taken at touch-down.
		pinch(distance);
		if (x1 > x2) {
			midx = (int) (((int) (x1 - x2) >> 1) + x2);
		}
		if (x2 > x1) {
			midx = (int) (((int) (x2 - x1) >> 1) + x1);
		}
		if (y1 > y2) {
			midy = (int) (((int) (y1 - y2) >> 1) + y2);
		}
		if (y2 > y1) {
			midy = (int) (((int) (y2 - y1) >> 1) + y1);
		}
		int i = mRect.width();
		int j = mRect.height();

		mRect.left = midx + moveX - (i >>1);
		mRect.top = midy + moveY - (j >> 1);
		centerX = (midx + moveX);
		centerY = (midy + moveY);
		mRect.right = mRect.left + i;
		mRect.bottom = mRect.top + j;
		p1x = x1;
		p1y = y1;
		// Keeps the animator size fields in step with the gesture, so a later animation starts
		// from the current size.
		width = i;
		height = j;
		update();
	}

	private boolean overlapCheck(Rect a, Rect b) {
		// Strict comparisons, so rectangles that only share an edge do not count as overlapping.
		return (a.left < b.right && b.left < a.right && a.bottom > b.top && b.bottom > a.top);
	}

	@Override
	public void fingerRelease(float x, float y) {
		if (singleFingerPress && !mResetting) {
			//recenter if the image is smaller than the view or has left the visible area
			boolean doneInCorner = false;
			// An image smaller than the view on both axes is always re-centred after a drag.
			if (mRect.width() < view.getWidth() && mRect.height() < view.getHeight()) doneInCorner = true;
			//proximity check
			if (!doneInCorner) {
				// Inset area of 32px on three sides and 128px at the bottom; an image dragged
				// fully outside it is pulled back.
				Rect s = new Rect(view.getLeft() + 32, view.getTop() + 32, view.getRight() - 32, view.getBottom() - 128);
				doneInCorner = !overlapCheck(mRect, s);
			}
			if (doneInCorner) {
				Point end = new Point();
				end.x = view.getWidth() >> 1;
				end.y = mRect.height() >> 1;
				// The target puts the centre in the middle horizontally and at half the rect
				// height, which places the top edge at 0. Only m1 has the update listener; the two
				// animators run together, so each m1 frame applies the latest values of both.
				ObjectAnimator m1 = ObjectAnimator.ofInt(this, "centreX",(mRect.left + mRect.right >> 1), end.x);
				ObjectAnimator m2 = ObjectAnimator.ofInt(this, "centreY", (mRect.top + mRect.bottom >> 1), end.y);

				m1.setInterpolator(new DecelerateInterpolator());
				m2.setInterpolator(new DecelerateInterpolator());
				m1.addUpdateListener(this);
				AnimatorSet aps = new AnimatorSet();
				aps.setDuration(duration);
				aps.play(m1).with(m2);
				aps.start();
			}
			//check pixel in image
			if (canTouchPixel) {
				if (!isPanning) {
					// A release without panning is a tap: it is converted to image pixels, and
					// when it lands on an area, a synthetic ACTION_UP is dispatched on the hotspot
					// layer at that area's hotspot.
					Point spp = viewPortToImagePixels(x, y);
					HS3Render.HS3.Area area = DataStore.get().mHs3.getAreaFromMaskPixel(spp.x, spp.y, true);
					if (area != null) {
						Point pv = getHotspotPointOnScreen(new Point(area.hotx, area.hoty));
						View touched = mAct.findViewById(R.id.hotspot_layer);
						view_utils.dispacthTouchEvent(touched, (int) pv.x, (int) pv.y, MotionEvent.ACTION_UP);
					}
				}
			}
		}
		// Reset on every release, including those ignored above.
		isPanning = false;
	}

	public Point viewPortToImagePixels(float x, float y) {
		//get point in imageview

		Point pn = new Point();
		//get pixel scale
		double pxScale =(double)mRect.width()/(double)originalSize.x;
		Log.e("pxScale",String.valueOf(pxScale));
		Log.e("x",String.valueOf(x));
		Log.e("mRect.left",String.valueOf(mRect.left));
Log.e("mRect.right",String.valueOf(mRect.right));
		// Inverse of the screen mapping, with the horizontal zoom used for both axes. With left
		// 10, width 500 and an original width of 1000, pxScale is 0.5, so x = 110 becomes pixel
		// 200.
		pn.x = Math.round((float)(x-mRect.left)/ (float) pxScale);
		pn.y = Math.round((float)(y-mRect.top)/ (float) pxScale);




		return pn;
	}
	public boolean viewPortPointInImage(float x,float y){
		double pxScale =(double)mRect.width()/(double)originalSize.x;
		// Only x is tested, against how far the rect centre sits right of the view centre.
		float overflow =  mRect.centerX()-(view.getWidth()>>1);
		if (overflow<=x) return true;
		return false;
	}
	@Override
public void dualRelease() {
		int w = mRect.width(), h = mRect.height();
		// Only the long side is compared with its minimum. A 400x200 rect with a minimum width of
		// 600 resizes, whatever its height.
		boolean wOL = w < mMinRect.width();
		boolean hOL = h < mMinRect.height();
		boolean doResize = false;
		if (w > h) {
			if (wOL) doResize=true;
		} else {
			if (hOL) doResize=true;
		}
	dimSwitch =2;
		if (doResize) {
			resizeCenterX = mRect.centerX();
			resizeCenterY = mRect.centerY();

			//work out resizeRatio
			if(w>h){
			//long side is width
				resizeRatio = (float)mRect.width()/(float)mRect.height();
			}
			else{
				//long side is height
				resizeRatio = (float)mRect.height()/(float)mRect.width();
			}
			ObjectAnimator in2;
			dimSwitch = 0;
			if (w > h) {
				in2 = ObjectAnimator.ofInt(this, "width", mRect.width(), mMinRect.width());
			} else {
				in2 = ObjectAnimator.ofInt(this, "height", mRect.height(), mMinRect.height());
			}
			boolean doneInCorner = false;
			// Tested with the pre-resize size, so the decision to re-centre does not account for
			// the growth.
			if (mRect.width() < view.getWidth() && mRect.height() < view.getHeight()) doneInCorner = true;
			in2.setInterpolator(new DecelerateInterpolator());
			if (doneInCorner) {
				Point end = new Point();
				end.x = view.getWidth() >> 1;
				// Uses the target height, so the top edge ends at 0 once the resize finishes.
				end.y = mMinRect.height() >> 1;
				ObjectAnimator m1 = ObjectAnimator.ofInt(this, "centreX", (mRect.left + mRect.right >> 1), end.x);
				ObjectAnimator m2 = ObjectAnimator.ofInt(this, "centreY", (mRect.top + mRect.bottom >> 1), end.y);

				m1.setInterpolator(new DecelerateInterpolator());
				m2.setInterpolator(new DecelerateInterpolator());
				// in2 has no listener in this branch. Its size changes are applied by m1's
				// updates, which run in the same set.
				m1.addUpdateListener(this);
				AnimatorSet aps = new AnimatorSet();
				aps.setDuration(duration);
				aps.play(m1).with(m2).with(in2);
				aps.start();
			} else {
				in2.addUpdateListener(this);
				AnimatorSet ovan = new AnimatorSet();
				ovan.setDuration(duration);
				ovan.play(in2);
				ovan.start();
			}
		} else {
			boolean doneInCorner = false;
			if (mRect.width() < view.getWidth() && mRect.height() < view.getHeight()) doneInCorner = true;
			if (doneInCorner) {
				Point end = new Point();
				end.x = view.getWidth() >> 1;
				end.y = mRect.height() >> 1;
				ObjectAnimator m1 = ObjectAnimator.ofInt(this, "centreX", (mRect.left + mRect.right >> 1), end.x);
				ObjectAnimator m2 = ObjectAnimator.ofInt(this, "centreY", (mRect.top + mRect.bottom >> 1), end.y);

				m1.setInterpolator(new DecelerateInterpolator());
				m2.setInterpolator(new DecelerateInterpolator());
				m1.addUpdateListener(this);
				AnimatorSet aps = new AnimatorSet();
				aps.setDuration(duration);
				aps.play(m1).with(m2);
				aps.start();

			}

		}

}

	@Override
	public void double_tap() {
		// A double tap runs the animated reset.
		reset();
	}

	@Override
	public void pinch(double distance) {
		if (mPinched!=null)mPinched.it_done();
		// Scale is relative to the spread at touch-down. Going from 200 to 300 gives 1.5, so a
		// 400-wide start becomes 600 with pl = 100 added on each side. The top stays fixed and the
		// bottom grows by the full dh; dualMove then re-centres.
		float scale = (float)distance /(float) distanceInit;
		int w = Math.round(widthInit * scale);
		int h = Math.round(heightInit * scale);
		int dw = w - widthInit;
		int dh = h - heightInit;
		int pl = dw / 2;
		int pt = dh / 2;
		mRect.set(mRectInit.left - pl, mRectInit.top, mRectInit.right + pl, mRectInit.bottom + dh);

	}

public void animateToTop(){
	Point end = new Point();
	end.x = view.getWidth()/2;
	// Targets a top edge 16dp below the view top, with the image centred horizontally.
	end.y = (mRect.height() /2)+dp16;
	animateToTopY = ValueAnimator.ofInt((int)mRect.exactCenterY(),end.y);
	animateToMidX = ValueAnimator.ofInt((int)mRect.exactCenterX(),end.x);
	// Each animator moves only its own axis and keeps the current size, so the two can run
	// independently.
	animateToTopY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			int h = mRect.height();
			int cy = (int) animator.getAnimatedValue();
			int ch = (h /2);
			mRect.top = (cy - ch);
			mRect.bottom = (cy + ch);
			update();
		}
	});
	animateToMidX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			int w = mRect.width();
			int cx = (int) animator.getAnimatedValue();
			int cw = (w /2);
			mRect.left = (cx - cw);
			mRect.right = (cx + cw);
			update();
		}
	});
	animateToMidX.setDuration(300L);
	animateToTopY.setDuration(300L);
	// Each axis animates only when the image is smaller than the view on that axis.
	if(this.mRect.width()<view.getWidth()) {
		animateToMidX.start();
	}
	if(this.mRect.height()<view.getHeight()) {
		animateToTopY.start();
	}
}
	public void sizeToScreen() {
		resizeCenterX = mRect.centerX();
		resizeCenterY = mRect.centerY();
		// Height over width, so setHeight keeps the aspect: 400x200 gives 0.5, and a height of 800
		// gives a width of 1600. The centre stays at centerX and centerY.
		resizeRatio = mRect.height() / (float) mRect.width();
		ObjectAnimator in2 = ObjectAnimator.ofInt(this, "height", mRect.height(), view.getHeight());
		in2.setInterpolator(new DecelerateInterpolator());
		in2.addUpdateListener(this);
			AnimatorSet ovan = new AnimatorSet();
			ovan.setDuration(duration);
			ovan.play(in2);
			ovan.start();
	}
	public void sizeToScreenOld() {
		resizeCenterX = mRect.centerX();
		resizeCenterY = mRect.centerY();
		boolean fitHeight=false;
		float rWidth = (float)mRect.width();
		float rHeight = (float)mRect.height();
		//which one is more?
		if(rWidth>rHeight){
			//width is more so ratio is width / height
			//long side is width,short side is height
			resizeRatio = rWidth/rHeight;
		}
else{
			//height is more so ratio is height/width
			//long side is height,short side is width
			resizeRatio = rHeight/rWidth;
		}
		//try to fit with width first
		if (mRect.width()>mRect.height()){
			//original image is landscape
			//will match width first,find out if this overflows height
			if (((double)view.getWidth()/(double)resizeRatio>view.getHeight())){
				//overflows on height, so fit height instead
				fitHeight=true;
				resizeRatio = mRect.height() / (float) mRect.width();
			}
		}
		else{
			//original image is portrait
			if(!((double)view.getHeight()/(double)resizeRatio>view.getWidth())){
				//will fill height and overflow width
				fitHeight =true;
			}
			else{
				resizeRatio = mRect.width() / (float) mRect.height();
			}
		}



		ObjectAnimator in2;
		if (!fitHeight) {
			in2 = ObjectAnimator.ofInt(this, "width", mRect.width(), view.getWidth());
		} else {
			in2 = ObjectAnimator.ofInt(this, "height", mRect.height(), view.getHeight());
		}
			in2.setInterpolator(new DecelerateInterpolator());
			in2.addUpdateListener(this);
			AnimatorSet ovan = new AnimatorSet();
			ovan.setDuration(duration);
			ovan.play(in2);
			ovan.start();

	}

	public void reset() {
		// The flag blocks singleFingerDown and fingerRelease until the height animation ends. Only
		// onAnimationEnd clears it.
		mResetting=true;
		resizeCenterX = mMaxRect.centerX();
		resizeCenterY = mMaxRect.centerY();
		// Height over width, so setHeight keeps the aspect while the height animates to the view
		// height.
		resizeRatio = mRect.height() / (float) mRect.width();
		ObjectAnimator dw = ObjectAnimator.ofInt(this, "centreX", mRect.centerX(),resizeCenterX);
		ObjectAnimator dh = ObjectAnimator.ofInt(this, "centreY", mRect.centerY(), resizeCenterY);
		dw.setInterpolator(new DecelerateInterpolator());
		dh.setInterpolator(new DecelerateInterpolator());
		ObjectAnimator in2 = ObjectAnimator.ofInt(this, "height", mRect.height(), view.getHeight());
		in2.setInterpolator(new DecelerateInterpolator());
		// Only in2 is listened to; its frames also apply dw and dh, because all three run in one
		// set.
		in2.addUpdateListener(this);
		in2.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mResetting=false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
			AnimatorSet ovan = new AnimatorSet();
			ovan.setDuration(duration);
		ovan.play(in2).with(dw).with(dh);
		ovan.start();

	}

/**
 * Plain Euclidean distance. The parameter order is x1, x2, y1, y2, not the points' order.
 */
private double getDist(float x1,float x2,float y1,float y2){
	float xin = x1 -x2;
	float yin = y1 -y2;
return Math.sqrt(xin*xin+yin*yin);
}



/**
 * Setter for the "width" property animated by ObjectAnimator. The height follows from resizeRatio,
 * and the cast truncates, so 300.9 becomes 300.
 */
private void setWidth(int w) {
	width =w;
	double left =(double)w;
	double right =(double)resizeRatio;
	double dd =left/right;
	height = Math.round((int)dd);
}

/**
 * Setter for the "height" property; the width is derived from resizeRatio with truncation.
 */
private void setHeight(int h) {

	height=h;
	//get length from height
	double left =(double)h;
	double right =(double)resizeRatio;
	double dd =left/right;
	width = Math.round((int)dd);
}

/**
 * Setter for the animated "centreX" property; it only stores the value until onAnimationUpdate.
 */
private void setCentreX(int cx) {
	centerX=cx;
}

private void setCentreY(int cy) {
	centerY=cy;
}


@Override
public void onAnimationUpdate(ValueAnimator valueAnimator) {
	// Rebuilds the rect around the animated centre. Halving by shift drops a pixel from odd sizes,
	// so a width of 301 becomes 300.
	mRect.top = (centerY - (height >>1));
	mRect.bottom = (centerY + (height >>1));
	mRect.left = ((centerX - (width >>1)));
	mRect.right = (centerX + (width >> 1));

	update();
}
public void recycle(){

}

}
