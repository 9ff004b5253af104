/*
 * Holds an area's name, starter palette, display name and parent index, and turns its starter
 * colour id into a colour object from the DataStore colour store once, at construction.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import com.norretix.colourdesign.package_data.DataStore;

public class obj_area {

    public String mName;
    public String mStarterPalette;
    public String mDisplayname;
    public String mAlgX = "100";

    private String mParentIdx;
    private String mStarterColourId;
    private obj_colour mStarterColour;

    public obj_area(String name, String palette, String displayname, String parentidx, String startcolid) {
        mName = name;
        mStarterPalette = palette;
        mDisplayname = displayname;
        mParentIdx = parentidx;
        mStarterColourId = startcolid;
        // This runs at construction, so the colour store must be loaded before any area is built.
        mStarterColour = DataStore.get().getColourStore().getColourById(mStarterColourId);
    }

    public String getStarterId() {
        return mStarterColourId;
    }
}
