/*
 * Data holders for a saved project: a list of images, each with its bitmap, size, title,
 * modification string and painted areas. Most area fields are kept as strings, and transform
 * points stay a raw JSON array. Nothing here parses or writes these values.
 */
package com.norretix.colourdesign.package_data;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;

public class data_project_save_pod {
	/**
	 * Starts empty; callers fill it.
	 */
	public ArrayList<image> images = new ArrayList<image>();

	private class slice {
	}

	public static class area {
		public String rotation;
		public String offset_rel_v;
		public String offset_rel_u;
		public String level;
		public String colour_id;
		public String scale_x;
		public String estimated_area;
		public String texture_filter;
		public String parent_id;
		public String alg;
		public String color;
		public String name;
		public String a_id;
		public JSONArray transform_points;
		public String auto_level;
		public String scale_y;
		public String hide_children;
		public String locked;
	}

	private class mask {
	}

	public static class image {
		public boolean inspirational;
		public Bitmap mImage;
		public String area_unique_idx;
		public String height;
		/**
		 * Areas belong to one image; the list starts empty and is filled by callers.
		 */
		public ArrayList<area> areas = new ArrayList<area>();
		public String title;
		public String modified;
		public String width;
	}
}
