/*
 * Holds palette groups parsed from JSON, keyed by group id, and a separately set current group.
 * constructFromJsonData empties the old groups, builds new groups from the nested "data" objects,
 * and passes them to setPaletteGroups. setPaletteGroups turns each group's palette and colour ids
 * into objects through DataStore's palette and colour stores, so those stores must be filled
 * before this runs. Reloading never touches the current group, so it can still point to a group
 * from an earlier load whose lists were emptied.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_pallete_group_store {
    /**
     * The field is replaced wholesale on each load, after the old map is cleared, so a caller
     * still holding the map from getPaletteGroups sees it empty.
     */
    private HashMap<String, obj_palette_group> PALETTE_GROUPS = new HashMap<>();
    private obj_palette_group CURRENT_GROUP = null;

    public HashMap<String, obj_palette_group> getPaletteGroups() {
	return this.PALETTE_GROUPS;
    }

    /**
     * Expects obj to hold a "data" array; each element has a "data" object that maps keys to group
     * objects. A missing "data" key throws from org.json and stops the load after the old groups
     * were already cleared.
     */
    public void constructFromJsonData(JSONObject obj) throws Exception {
	/* Clear existing palette group data */
	for (String id : this.PALETTE_GROUPS.keySet()) {
	    /* Clear palette objects from group */
	    obj_palette_group group = this.PALETTE_GROUPS.get(id);
	    // Old group objects are emptied in place, so anything still referencing them, such as the
	    // current group, sees empty lists after a reload.
	    group.mPaletteLists.clear();
	    group.mPaletteObjects.clear();
	    group.mColourObjects.clear();
	}
	this.PALETTE_GROUPS.clear();

	// New groups collect here and are only published once parsing has finished; two entries with
	// the same "id" leave only the later one.
	HashMap<String, obj_palette_group> incomingList = new HashMap<String, obj_palette_group>();

	JSONArray jsonPalettes = obj.getJSONArray("data");

	for (int i = 0; i < jsonPalettes.length(); i++) {
	    JSONObject jobj = jsonPalettes.getJSONObject(i).getJSONObject(
		    "data");
	    json_object_wrapper w = new json_object_wrapper(jobj);
	    Iterator<String> gids = w.getParentJSONObject().keys();
	    while (gids.hasNext()) {
		String gid = gids.next();

		json_object_wrapper g = new json_object_wrapper(
			w.getJsonObject(gid));
		// The third argument is "e" only when the group id is exactly "e"; any other id gives "i".
		obj_palette_group c_group = new obj_palette_group(
			g.getString("id"), g.getString("title"), ((g
				.getString("id").equals("e")) ? "e" : "i"));

		// These empty arrays are overwritten straight away by the wrapper's values below.
		JSONArray paletteIds = new JSONArray();
		JSONArray paletteColourizeIds = new JSONArray();
		JSONArray groupColourIds = new JSONArray();
		JSONArray vInspirationPaletteIds = new JSONArray();
		JSONArray vUserPaletteIds = new JSONArray();
		JSONArray assignedColourIds = new JSONArray();

		paletteIds = g.getJsonArray("palettes");
		paletteColourizeIds = g.getJsonArray("paletteColourize");
		groupColourIds = g.getJsonArray("allColourGroups");
		vInspirationPaletteIds = g.getJsonArray("palettesVisInspirational");
		vUserPaletteIds = g.getJsonArray("palettesVisUser");
		assignedColourIds = g.getJsonArray("assignedColours");

		LinkedList<String> strs_paletteIds = new LinkedList<String>();
		LinkedList<String> strs_paletteColourizeIds = new LinkedList<String>();
		LinkedList<String> strs_groupColourIds = new LinkedList<String>();
		LinkedList<String> strs_vInspirationPaletteIds = new LinkedList<String>();
		LinkedList<String> strs_vUserPaletteIds = new LinkedList<String>();
		LinkedList<String> strs_assignedColourIds = new LinkedList<String>();

		for (int h = 0; h < paletteIds.length(); h++) {
		    strs_paletteIds.add(paletteIds.getString(h));
		}

		for (int h = 0; h < paletteColourizeIds.length(); h++) {
		    strs_paletteColourizeIds.add(paletteColourizeIds.getString(h));
		}

		for (int h = 0; h < groupColourIds.length(); h++) {
		    strs_groupColourIds.add(groupColourIds.getString(h));
		}

		for (int h = 0; h < vInspirationPaletteIds.length(); h++) {
		    strs_vInspirationPaletteIds.add(vInspirationPaletteIds
			    .getString(h));
		}

		for (int h = 0; h < vUserPaletteIds.length(); h++) {
		    strs_vUserPaletteIds.add(vUserPaletteIds.getString(h));
		}

		for (int h = 0; h < assignedColourIds.length(); h++) {
		    strs_assignedColourIds.add(assignedColourIds.getString(h));
		}

		// Each named list is created with instantiateList before its ids are set. "all" takes the
		// "allColourGroups" ids and "colourise" takes the "paletteColourize" ids. Colour ids are
		// stored apart and resolved later.
		c_group.instantiateList("normal");
		c_group.setPaletteListsId("normal", strs_paletteIds);
		c_group.instantiateList("all");
		c_group.setPaletteListsId("all", strs_groupColourIds);
		c_group.instantiateList("colourise");
		c_group.setPaletteListsId("colourise", strs_paletteColourizeIds);
		c_group.instantiateList("inspiration");
		c_group.setPaletteListsId("inspiration",
			strs_vInspirationPaletteIds);
		c_group.instantiateList("user");
		c_group.setPaletteListsId("user", strs_vUserPaletteIds);
		c_group.setColourIds(strs_assignedColourIds);
		incomingList.put(c_group.getId(), c_group);
	    }
	}

	// Ids are turned into objects only after every group has been parsed.
	this.setPaletteGroups(incomingList);
    }

    public obj_palette_group getGroup(String id) {
	return PALETTE_GROUPS.get(id);
    }

    /**
     * For each group, every palette list id is looked up in the palette store and the result is
     * appended unchecked, whatever it is. Assigned colour ids are then resolved into
     * mColourObjects and the id list is emptied, so a second resolution pass would add no colours.
     */
    private void setPaletteGroups(HashMap<String, obj_palette_group> inList) {
	this.PALETTE_GROUPS = inList;

	/* Generate list of palettes in this group */
	for (String gid : this.PALETTE_GROUPS.keySet()) {
	    obj_palette_group c_g = this.PALETTE_GROUPS.get(gid);
	    for (String listid : c_g.getPaletteListIds().keySet()) {
		LinkedList<String> c_listPaletteids = c_g
			.getPaletteIdsList(listid);
		for (String pid : c_listPaletteids) {
		    c_g.addPaletteObjToList(listid, DataStore.get()
			    .getPaletteStore().getPaletteById(pid));
		}
	    }
	    /*
	     * This group now references it's palettes via it's List objects inside
	     * the obj_palette_group
	     */
	    /*
	     * Generate colours for group. Add all colours that are
	     * assigned/available to this group into a ColourList.
	     */
	    for (String colourId : c_g.getColourIds()) {
		c_g.mColourObjects.add(DataStore.get().getColourStore()
			.getColourById(colourId));
	    }
	    /*
	     * Colour objects are now resolved, so the ids can be cleared.
	     */
	    c_g.mColourIds.clear();
	}
	Log.e("[ PALETTE GROUP STORE ]", "palette groups generated");
    }

    /**
     * Stores the reference as given; it is not checked against the loaded groups.
     */
    public void setCurrentGroup(obj_palette_group p) {
	this.CURRENT_GROUP = p;
    }

    public obj_palette_group getCurrentGroup() {
	return this.CURRENT_GROUP;
    }
}
