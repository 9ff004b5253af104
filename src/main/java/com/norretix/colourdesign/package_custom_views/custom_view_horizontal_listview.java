/*
 * Provides a horizontally scrolling RecyclerView plus a simplified adapter base class. Its own
 * position-with-offset scroll animates the offset over time instead of jumping.
 */
package com.norretix.colourdesign.package_custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class custom_view_horizontal_listview extends RecyclerView {

	public static class horizontal_listview_holder extends RecyclerView.ViewHolder {
		public View mView;

		public horizontal_listview_holder(View itemView) {
			super(itemView);
			mView = itemView;
		}
	}

	/**
	 * Seals the RecyclerView adapter methods and routes them to getView for creation,
	 * onViewCreated for binding and getCount for size; view type is ignored.
	 */
	public static abstract class horizontal_listview_adapter extends RecyclerView.Adapter<horizontal_listview_holder> {

		@NonNull
		@Override
		public final horizontal_listview_holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return getView();
		}

		@Override
		public final void onBindViewHolder(@NonNull horizontal_listview_holder holder, int position) {
			onViewCreated(holder.mView, position);
		}

		@Override
		public final int getItemCount() {
			return getCount();
		}

		/**
		 * Returns 0 unless overridden, so a subclass that does not override it shows no items.
		 */
		public int getCount(){
			return 0;
		}

		public abstract horizontal_listview_holder getView();

		public abstract void onViewCreated(View view, int position);

	}

	public custom_view_horizontal_listview(Context context) {
		super(context);
		init();
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}

	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Returns the LinearLayoutManager stored by init, which is what lets smoothScrollToPosition
	 * cast it.
	 */
	@Override
	public RecyclerView.LayoutManager getLayoutManager() {
		return mLayoutManager;
	}

	private void init() {
		mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		this.setLayoutManager(mLayoutManager);
		this.setItemAnimator(new DefaultItemAnimator());

		if(isInEditMode()){
			setBackgroundColor(Color.parseColor("#99555555"));
		}
	}

	private int sc_offset;
	private int sc_pos;
	private int sc_start;
	private ValueAnimator smoothScrollAnimator;

	public custom_view_horizontal_listview(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Animates the offset passed to scrollToPositionWithOffset from start to offset over 300 ms.
	 * Example: start 400, offset 0 slides the item at position from 400px to 0px from the leading
	 * edge.
	 */
	public void smoothScrollToPosition(int position, int offset, int start) {
		sc_pos = position;
		sc_offset = offset;
		sc_start = start;

		smoothScrollAnimator = ValueAnimator.ofInt(start, offset);

		smoothScrollAnimator.setDuration(300);

		// Each animation frame re-anchors the same position at the current animated offset.
		smoothScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(sc_pos, (int) valueAnimator.getAnimatedValue());
			}
		});

		smoothScrollAnimator.start();

	}
}
