/*
 * Holds one library image's ids, group names and file paths, plus its resolved palette, promo
 * colours and areas. The palette is looked up in the DataStore palette store once at construction,
 * so that store must be loaded first. getHs3 starts a cms_calls.getHS3 request with this object as
 * the callback. It then passes the result or error on to the caller's callback.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.hs3_callback;

import java.util.LinkedList;

public class obj_library_image implements hs3_callback, obj_interface_favourable {

    /**
     * Holds only one pending caller: a second getHs3 before the first answer replaces it, and only
     * the later caller hears back.
     */
    public hs3_callback mCallback;

    private String mId;
    private String mTitle;
    private String mDefaultArea;
    private String mPaletteId;
    private String mPaletteGroup;
    private String mProductGroup;
    private String mUserImageGroup;
    private String mLibraryImageGroup;
    private String mSource;
    private Boolean mPreMasked;
    private String mPaintableHs3Path;
    private String mPreviewImagePath;

    public LinkedList<obj_colour> mPromoPaletteColours;
    public LinkedList<obj_area> mAreas;
    public obj_palette mPalette;

    public Boolean isLight;

    public obj_library_image(String id, String title, String palette_id, String palette_group, String product_group, String user_image_group, String library_image_group, String source, Boolean premasked, String hs3_path, String preview_path, String defaultarea) {
        mId = id;
        mTitle = title;
        mDefaultArea = defaultarea;
        mPaletteId = palette_id;
        mPaletteGroup = palette_group;
        mProductGroup = product_group;
        mUserImageGroup = user_image_group;
        mLibraryImageGroup = library_image_group;
        mSource = source;
        mPreMasked = premasked;
        mPaintableHs3Path = hs3_path;
        mPreviewImagePath = preview_path;

        mPromoPaletteColours = new LinkedList<>();
        mAreas = new LinkedList<>();
        mPalette = DataStore.get().getPaletteStore().getPaletteById(mPaletteId);
    }

    public void getHs3(hs3_callback callback) {
        mCallback = callback;
        new cms_calls.getHS3(0, this, mId);
    }

    public void addArea(obj_area area) {
        // contains uses equals, which obj_area does not override, so only the same instance counts
        // as a duplicate; two areas with equal fields are both added.
        if(!mAreas.contains(area)) {
            mAreas.add(area);
        }
    }

    public void addPromoColour(obj_colour c) {
        // Same identity-based duplicate check as addArea, since obj_colour does not override
        // equals either; a getCopy of a colour counts as a new entry.
        if(!mPromoPaletteColours.contains(c)) {
            mPromoPaletteColours.add(c);
        }
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPaletteId() {
        return mPaletteId;
    }

    public String getPaletteGroup() {
        return mPaletteGroup;
    }

    public String getProductGroup() {
        return mProductGroup;
    }

    public String getUserImageGroup() {
        return mUserImageGroup;
    }

    public String getLibraryImageGroup() {
        return mLibraryImageGroup;
    }

    public String getSource() {
        return mSource;
    }

    public String getHS3Path() {
        return mPaintableHs3Path;
    }

    public String getPreviewPath() {
        return mPreviewImagePath;
    }

    public String getDefaultArea() {
        return mDefaultArea;
    }

    public obj_palette getPalette() {
        return mPalette;
    }

    public LinkedList<obj_colour> getPromoColours() {
        return mPromoPaletteColours;
    }

    public LinkedList<obj_area> getAreas() {
        return mAreas;
    }


    @Override
    public void HS3Received(int key, HS3Render.HS3 h) {
        // Forwards first, then clears mCallback so the caller is no longer referenced; mCallback
        // must be set when this runs.
        mCallback.HS3Received(key, h);
        mCallback = null;
    }

    @Override
    public void HS3DownloadError(int key) {
        // Unlike HS3Received this leaves mCallback set, so the caller stays referenced until the
        // next getHs3 replaces it.
        mCallback.HS3DownloadError(key);
    }

    @Override
    public int favGetType() {
        // 2 marks a library image; obj_colour uses 0.
        return 2;
    }
}
