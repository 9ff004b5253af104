/*
 * Builds a vertical column of toolbox buttons, with optional grey separator bars, inside a
 * ConstraintLayout. Callers register the buttons and bars first, then add the views to a ViewGroup
 * with addToView, and finally pin them in place with applyConstraints. Each button, its generated
 * view id and its top margin sit in three parallel lists indexed by insertion order. Each bar is
 * keyed by the index of the button it follows. Afterwards, buttons can be looked up or switched
 * off by the ID passed when they were created.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button_code;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ToolboxButtonHandler {

    /**
     * These three lists grow together in addButton, so index i in each refers to the same button,
     * and applyConstraints relies on that.
     */
    private ArrayList<custom_view_toolbox_button_code> constraintViews;
    private ArrayList<Integer> viewIds;
    private ArrayList<Integer> viewConstraintLengths;
    /**
     * Set once to 8dp from the first context used, and shared as the start margin of every button
     * and bar.
     */
    private Integer leftMargin;

    // Grey separator lines, keyed by the index of the button they follow
    private SparseArray<Pair<Integer, View>> greyBarViews;
    /**
     * Top margin in pixels for the bar after each button index; applyConstraints checks this map
     * to decide whether a bar exists at an index.
     */
    private SparseIntArray greyBars;
    /**
     * Set to 4dp by the first addGreyLine call and used as the height of every bar.
     */
    private Integer barHeight;

    public ToolboxButtonHandler() {
        constraintViews = new ArrayList<>();
        viewIds = new ArrayList<>();
        viewConstraintLengths = new ArrayList<>();
        greyBarViews = new SparseArray<>();
        greyBars = new SparseIntArray();
        leftMargin = null;
        barHeight = null;
    }

    /**
     * Uses black text; otherwise it is identical to the overload that takes a text colour.
     */
    public void addButton(int ID, Context context, int dp_top_margin, int imageResId, String title, Integer titlePadding) {
        custom_view_toolbox_button_code toolboxButton = new custom_view_toolbox_button_code(context);
        toolboxButton.init(ID, title, imageResId, Color.BLACK, titlePadding);
        if (leftMargin == null) leftMargin = view_utils.DP(context, 8);
        // A fresh id is needed because ConstraintSet refers to views only by id.
        int genKey = View.generateViewId();
        viewIds.add(genKey);
        toolboxButton.setId(genKey);
        constraintViews.add(toolboxButton);
        viewConstraintLengths.add(view_utils.DP(context, dp_top_margin));
    }

    public void addGreyLine(Context context, int afterEntry, int barTopMargin) {
        if (barHeight == null) barHeight = view_utils.DP(context, 4);
        View greyLine = new ImageView(context);
        // A width of 0 lets the constraints decide the width, so the bar stretches between its
        // start and end anchors.
        greyLine.setLayoutParams(new ConstraintLayout.LayoutParams(0, view_utils.DP(context, 8)));
        ((ImageView) greyLine).setImageDrawable(new ColorDrawable(Color.parseColor("#DDDDDD")));
        int genKey = View.generateViewId();
        greyLine.setId(genKey);
        // afterEntry is a zero-based button index; a bar whose index has no button is never added
        // to the layout or constrained.
        greyBarViews.append(afterEntry, new Pair<>(genKey, greyLine));
        greyBars.append(afterEntry, view_utils.DP(context, barTopMargin));
    }

    public void addButton(int ID, Context context, int dp_top_margin, int imageResId, String title, Integer titlePadding, Integer textColor) {
        custom_view_toolbox_button_code toolboxButton = new custom_view_toolbox_button_code(context);
        toolboxButton.init(ID, title, imageResId, textColor, titlePadding);
        if (leftMargin == null) leftMargin = view_utils.DP(context, 8);
        int genKey = View.generateViewId();
        viewIds.add(genKey);
        toolboxButton.setId(genKey);
        constraintViews.add(toolboxButton);
        viewConstraintLengths.add(view_utils.DP(context, dp_top_margin));
    }

    public void applyConstraints(ConstraintLayout constraintLayout, int containerViewId) {
        ConstraintSet set = new ConstraintSet();
        // Cloning keeps the layout's existing constraints, and applyTo only affects views that are
        // already children, so addToView should run first.
        set.clone(constraintLayout);
        for (int i = 0; i < constraintViews.size(); i++) {
            int marginDistance = viewConstraintLengths.get(i);
            int currentViewId = viewIds.get(i);
            int previousViewId = i != 0 ? viewIds.get(i - 1) : -1;
            // Example with three buttons: button 0 hangs from the container top, button 1 from the
            // bottom of button 0, and button 2, being last, is pinned to the container bottom by
            // its own margin rather than to button 1. With a single button the first branch wins,
            // so it gets only a top anchor.
            if (i == 0) {
                set.connect(currentViewId, ConstraintSet.TOP, containerViewId, ConstraintSet.TOP, marginDistance);
                set.connect(currentViewId, ConstraintSet.START, containerViewId, ConstraintSet.START, leftMargin);
            } else if (i == viewConstraintLengths.size() - 1) {
                set.connect(currentViewId, ConstraintSet.BOTTOM, containerViewId, ConstraintSet.BOTTOM, marginDistance);
                set.connect(currentViewId, ConstraintSet.START, containerViewId, ConstraintSet.START, leftMargin);
            } else {
                set.connect(currentViewId, ConstraintSet.TOP, previousViewId, ConstraintSet.BOTTOM, marginDistance);
                set.connect(currentViewId, ConstraintSet.START, containerViewId, ConstraintSet.START, leftMargin);
            }
            if (greyBars.get(i, -1) != -1) {
                Pair<Integer, View> greyLinePair = greyBarViews.get(i);
                greyLinePair.getSecond().setId(greyLinePair.getFirst());
                set.connect(greyLinePair.getFirst(), ConstraintSet.TOP, currentViewId, ConstraintSet.BOTTOM, greyBars.get(i));
                set.connect(greyLinePair.getFirst(), ConstraintSet.START, containerViewId, ConstraintSet.START, leftMargin);
                // The end margin is six times the start margin, for example 8dp at the start and
                // 48dp at the end, so the bar stops short of the container's end.
                set.connect(greyLinePair.getFirst(), ConstraintSet.END, containerViewId, ConstraintSet.END, leftMargin * 6);
                set.constrainHeight(greyLinePair.getFirst(), barHeight);
            }
        }
        set.applyTo(constraintLayout);
    }

    public void addToView(ViewGroup viewGroup) {
        int position = 0;
        for (View view : constraintViews) {
            viewGroup.addView(view);
            // Each bar is inserted directly after the button at the same index.
            if (greyBarViews.get(position, null) != null) {
                Log.e("ADDING BAR", "ID: " + position);
                viewGroup.addView(greyBarViews.get(position).getSecond());
            }
            position++;
        }
    }

    /**
     * Returns the first button whose varId equals ID, or null when none matches.
     */
    public custom_view_toolbox_button_code getButtonById(int ID) {
        for (custom_view_toolbox_button_code toolboxCodeView : constraintViews) {
            if (toolboxCodeView.varId == ID) {
                return toolboxCodeView;
            }
        }
        return null;
    }

    public ArrayList<custom_view_toolbox_button_code> getAllViews() {
        // The live list is returned, so changes made by the caller alter what this handler lays
        // out and searches.
        return constraintViews;
    }

    /**
     * Calls toggle(false) on each button whose varId is not among IDs; when no IDs are given,
     * every button is switched off.
     */
    public void toggleOffExcluding(Integer... IDs) {
        for (custom_view_toolbox_button_code toolboxCodeView : constraintViews) {
            if (!Arrays.asList(IDs).contains(toolboxCodeView.varId)) {
                toolboxCodeView.toggle(false);
            }
        }
    }

}
