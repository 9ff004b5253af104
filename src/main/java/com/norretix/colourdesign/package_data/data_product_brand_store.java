/*
 * Rebuilds the product brand list from a JSON object keyed by brand id. It links each brand to
 * products looked up in DataStore's product store, so that store must be built first. It also adds
 * the number of badge-flagged brands to DataStore's shared product badge count, then reports
 * completion to the callback with code 1.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_product_brand_store {
	private LinkedList<obj_product_brand> BRAND_LIST;
	
	public data_product_brand_store(){
		this.BRAND_LIST = new LinkedList<obj_product_brand>();
	}
	
	public void buildFromJsonData(JSONObject obj,
			data_constructed_callback callback) throws Exception {
		// Empty product lists of old objects
		for (obj_product_brand b : BRAND_LIST) {
			// Old brands lose their products in place, so stale references see empty product
			// lists.
			b.mProducts.clear();
		}
		// Create a new list for new objects
		int isNewBadgeCount = 0;
		LinkedList<obj_product_brand> constructedBrands = new LinkedList<obj_product_brand>();
		BRAND_LIST.clear();
		// iterate through new data, generate objects
		Iterator<String> bids = obj.keys();
		while (bids.hasNext()) {
			String bid = bids.next();
			JSONObject jBrandObj = obj.getJSONObject(bid);
			JSONArray jbProductIds = new JSONArray();
			// "products" is optional; a brand without it gets an empty id list. The other fields
			// are required and throw if missing.
			if (jBrandObj.has("products")) {
				jbProductIds = jBrandObj.getJSONArray("products");
			}
			LinkedList<String> productIds = new LinkedList<String>();
			for (int i = 0; i < jbProductIds.length(); i++) {
				productIds.add(jbProductIds.getString(i));
			}
			obj_product_brand brand = new obj_product_brand(
					jBrandObj.getString("id"), 
					jBrandObj.getString("title"), 
					jBrandObj.getString("desc"),
					jBrandObj.getString("mainImage"), 
					jBrandObj.getString("listImage"), 
					((jBrandObj.getInt("changebadge") == 1) ? true:false), 
					productIds);
			if (brand.mChangeBadge){
				isNewBadgeCount++;
			}
			constructedBrands.add(brand);
		}
		this.BRAND_LIST = constructedBrands;
		for (obj_product_brand x : this.BRAND_LIST) {
			for (String id : x.getProductIds()) {
				x.addProduct(DataStore.get().getProductStore()
						.getProductById(id));
			}
		}
		if (isNewBadgeCount > 0){   
			// This adds to the shared count: when the count is 0 the sum is just isNewBadgeCount.
			// For example, a count of 3 plus two flagged brands gives 5. The count is never reset
			// here, so every rebuild adds again.
			DataStore.get().mProductBadgeCount.mCount = ((DataStore.get().mProductBadgeCount.mCount != 0)?(isNewBadgeCount + DataStore.get().mProductBadgeCount.mCount):isNewBadgeCount);
		}
		// call on construction callback
		callback.constructionComplete(1);
	}

	public LinkedList<obj_product_brand> getBrands() {
		return this.BRAND_LIST;
	}

	/**
	 * Linear search returning the first brand whose id matches, or null if none does.
	 */
	public obj_product_brand getBrandById(String id) {
		for (obj_product_brand x : BRAND_LIST) {
			if (x.getId().equals(id)) {
				return x;
			}
		}
		return null;
	}
}
