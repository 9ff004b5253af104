/*
 * Holds one colour or texture record with its codes and display data. Beside it sit paired lists
 * and maps that keep ids next to the objects resolved from them, for matching colours, parent
 * palettes and compatible products. A group string picks interior or exterior variants, and only
 * "i" selects interior. getAsIntColour turns the sRGB hex string into an Android colour int.
 * getCopy returns a copy whose scalar fields are independent but whose lists and maps are shared.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedList;

public class obj_colour implements obj_interface_favourable {

    public String mId = "";
    public String mName = "";
    public String mSRGB = "#000000";
    public String mGroup = "ie";
    public String mSTDCode = "";
    public String mNCSCode = "";
    public String mBarCode = "";
    public String mPreviewImage = "";
    public String mMipMapPath = "";
    public String mDisplayCode = "";
    public String mType = "col";

    public Double mTexScale = -1.0;
    public Double mTexPrevScale = -1.0;

    public boolean isLight = false;

    /**
     * Each id list is paired with an object list of resolved entries; nothing in this class fills
     * them or keeps the pairs in step.
     */
    public LinkedList<String> mMatchingColourInteriorIds = new LinkedList<>();
    public LinkedList<obj_colour> mMatchingInteriorColours = new LinkedList<>();
    public LinkedList<String> mMatchingColourExteriorIds = new LinkedList<>();
    public LinkedList<obj_colour> mMatchingExteriorColours = new LinkedList<>();
    public LinkedList<String> mInteriorParentPaletteIds = new LinkedList<>();
    public LinkedList<obj_palette> mInteriorParentPalettes = new LinkedList<>();
    public LinkedList<String> mExteriorParentPaletteIds = new LinkedList<>();
    public LinkedList<obj_palette> mExteriorParentPalettes = new LinkedList<>();

    /**
     * Both maps are keyed by group; a group with no entry yields a fresh empty list from the
     * getters below.
     */
    public HashMap<String, LinkedList<String>> mCompatibleProductIds = new HashMap<>();
    public HashMap<String, LinkedList<obj_product>> mCompatibleProducts = new HashMap<>();

    // Constructor without init
    private obj_colour() {

    }

    public obj_colour(String id, String name, String srgb, String group, String stdcode, String ncscode, String barcode, String displaycode, String type, boolean light) {
        mId = id;
        mName = name;
        mSRGB = srgb;
        mGroup = group;
        mSTDCode = stdcode;
        mNCSCode = ncscode;
        mBarCode = barcode;
        mDisplayCode = displaycode;
        mType = type;
        isLight = light;
    }

    /**
     * Collections are assigned, not cloned, so adding to a list on the copy changes the original
     * too.
     */
    public obj_colour getCopy() {
        obj_colour out = new obj_colour();
        out.mId = mId;
        out.mName = mName;
        out.mSRGB = mSRGB;
        out.mGroup = mGroup;
        out.mSTDCode = mSTDCode;
        out.mNCSCode = mNCSCode;
        out.mBarCode = mBarCode;
        out.mPreviewImage = mPreviewImage;
        out.mMipMapPath = mMipMapPath;
        out.mDisplayCode = mDisplayCode;
        out.mType = mType;
        out.mTexScale = mTexScale;
        out.mTexPrevScale = mTexPrevScale;
        out.isLight = isLight;
        out.mMatchingColourInteriorIds = mMatchingColourInteriorIds;
        out.mMatchingInteriorColours = mMatchingInteriorColours;
        out.mMatchingColourExteriorIds = mMatchingColourExteriorIds;
        out.mMatchingExteriorColours = mMatchingExteriorColours;
        out.mInteriorParentPaletteIds = mInteriorParentPaletteIds;
        out.mInteriorParentPalettes = mInteriorParentPalettes;
        out.mExteriorParentPaletteIds = mExteriorParentPaletteIds;
        out.mExteriorParentPalettes = mExteriorParentPalettes;
        out.mCompatibleProductIds = mCompatibleProductIds;
        out.mCompatibleProducts = mCompatibleProducts;
        return out;
    }

    public static obj_colour getEmptyColour () {
        // The sRGB value has no leading #, which getAsIntColour adds before parsing.
        return new obj_colour("DEFAULT", "DEFAULT COLOR", "00000000", "ie", "00-000", "00-000", "00-000", "00-000", "col", true);
    }

    public LinkedList<String> getCompatibleProductIds(String group) {
        // The empty list returned for an unknown group is not stored in the map, so adding to it
        // has no lasting effect.
        return mCompatibleProductIds.containsKey(group) ? mCompatibleProductIds.get(group) : new LinkedList<String>();
    }

    public LinkedList<obj_product> getCompatibleProducts(String group) {
        return mCompatibleProducts.containsKey(group) ? mCompatibleProducts.get(group) : new LinkedList<obj_product>();
    }

    // null safe integer colour generation
    public int getAsIntColour() {
        // Opaque black is kept when mSRGB cannot be parsed, for example when it is null or not
        // hex.
        int out = 0xff000000;
        try {
            String localHex = mSRGB.startsWith("#") ? mSRGB : "#" + mSRGB; // Just to be safe
            out = Color.parseColor(localHex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public boolean isTexture() {
        return mType.equals("tex");
    }

    public LinkedList<obj_colour> getMatching(String group) {
        // Any group other than "i", such as "ie", gets the exterior list.
        return group.equals("i") ? mMatchingInteriorColours : mMatchingExteriorColours;
    }

    public LinkedList<obj_palette> getPalettes(String group) {
        return group.equals("i") ? mInteriorParentPalettes : mExteriorParentPalettes;
    }

    @Override
    public String toString() {
        return mDisplayCode;
    }

    @Override
    public int favGetType() {
        // obj_library_image reports 2 through the same interface.
        return 0;
    }
}
