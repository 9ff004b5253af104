/*
 * Registers itself as its own scroll listener, whose two callbacks are empty, and logs the
 * vertical offset at error level on every over-scroll.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

public class RBListView extends ListView implements AbsListView.OnScrollListener {
    public RBListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }
    public RBListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        Log.e("OVERSCROLLING", "y: " + scrollY);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
}
