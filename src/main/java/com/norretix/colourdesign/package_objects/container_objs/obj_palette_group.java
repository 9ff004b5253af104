/*
 * Models a palette group whose palettes are kept in named lists, one id list and one object list
 * per name in two parallel maps. instantiateList must run for a name before addPaletteObjToList
 * uses it, or the map lookup gives null and add throws NullPointerException. Adding a palette
 * whose type is "all" or "matching" sets the matching flag, so the flags record which kinds the
 * group holds.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.HashMap;
import java.util.LinkedList;

public class obj_palette_group {

    private String mId = "";
    private String mTitle = "";
    private String mGroup = "";

    public boolean mMatchingAllowed = false;
    public boolean mAllAllowed = false;

    public LinkedList<String> mPaletteIds = new LinkedList<>();
    public LinkedList<obj_palette> mPaletteObjects = new LinkedList<>();

    /**
     * Keyed by list name, such as "colourise"; mPaletteListsIds uses the same keys.
     */
    public HashMap<String, LinkedList<obj_palette>> mPaletteLists = new HashMap<>();

    public HashMap<String, LinkedList<String>> mPaletteListsIds = new HashMap<>();

    public LinkedList<String> mColourIds = new LinkedList<>();
    public LinkedList<obj_colour> mColourObjects = new LinkedList<>();


    public obj_palette_group(String id, String title, String group) {
        mId = id;
        mTitle = title;
        mGroup = group;

    }

    public void setPaletteIds(LinkedList<String> list) {
        this.mPaletteIds = list;
    }

    public void addPaletteObj(obj_palette p) {

        mPaletteObjects.add(p);


    }

    // Instantiate a palette list.
    public void instantiateList(String list) {

        // Calling this again for an existing name replaces both lists, dropping what was added
        // before.
        mPaletteListsIds.put(list, new LinkedList<>());
        mPaletteLists.put(list, new LinkedList<>());
    }

    /**
     * The flags only go from false to true here. Example: adding a "matching" palette to
     * "colourise" sets mMatchingAllowed and leaves mAllAllowed as it was. The palette's id is not
     * added to the id list for that name.
     */
    public void addPaletteObjToList(String list, obj_palette p) {
        if(p.getType().equals("all"))
        {
            mAllAllowed=true;
        }
        if(p.getType().equals("matching"))
        {
            mMatchingAllowed=true;
        }

        mPaletteLists.get(list).add(p);
    }

    /**
     * Replaces the whole id list for that name, creating the entry if the name is new.
     */
    public void setPaletteListsId(String list, LinkedList<String> ids) {
        mPaletteListsIds.put(list, ids);
    }

    public void setColourIds(LinkedList<String> list) {
        this.mColourIds = list;
    }

    public String getId() {
        return this.mId;
    }

    public String getGroup() {
        return this.mGroup;
    }


    public LinkedList<String> getPaletteIds() {
        return this.mPaletteIds;
    }

    /**
     * Returns null for a name never instantiated or set.
     */
    public LinkedList<obj_palette> getPaletteList(String list) {
        return this.mPaletteLists.get(list);
    }

    public LinkedList<String> getPaletteIdsList(String list) {
        return this.mPaletteListsIds.get(list);
    }

    public HashMap<String, LinkedList<String>> getPaletteListIds() {
        return mPaletteListsIds;
    }

    public LinkedList<String> getColourIds() {
        return this.mColourIds;
    }

    public LinkedList<obj_colour> getColours() {
        return this.mColourObjects;
    }

    /**
     * Shortcut for the list named "colourise"; null if that list was never created.
     */
    public LinkedList<obj_palette> getColourisePalettes() {
        return getPaletteList("colourise");
    }




}
