package com.norretix.colourdesign.package_activities;

import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

/**
 * Options that an activity hosting a fragment stack applies for the fragment it displays
 */

public interface activity_fragment_options
{
    /**
     * These are applied by the host activity for the fragment it currently displays.
     */
    void showBack(boolean value);
    void hideTopBar(boolean value);
    void setHeader(String header);
    void setBarColor(int colour);
    void shiftBarUpward(boolean shift);
    void shiftSegmentUpward(boolean shift);
    void customiseSegment(dual_container<Boolean, dual_container<String, String>> options);
    void showGroupToggle(boolean show);
    /**
     * Passing null hides the additional button.
     */
    void addAdditionalButton(Integer resImage);
}
