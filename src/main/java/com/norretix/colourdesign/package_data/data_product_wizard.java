/*
 * Holds a product wizard: question groups listing question ids, questions keyed by id, and
 * attribute value lists keyed by attribute id as a string. constructAttributes gives each question
 * its values by matching its attribute id, so constructQuestionsList must run first; questions
 * built afterwards keep an empty list. mEmptyOverride marks groups that have no assigned
 * questions.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class data_product_wizard {
	public HashMap<String, ArrayList<Integer>> mQuestionGroups;
	/**
	 * construct never resets this map, so flags for groups from earlier calls stay even though
	 * mQuestionGroups is replaced.
	 */
	public HashMap<String, Boolean> mEmptyOverride;
	public HashMap<Integer, product_wizard_question> mQuestions;
	public HashMap<String, ArrayList<product_wizard_attribute>> mAttributes;
	
	public data_product_wizard(){
		mQuestionGroups = new HashMap<String, ArrayList<Integer>>();
		mQuestions = new HashMap<Integer, product_wizard_question>();
		mAttributes = new HashMap<String, ArrayList<product_wizard_attribute>>();
		mEmptyOverride = new HashMap<String, Boolean>();
	}
	
	public void construct(JSONObject wizard) throws JSONException{
		mQuestionGroups = new HashMap<String, ArrayList<Integer>>();
		
		Iterator<String> groups = wizard.keys();
		while(groups.hasNext()){
			String key = groups.next();
			mQuestionGroups.put(key, new ArrayList<Integer>());
			// Every group needs an "assignedQuestions" array. Its entries are strings parsed into
			// integers, so a non-numeric entry throws NumberFormatException.
			JSONArray assigned = wizard.getJSONObject(key).getJSONArray("assignedQuestions");
			if(assigned.length() == 0){
				mEmptyOverride.put(key, true);
			} else {
				mEmptyOverride.put(key, false);
			}
			for(int i = 0; i < assigned.length(); i++){
				mQuestionGroups.get(key).add(Integer.valueOf(assigned.getString(i)));
			}
		}
		
	}
	
	public void constructQuestionsList(JSONArray json) throws JSONException {
		mQuestions = new HashMap<Integer, product_wizard_question>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject jNextQuest = json.getJSONObject(i);
			product_wizard_question q = new product_wizard_question();
			// "id" and "attribute_id" arrive as strings and are parsed into integers; a
			// non-numeric value throws and stops the loop.
			q.mId = Integer.parseInt(jNextQuest.getString("id"));
			q.mTitle = jNextQuest.getString("title");
			q.mAttributeId = Integer.parseInt(jNextQuest.getString("attribute_id"));
			q.mGroup = jNextQuest.getString("intext");
			q.mShowAll = ((jNextQuest.getBoolean("hasDontCare") == true) ? true
					: false);
			q.mShowAllImgPath = jNextQuest.getString("dontCareImage");
			mQuestions.put(q.mId, q);
		}
	}

	public void constructAttributes(JSONArray optionalValues)
			throws JSONException {
		mAttributes = new HashMap<String, ArrayList<product_wizard_attribute>>();
		for (int i = 0; i < optionalValues.length(); i++) {
			JSONObject jNextVal = optionalValues.getJSONObject(i);
			// Only entries whose "values" is an array are kept. If one value fails to parse, the
			// exception is printed and the list keeps only the values read before it.
			if (jNextVal.get("values") instanceof JSONArray) {
				try {
					mAttributes.put(jNextVal.getString("id"),
							new ArrayList<product_wizard_attribute>());
					JSONArray storedVals = jNextVal.getJSONArray("values");
					for (int v = 0; v < storedVals.length(); v++) {
						JSONObject jNextAtt = storedVals.getJSONObject(v);
						product_wizard_attribute att = new product_wizard_attribute();
						att.mId = jNextAtt.getString("id");
						att.mTitle = jNextAtt.getString("title");
						att.mMainImg = jNextAtt.getString("mainImage");
						mAttributes.get(jNextVal.getString("id")).add(att);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for (Integer q : mQuestions.keySet()) {
			// Questions hold integer attribute ids, but the map uses string keys, so 7 becomes
			// "7". A question with no matching entry keeps its current list, empty by default, and
			// matched questions share the map's list object.
			if (mAttributes.get(mQuestions.get(q).mAttributeId + "") != null) {
				ArrayList<product_wizard_attribute> x = mAttributes
						.get(mQuestions.get(q).mAttributeId + "");
				mQuestions.get(q).Attributes = x;
			}
		}
		Log.e("e", "e");
	}

	public static class product_wizard_question {
		public Integer mId;
		public String mTitle;
		public Integer mAttributeId;
		public String mGroup;
		public boolean mShowAll;
		public String mShowAllImgPath;
		public ArrayList<product_wizard_attribute> Attributes = new ArrayList<product_wizard_attribute>();
	}

	public static class product_wizard_attribute {
		public String mId;
		public String mTitle;
		public String mMainImg;
	}
}
