/*
 * Models a palette that links to colours, nested palettes and products. Each link is held first as
 * an id list and then as a list of objects, which callers fill through the public fields or
 * addPalette. The id lists are set by reference through setters, and the object lists start empty.
 * addPalette applies rules based on the parent's type: children of a "trend" palette are hidden,
 * and children of a "toppal" palette record the parent's id. favGetType reports this kind as 1.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.LinkedList;

public class obj_palette implements obj_interface_favourable {
    public String mId = "";
    public String mTitle = "";
    public String mType = "";
    public String mChangeBadge = "";
    /**
     * Defaults to "ie"; no shown member assigns it after construction.
     */
    public String mGroup = "ie";
    public String mTopPalId = "";

    public int mDisplayType = 0;
    public int mDisplayTypeSecondary = -1;
    public String mAssocImageId = "";
    /**
     * Set apart from mAssocImageId and not linked to it here, so the caller keeps the id and the
     * object consistent.
     */
    public obj_library_image mAssociatedImage;

    public LinkedList<String> mColourIds = new LinkedList<>();
    public LinkedList<String> mPaletteIds = new LinkedList<>();
    public LinkedList<String> mProductIds = new LinkedList<>();

    public LinkedList<obj_colour> mColours = new LinkedList<>();
    public LinkedList<obj_palette> mPalettes = new LinkedList<>();
    public LinkedList<obj_product> mProducts = new LinkedList<>();

    /**
     * Starts true and is cleared when a "trend" parent adopts this palette through addPalette.
     */
    public boolean mShouldShow = true;

    public obj_palette(String id, String title, String type, String badge) {
        this.mId = id;
        this.mTitle = title;
        this.mType = type;
        this.mChangeBadge = badge;
    }

    public void setColourIds(LinkedList<String> list) {
        this.mColourIds = list;
    }

    public void setPaletteIds(LinkedList<String> list) {
        this.mPaletteIds = list;
    }

    public void setProductIds(LinkedList<String> list) {
        this.mProductIds = list;
    }

    public void setAssocImageId(String assoc) {
        this.mAssocImageId = assoc;
    }

    public void setAssocImage(obj_library_image assoc) {

        mAssociatedImage = assoc;
    }

    public void setShow(boolean show) {
        this.mShouldShow = show;
    }

    public String getId() {
        return this.mId;
    }

    public String getGroup() {
        return this.mGroup;
    }

    public String getType() {
        return this.mType;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public LinkedList<String> getColourIds() {
        return this.mColourIds;
    }

    public LinkedList<String> getPaletteIds() {
        return this.mPaletteIds;
    }

    public LinkedList<String> getProductIds() {
        return this.mProductIds;
    }

    public LinkedList<obj_palette> getPalettes() {
        return this.mPalettes;
    }

    public LinkedList<obj_colour> getColours() {
        return this.mColours;
    }

    public LinkedList<obj_product> getProducts() {
        return this.mProducts;
    }

    public obj_library_image getAssocImage() {
        return mAssociatedImage;
    }

    public String getAssocImageId() {
        return mAssocImageId;
    }

    public boolean shouldShow() {
        return mShouldShow;
    }

    /**
     * The child is appended before the type checks, so it is listed even when hidden. Both checks
     * call equals on mType, so a null type given to the constructor makes this throw
     * NullPointerException. Example: a "toppal" palette with id "P1" adding child C leaves C shown
     * with getTopPalRelation() returning "P1".
     */
    public void addPalette(obj_palette p) {
        mPalettes.add(p);
        if (mType.equals("trend")) {
            p.setShow(false);
        }
        if (this.mType.equals("toppal")) {
            p.setTopPalRelation(this.mId);
        }
    }

    /**
     * mTopPalId stays "" until a "toppal" parent calls this.
     */
    public void setTopPalRelation(String id) {
        mTopPalId = id;
    }

    public String getTopPalRelation() {
        return mTopPalId;
    }

    @Override
    public int favGetType() {
        return 1;
    }
}
