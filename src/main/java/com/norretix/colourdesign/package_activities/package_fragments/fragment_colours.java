/*
 * Shows the colour collections of the current group through the inherited palette list, but turns
 * a tap into navigation instead of returning a result. A tapped palette is stored, and the back
 * step that follows is taken over while it is stored, so onBack can route by palette type. The
 * group toggle stores the chosen group and rebuilds the list. The camera bar button opens
 * detection options on a short press and live detection on a long press.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.view.View;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;

import java.util.HashMap;

/**
 * Root of the Colours menu: the colour collections of the current group (the list of fragment_view_palettes),
 * opening the tapped collection instead of returning it; the camera button leads to colour detection.
 */
public class fragment_colours extends fragment_view_palettes implements segment_page_listener, bar_button_listener {

    /**
     * Set only in attachMaster and used for every navigation and data bundle, so attachMaster must
     * have run before any tap or bar button press.
     */
    private fragment_master mManager;
    /**
     * Non-null only between populate_return and the onBack that consumes it; this is what makes
     * hasBackOverride switch the back handling on and off.
     */
    private obj_palette mPicked;

    @Override
    protected void populate_return(obj_palette pal) {
        // fragment_view_palettes calls goBack() right after this, which lands in onBack()
        mPicked = pal;
    }

    @Override
    public boolean hasBackOverride() {
        // True only while a tapped palette waits to be opened, so ordinary back presses keep their
        // normal handling.
        return mPicked != null;
    }

    @Override
    public void onBack() {
        // The pending palette is cleared before navigating, so a later back press is not
        // intercepted again.
        obj_palette palette = mPicked;
        mPicked = null;

        HashMap<String, Object> map = new HashMap<>();
        // "fav" and "user" put only a "true" flag in the bundle, while the four listed types pass
        // the palette itself; both cases open fragment_view_colours titled with the palette title.
        // For example, type "trend" gives the bundle {"palette": palette}.
        switch (palette.getType()) {
            case "fav":
                map.put("fav", "true");
                break;
            case "user":
                map.put("user", "true");
                break;
            case "all":
            case "trend":
            case "toppal":
            case "extract":
                map.put("palette", palette);
                break;
            // Any other type opens fragment_palette_selected and returns early, so the shared
            // fragment_view_colours code below is skipped.
            default:
                map.put("palette", palette);
                mManager.setDataBundle(map);
                mManager.gotoFragment(new fragment_palette_selected(), R.id.fragment_holder);
                return;
        }
        fragment_view_colours viewColours = new fragment_view_colours();
        viewColours.header = palette.getTitle();
        mManager.setDataBundle(map);
        mManager.gotoFragment(viewColours, R.id.fragment_holder);
    }

    @Override
    public void attachMaster(fragment_master fm) {
        // The parent keeps its own manager through super, and this class keeps a copy for its own
        // navigation.
        super.attachMaster(fm);
        mManager = fm;
    }

    @Override
    public void pageSwitched(int page) {
        // Page 0 selects group "i" and any other page selects "e". The view is then set up again
        // with the current view so the list is rebuilt for that group.
        DataStore.get().gSetLastGroup(page == 0 ? "i" : "e");
        onViewCreated(getView(), null);
    }

    @Override
    public void barButtonShortPressed(View view) {
        // colour detection from a library photo or the camera
        mManager.setDataBundle(new HashMap<String, Object>());
        mManager.gotoFragment(new fragment_camera_options(), R.id.fragment_holder);
    }

    @Override
    public boolean barButtonLongPressed(View view) {
        // live colour detection from the camera feed
        mManager.gotoFragment(new fragment_camera(), R.id.fragment_holder);
        // Returning true reports the long press as handled. Unlike the short press, no new data
        // bundle is set first.
        return true;
    }

    @Override
    public Integer getAdditionalButton() {
        return R.drawable.images_ios_camera;
    }

    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_coloursText);
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColour;
    }

    @Override
    public boolean showBackButton() {
        // As the root of the Colours menu there is no back button, but the group toggle is shown
        // and its page changes arrive in pageSwitched.
        return false;
    }

    @Override
    public boolean showGroupToggle() {
        return true;
    }
}
