/*
 * Rebuilds product groups from a JSON object keyed by group id. It then links each group to its
 * brands through DataStore's brand store, so brands must be built first. The callback is told with
 * code 2. The current group is set independently and is not changed by a rebuild.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_group;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_product_group_store {
	private HashMap<String, obj_product_group> GROUPS;
	private obj_product_group CURRENT_GROUP;
	
	public data_product_group_store(){
		this.GROUPS = new HashMap<String, obj_product_group>();
	}

	public void buildFromJsonData(JSONObject obj,
			data_constructed_callback callback) throws Exception {

		// Destroy old data
		for (String k : GROUPS.keySet()) {
			// Old groups lose their brand lists in place before the map is cleared.
			obj_product_group g = GROUPS.get(k);
			g.mProductsBrands.clear();
		}
		HashMap<String, obj_product_group> groups = new HashMap<String, obj_product_group>();
		GROUPS.clear();
		// generate new group objects
		Iterator<String> gids = obj.keys();
		while (gids.hasNext()) {
			String gid = gids.next();
			JSONObject jObj = obj.getJSONObject(gid);
			JSONArray jBrandIds = new JSONArray();
			// A missing "productBrands" key, or a value that is not an array, leaves the group
			// with no brand ids instead of failing the build.
			if (jObj.has("productBrands")) {
				try {
					jBrandIds = jObj.getJSONArray("productBrands");
				} catch (Exception e) {
				}
			}
			LinkedList<String> brandIds = new LinkedList<String>();
			for (int i = 0; i < jBrandIds.length(); i++) {
				brandIds.add(jBrandIds.getString(i));
			}
			obj_product_group group = new obj_product_group(
					jObj.getString("id"), jObj.getString("title"), brandIds);
			// Groups are keyed by their "id" field, not the outer key; a repeated id keeps the
			// later group.
			groups.put(group.getId(), group);
		}

		// push generated objects into store
		this.GROUPS = groups;

		// generate connections between objects
		for (String k : groups.keySet()) {
			obj_product_group group = this.GROUPS.get(k);
			LinkedList<obj_product_brand> sBrands = new LinkedList<obj_product_brand>();
			for (String bid : group.getProductBrandIds()) {
				// getBrandById returns null for an unknown id, and that null is added to the
				// group's brand list.
				sBrands.add(DataStore.get().getProductBrandStore()
						.getBrandById(bid));
			}
			group.setProductBrands(sBrands);
		}

		callback.constructionComplete(2);
	}

	/**
	 * Stores the reference as given, without checking it against GROUPS.
	 */
	public void setCurrentGroup(obj_product_group p) {
		this.CURRENT_GROUP = p;
	}

	public obj_product_group getCurrentGroup() {
		return this.CURRENT_GROUP;
	}

	public HashMap<String, obj_product_group> getProductGroups() {
		return this.GROUPS;
	}

}
