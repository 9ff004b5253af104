/*
 * Declares one callback, pageSwitched, reporting a switched page's index.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

public interface segment_page_listener {
    void pageSwitched(int i);
}
