/*
 * Wraps a ListView in a RelativeLayout and pins a title strip and an image button over the list's
 * top edge, giving sticky section headers. Callers register each section's title and position
 * range with addHeader. On every scroll the listener finds the section containing the first
 * visible row and shows its title. When the first visible row sits just past a section's range,
 * the strip is instead slid up with that row's bottom edge. The listener reads the header list and
 * headerHeight and writes currentHeader, so those values must be set before scrolling to take
 * effect.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;

public class custom_view_extended_listview extends RelativeLayout {
	private ListView mListView;
	public TextView mHeaderView;

	public ImageView varAdditionalButton;

	/**
	 * Each entry pairs a title with a half-open position range, start inclusive and end exclusive;
	 * filled by addHeader and emptied by clearHeaders.
	 */
	private ArrayList<dual_container<String, dual_container<Integer, Integer>>> mHeaderObjects = new ArrayList<>();

	/**
	 * -1 means unset. Field initializers run before the constructor body, so init always sees -1
	 * and replaces it with 50dp.
	 */
	public int headerHeight = -1;

	/**
	 * Index into mHeaderObjects of the last matched entry; it keeps its old value while no entry
	 * matches.
	 */
	private int currentHeader = 0;

	private void init() {

		if (headerHeight == -1) {
			headerHeight = view_utils.dpToPx(getContext(), 50);
		}

		mListView = new ListView(getContext());
		mListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mListView.setDivider(new ColorDrawable(Color.parseColor("#00000000")));
		mListView.setDividerHeight(view_utils.dpToPx(getContext(), 16));
		addView(mListView);

		mListView.setOnScrollListener(mOnScroll);

		mHeaderView = new TextView(getContext());
		mHeaderView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
		// The strip starts 50dp tall regardless of headerHeight; setHeaderHeight swaps in params
		// with the new height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getContext(), 50));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mHeaderView.setLayoutParams(params);
		mHeaderView.setBackgroundColor(Color.parseColor("#DDDDDD"));
		mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mHeaderView.setMaxLines(1);
		mHeaderView.setEllipsize(TextUtils.TruncateAt.END);
		mHeaderView.setGravity(Gravity.CENTER_VERTICAL);
		mHeaderView.setTop(0);

		varAdditionalButton = new ImageView(getContext());
		params = new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 50), view_utils.dpToPx(getContext(), 50));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		varAdditionalButton.setLayoutParams(params);
		varAdditionalButton.setClickable(true);
		varAdditionalButton.setPadding(view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4), view_utils.dpToPx(getContext(), 4));

		addView(mHeaderView);
		addView(varAdditionalButton);

		// Both overlay views stay hidden until onScroll matches a section.
		mHeaderView.setVisibility(View.INVISIBLE);
		varAdditionalButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * While detached, the overlay freezes in its current position and text until reApplyListener
	 * attaches the listener again.
	 */
	public void disableListener() {
		mListView.setOnScrollListener(null);
	}

	public void reApplyListener() {
		mListView.setOnScrollListener(mOnScroll);
	}

	public void setAdditionalResource(int drawerId) {
		varAdditionalButton.setImageResource(drawerId);
	}

	public void setOnAdditionalClick(OnClickListener listener) {
		varAdditionalButton.setOnClickListener(listener);
	}

	public int getCurrentHeader() {
		return currentHeader;
	}

	/**
	 * Besides resizing the strip, the new value is the clamp used by the sliding logic in
	 * onScroll.
	 */
	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mHeaderView.setLayoutParams(params);
	}

	public ListView getListView() {
		return mListView;
	}

	private AbsListView.OnScrollListener mOnScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With no sections registered, the overlay is left exactly as it was.
			if (!mHeaderObjects.isEmpty()) {
				String mCurrentHeader = "";
				int index = 0;
				// First pass tests start <= first visible position < end; if ranges overlap, the
				// later entry wins because it overwrites the title and index.
				for (dual_container<String, dual_container<Integer, Integer>> con : mHeaderObjects) {
					if (view.getFirstVisiblePosition() >= con.getObject2().getObject1() && view.getFirstVisiblePosition() < con.getObject2().getObject2()) {
						mCurrentHeader = con.getObject1();
						currentHeader = index;
					}
					index++;
				}
				boolean isFINAL = false;
				// An empty title doubles as the no-match marker, so an entry titled "" also counts
				// as no match. The second pass looks for a section whose end equals the first
				// visible position, the row just after that section.
				if (mCurrentHeader.equals("")) {
					index = 0;
					for (dual_container<String, dual_container<Integer, Integer>> con : mHeaderObjects) {
						if (view.getFirstVisiblePosition() == con.getObject2().getObject2()) {
							mCurrentHeader = con.getObject1();
							currentHeader = index;
							isFINAL = true;
						}
						index++;
					}
				}

				if (isFINAL) {
					mHeaderView.setVisibility(View.VISIBLE);
					mHeaderView.setText(mCurrentHeader);
					int height = view.getChildAt(0).getHeight();
					int top = view.getChildAt(0).getTop();
					// The row's bottom plus an 8dp gap is where the strip's bottom edge should sit
					// while that row pushes it.
					double offset = view.getChildAt(0).getBottom() + view_utils.dpToPx(getContext(), 8);
					// Example with headerHeight 150px and 8dp = 24px: child bottom 100 gives
					// offset 124, so top = 124 - 150 = -26 (kept, as it is not above 0) and bottom
					// = 124, leaving 124px of strip showing. The button is moved in step with the
					// strip.
					if (offset <= mHeaderView.getBottom()) {
						mHeaderView.setTop(((int) offset - headerHeight));
						varAdditionalButton.setTop(((int) offset - headerHeight));
						if (mHeaderView.getTop() > 0) {
							mHeaderView.setTop(0);
							varAdditionalButton.setTop(0);
						}
						mHeaderView.setBottom(((int) offset));
						varAdditionalButton.setBottom(((int) offset));
						if (mHeaderView.getBottom() > headerHeight) {
							mHeaderView.setBottom(headerHeight);
							varAdditionalButton.setBottom(headerHeight);
						}
					} else if (offset >= mHeaderView.getBottom()) {
						if (mHeaderView.getBottom() < headerHeight) {
							mHeaderView.setTop(((int) offset - headerHeight));
							varAdditionalButton.setTop(((int) offset - headerHeight));
							if (mHeaderView.getTop() > 0) {
								mHeaderView.setTop(0);
								varAdditionalButton.setTop(0);
							}
							mHeaderView.setBottom(((int) offset));
							varAdditionalButton.setBottom(((int) offset));
							if (mHeaderView.getBottom() > headerHeight) {
								mHeaderView.setBottom(headerHeight);
								varAdditionalButton.setBottom(headerHeight);
							}
						}
					}
				} else {
					// Inside a section the strip snaps to its full 0..headerHeight bounds and both
					// views become visible.
					if (!mCurrentHeader.equals("")) {
						mHeaderView.setTop(0);
						varAdditionalButton.setTop(0);
						mHeaderView.setBottom(headerHeight);
						varAdditionalButton.setBottom(headerHeight);

						mHeaderView.setText(mCurrentHeader);
						mHeaderView.setVisibility(View.VISIBLE);
						varAdditionalButton.setVisibility(View.VISIBLE);
					} else {
						mHeaderView.setVisibility(View.INVISIBLE);
						varAdditionalButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	};

	public void clearHeaders() {
		mHeaderObjects.clear();
		mHeaderView.setText("");
	}

	/**
	 * Ranges are stored as given, with no ordering or overlap checks; onScroll re-reads the list
	 * on every scroll event.
	 */
	public void addHeader(String title, int startAt, int endAt) {
		mHeaderObjects.add(new dual_container<String, dual_container<Integer, Integer>>(title, new dual_container<Integer, Integer>(startAt, endAt)));
	}

	public custom_view_extended_listview(Context context) {
		super(context);
		init();
	}

	public custom_view_extended_listview(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}
}
