/*
 * Parses products from a JSON object keyed by product id into a list, then resolves
 * related-product ids against that same list. Filters pick products that match a wizard question,
 * optionally with a key, either from the full list or from an earlier result so filters can be
 * chained. Badge-flagged products are added to DataStore's shared badge count, and the callback is
 * told with code 0. Related palette ids are only stored as ids here.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_objects.container_objs.obj_product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_product_store {
    private LinkedList<obj_product> PRODUCT_LIST;

    public data_product_store() {
	this.PRODUCT_LIST = new LinkedList<obj_product>();
    }
    
    /**
     * Scans the full list and returns a new list, which is empty when nothing matches.
     */
    public LinkedList<obj_product> getPossiblesForQuestion(String questionId, String key){
    	LinkedList<obj_product> possbles = new LinkedList<obj_product>();
    	
    	for(obj_product p : PRODUCT_LIST){
    		if (p.hasQuestionAndKey(questionId, key)){
    			possbles.add(p);
    		}
    	}
    	
    	return possbles;
    }
    
    /**
     * Narrows an earlier result. For example, filtering by question 1 and then passing that result
     * with question 2 keeps only products that match both.
     */
    public LinkedList<obj_product> getPossiblesForQuestionCust(LinkedList<obj_product> prevPossibles,String questionId, String key){
    	LinkedList<obj_product> possbles = new LinkedList<obj_product>();
    	
    	for(obj_product p : prevPossibles){
    		if (p.hasQuestionAndKey(questionId, key)){
    			possbles.add(p);
    		}
    	}
    	
    	return possbles;
    }
    
    public LinkedList<obj_product> getPossiblesForQuestion(String questionId){
    	LinkedList<obj_product> possbles = new LinkedList<obj_product>();
    	
    	for(obj_product p : PRODUCT_LIST){
    		if (p.hasQuestion(questionId)){
    			possbles.add(p);
    		}
    	}
    	
    	return possbles;
    }
    

    public void buildFromJsonData(JSONObject obj,
	    data_constructed_callback callback) throws Exception {
	// Clear old data
	for (obj_product p : this.PRODUCT_LIST) {
	    // Old products have their related lists emptied in place before the list is cleared.
	    p.mRelatedPalettes.clear();
	    p.mRelatedProducts.clear();
	}

	LinkedList<obj_product> products = new LinkedList<obj_product>();
	this.PRODUCT_LIST.clear();

	Iterator<String> pids = obj.keys();

	int newItems = 0; /* Number of products flagged with changebadge */
	
	while (pids.hasNext()) {
	    String pid = pids.next();
	    JSONObject jProdObj = obj.getJSONObject(pid);
	    String title = jProdObj.getString("title");
	    String sell1 = jProdObj.getString("sellpoint1");
	    String sell2 = jProdObj.getString("sellpoint2");
	    String sell3 = jProdObj.getString("sellpoint3");
	    String desc = jProdObj.getString("desc");
	    String listImg = jProdObj.getString("listImage");
	    String mainImg = jProdObj.getString("mainImage");
	    double coverage = jProdObj.getDouble("coverage");
	    // "numcoats" is optional and defaults to 1 coat; the other scalar fields are required.
	    int numCoats = ((jProdObj.has("numcoats") == false) ? 1 : jProdObj
		    .getInt("numcoats"));

	    obj_product generated = new obj_product(jProdObj.getString("id"),
		    title, sell1, sell2, sell3, desc, listImg, mainImg,
		    coverage, numCoats,
		    ((jProdObj.getInt("changebadge") == 1) ? true : false));
	    // Only a "changebadge" of exactly 1 counts as a new item.
	    if (generated.getChangeBadge()) {
		newItems = newItems + 1;
	    }
	    // Attributes are read only when the value is a JSON object, and each key gets a fresh list
	    // of string values. get throws if "attributes" is missing altogether.
	    if (jProdObj.get("attributes") instanceof JSONObject) {
		JSONObject jAttributes = jProdObj.getJSONObject("attributes");
		Iterator<String> attrKeys = jAttributes.keys();
		while (attrKeys.hasNext()) {
		    String key = attrKeys.next();
		    generated.mAttributes.put(key, new ArrayList<String>());
		    JSONArray jAttributeArray = jAttributes.getJSONArray(key);
		    for(int i = 0; i < jAttributeArray.length(); i++){
			generated.mAttributes.get(key).add(jAttributeArray.getString(i));
		    }
		}
	    }
	    // "products" and "relatedPalettes" must both be arrays, or the whole build throws.
	    JSONArray jRelProdIds = jProdObj.getJSONArray("products");
	    for (int i = 0; i < jRelProdIds.length(); i++) {
		generated.addRelatedId(jRelProdIds.getString(i));
	    }
	    JSONArray jRelPalIds = jProdObj.getJSONArray("relatedPalettes");
	    for (int i = 0; i < jRelPalIds.length(); i++) {
		generated.addPaletteId(jRelPalIds.getString(i));
	    }

	    products.add(generated);
	}
	// The list must be published before resolution, because getProductById searches PRODUCT_LIST,
	// which at this point would otherwise still be the cleared old list.
	this.PRODUCT_LIST = products;
	// resolve ids into objects
	for (obj_product x : products) {
	    for (String id : x.getRelatedIds()) {
		// An id with no matching product resolves to null, and that null is added as a related
		// product.
		x.addRelatedProduct(this.getProductById(id));
	    }
	}
	// newItems only ever counts up from 0, so both checks pass together. The sum works as in the
	// brand store, e.g. a count of 2 plus 3 flagged products gives 5.
	if (newItems != 0){
	    if ( newItems > 0 ){
    	    	DataStore.get().mProductBadgeCount.mCount = ((DataStore.get().mProductBadgeCount.mCount != 0)?(newItems + DataStore.get().mProductBadgeCount.mCount):newItems);
    	    }
	}
	callback.constructionComplete(0);
    }

    /**
     * Linear search returning the first match or null; it runs once per related id during a build.
     */
    public obj_product getProductById(String id) {
	for (obj_product x : this.PRODUCT_LIST) {
	    if (x.getId().equals(id)) {
		return x;
	    }
	}
	return null;
    }

    public LinkedList<obj_product> getProducts() {
	return this.PRODUCT_LIST;
    }
}
