/*
 * Builds an in-memory index of colours from a JSON object whose keys each hold one colour record,
 * then links each colour to the colour objects its matching ids name. buildFromJsonData empties
 * and refills COLOUR_MAP in one pass, reading ids for matching colours, parent palettes and
 * compatible products. Only after that does it call initRelations, which turns the matching ids
 * into object references once every colour is present. Lookups go through getColourById or the
 * live map from getColours, and an optional callback is told when building finishes.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_colour_store {

    /**
     * Keyed by each colour's mId; a later record with the same id replaces the earlier one, since
     * put overwrites.
     */
    private HashMap<String, obj_colour> COLOUR_MAP;

    public data_colour_store() {
        COLOUR_MAP = new HashMap<>();
    }

    /**
     * Replaces the store's contents with the colours in obj; if any read throws, the exception
     * leaves this method with the map partly filled and the callback not called.
     */
    public void buildFromJsonData(JSONObject obj, data_constructed_callback... cb) throws Exception {
        Log.e("[ COLOUR STORE ]", "Initialising json -> colour map...");
        long start = System.currentTimeMillis();
        // Empties the relationship lists of the colours from the previous build, so those objects,
        // if still referenced elsewhere, stop pointing at the old set before the map is cleared.
        for (Map.Entry<String, obj_colour> entry : COLOUR_MAP.entrySet()) {
            entry.getValue().mMatchingExteriorColours.clear();
            entry.getValue().mMatchingInteriorColours.clear();
            entry.getValue().mExteriorParentPalettes.clear();
            entry.getValue().mInteriorParentPalettes.clear();
            entry.getValue().mCompatibleProducts.clear();
        }
        COLOUR_MAP.clear();

        json_object_wrapper parent = new json_object_wrapper(obj);

        for (Iterator<String> it = parent.getParentJSONObject().keys(); it.hasNext(); ) {
            String key = it.next();

            json_object_wrapper child = new json_object_wrapper(parent.getJsonObject(key));
            obj_colour colour;

            colour = new obj_colour(
                        child.getString("id"),
                        child.getString("name"),
                        child.getString("srgbhex"),
                        child.getString("intext"),
                        child.getString("stdcode"),
                        child.getString("ncscode"),
                        child.getString("barcode"),
                        child.getString("displayCode"),
                        child.getString("type"),
                        (child.getInteger("isLight") == 1)
                );

            // An empty hex value is stored as 000000, that is black.
            if(colour.mSRGB.equals("")) colour.mSRGB = "000000";

            // Texture fields are read only for type tex; texscale and prevscale go through
            // Double.parseDouble, so a non-numeric value throws NumberFormatException out of the
            // whole build.
            if(child.getString("type").equals("tex")) {
                colour.mPreviewImage = child.getString("origfile");
                colour.mMipMapPath = child.getString("mipfile");
                colour.mTexScale = Double.parseDouble(child.getString("texscale"));
                colour.mTexPrevScale = (Double.parseDouble(child.getString("prevscale")));
            }

            // a texture without a preview image falls back to a plain colour
            if(colour.isTexture() && colour.mPreviewImage.equals("")) colour.mType = "col";

            final json_object_wrapper colourWrapper = child;

            // Matching colours are kept as ids for now, because a referenced colour may come later
            // in the JSON key order and not yet be in the map.
            JSONArray iArray            = colourWrapper.getJsonArray("matching_colours_i");
            JSONArray eArray            = colourWrapper.getJsonArray("matching_colours_e");
            LinkedList<String> iColours = new LinkedList<>();
            LinkedList<String> eColours = new LinkedList<>();
            for (int i = 0; i < iArray.length(); i++)
                iColours.add(iArray.getString(i));
            for (int i = 0; i < eArray.length(); i++)
                eColours.add(eArray.getString(i));
            colour.mMatchingColourInteriorIds = iColours;
            colour.mMatchingColourExteriorIds = eColours;

            JSONArray iLinksArray               = colourWrapper.getJsonObject("relatedPalettes").getJSONArray("i");
            JSONArray eLinksArray               = colourWrapper.getJsonObject("relatedPalettes").getJSONArray("e");
            LinkedList<String> iParentPalettes  = new LinkedList<>();
            LinkedList<String> eParentPalettes  = new LinkedList<>();
            for(int i = 0; i < iLinksArray.length(); i++)
                iParentPalettes.add(iLinksArray.getString(i));
            for(int i = 0; i < eLinksArray.length(); i++)
                eParentPalettes.add(eLinksArray.getString(i));

            colour.mInteriorParentPaletteIds = iParentPalettes;
            colour.mExteriorParentPaletteIds = eParentPalettes;

            // Groups product ids by their group key; a group's list is created on its first id, so
            // a group with an empty array leaves no entry in mCompatibleProductIds.
            json_object_wrapper compatibleWrapper = new json_object_wrapper(colourWrapper.getJsonObject("compatibleProducts"));
            for(Iterator<String> it2 = compatibleWrapper.getParentJSONObject().keys(); it2.hasNext();) {
                String group = it2.next();
                JSONArray    grp = compatibleWrapper.getJsonArray(group);
                for (int i = 0; i < grp.length(); i++) {
                    if (!colour.mCompatibleProductIds.containsKey(group))
                        colour.mCompatibleProductIds.put(group, new LinkedList<String>());
                    colour.mCompatibleProductIds.get(group).add(grp.getString(i));
                }
            }

            COLOUR_MAP.put(colour.mId, colour);
        }
        // Elapsed milliseconds held as a double, so dividing by 1000 keeps the fraction, e.g. 1234
        // ms is logged as 1.234s.
        final double time = (System.currentTimeMillis() - start);
        Log.e("[ COLOUR STORE ]", "Colour map generated -> " + (time / 1000) + "s");
        Log.e("[ COLOUR STORE ]", "Initialising relationships...");
        // Must run after the loop, because only now does the map hold every colour that a matching
        // id can refer to.
        this.initRelations();

        // Only the first callback passed is notified, with data code 5; passing none is allowed.
        if (cb.length > 0)
            cb[0].constructionComplete(5);
    }

    public obj_colour getColourById(String id) {
        return COLOUR_MAP.get(id);
    }

    // resolves the matching colour ids into colour objects
    private void initRelations() {
        long start = System.currentTimeMillis();

        for (Map.Entry<String, obj_colour> entry : COLOUR_MAP.entrySet()) {
            obj_colour colour = entry.getValue();

            for (String col : colour.mMatchingColourInteriorIds) {
                colour.mMatchingInteriorColours.add(getColourById(col));
            }
            // The id lists are emptied once resolved, so the object lists become the only record
            // of matches and a second pass over the same map would add nothing.
            colour.mMatchingColourInteriorIds.clear();

            for (String col : colour.mMatchingColourExteriorIds) {
                colour.mMatchingExteriorColours.add(getColourById(col));
            }
            colour.mMatchingColourExteriorIds.clear();
        }
        final double time = (System.currentTimeMillis() - start);
        Log.e("[ COLOUR STORE ]", "Relationships generated -> " + (time / 1000) + "s");
        Log.e("[ COLOUR STORE ]", "colour list generated");
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by a caller alter the store.
     */
    public HashMap<String, obj_colour> getColours() {
        return COLOUR_MAP;
    }

    public LinkedList<obj_colour> getColourByGroup(String group){
        return null;
    }
}
