/*
 * Models a colour-design project as plain mutable data: project identity and dealer fields, five
 * named progress stages, a shopping list, and a list of images that each hold a list of painted
 * areas. push_data fills images from JSON and rebuilds their areas, while the getMeta methods and
 * the project's toString write each level back out as JSON strings. Stages can be reached through
 * their own fields and through stage_ref, which the serializers and getStageByName rebuild before
 * each use. Copies made by getCopy or copyInto share lists and stage objects with the source
 * rather than duplicating them.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.norretix.colourdesign.custom_classes.LoudArrayList;
import com.norretix.colourdesign.package_data.DataStore;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class obj_project implements Comparable<obj_project> {

	/**
	 * Progress counters for one project step; name is the key used in the serialized status
	 * object, and min/full are the counts that getState classifies.
	 */
	public static class stage {
		public static final int NONE = 0;
		public static final int MIN = 1;
		public static final int FULL = 2;
		
		public stage(String name, int min, int full){
			this.name = name;
			this.min = min;
			this.full = full;
		}
		
		/**
		 * MIN needs min above zero and full below one; otherwise any positive full gives FULL. For
		 * example min=3, full=0 gives MIN; min=2, full=1 gives FULL; min=0, full=0 gives NONE.
		 */
		public int getState(){
			if(min > 0 && full < 1){
				return MIN;
			}
			else{
				if(full > 0){
					return FULL;
				}
				else{
					return NONE;
				}
			}
		}
		
		public String name = "";
		public int min = 0;
		public int full	= 0;
	}
	
	/**
	 * One painted region of an image. Most numeric settings are kept as strings, just as they are
	 * read from and written to JSON; parent_id of -1 marks a top-level area.
	 */
	public static class obj_project_img_area implements Comparable<obj_project_img_area> {
		public String 			colourid 				= "";
		public String 			paletteid 				= "";
		public String 			estimatedArea 			= "0";
		@SuppressWarnings("unused") public String estimatedWidth 			= "0";
		@SuppressWarnings("unused") public String estimatedHeight 			= "0";
		public String 			a_id 					= "";
		@SuppressWarnings("unused") public int    flags                     = 0;
		public String 			name 					= "";
		public String 			prod_grp 				= "";
		public String 			alg 					= "0";
		@SuppressWarnings("unused") public String algX 					= "100";
		public String 			autoLevel 				= "1";
		public boolean          hideChildren            = false;
		public String			level					= "";
		public boolean 			locked 					= false;
		public String 			offsetRelU 				= "";
		public String 			offsetRelV 				= "";
		public int 				parent_id 				= -1;
		public String 			rotation 				= "";
		public String 			scaleX 					= "";
		public String 			scaleY 					= "";
		public String 			textureFilter 			= "";
		public boolean          mCheckProduct           = true;
		public obj_product      mAssocProduct           = obj_product.getEmptyProduct();
		public Point[]		    corners                 = new Point[0];
		/**
		 * When push_data fills it, it holds x, y, w, h in that order.
		 */
		public int[]  			bounds 			   		= new int[4];
		/**
		 * Read from the hotx/hoty keys in push_data; stays -1 until then.
		 */
		public int 				hotspot_x               = -1;
		public int 				hotspot_y               = -1;
		
		/**
		 * Looks the colour up in the shared DataStore by colourid on every call; nothing is cached
		 * on the area.
		 */
		public obj_colour getColour(){
			return DataStore.get().getColourStore().getColourById(colourid);
		}
		
		/**
		 * Prefixes the colour's mSRGB with '#' for Color.parseColor, which throws
		 * IllegalArgumentException when the result is not a colour string it accepts.
		 */
		public int getIntColor(){
			return Color.parseColor("#" + this.getColour().mSRGB);
		}
		
		/**
		 * Serializes the area to a JSON string. hideChildren and locked become "1"/"0" strings
		 * while prod_check stays a JSON boolean; any exception stops filling early and the partly
		 * built object is still returned.
		 */
		public String getMeta(){
			JSONObject metaData = new JSONObject();
			try{
				metaData.put ("a_id"      		   , this.a_id);
				metaData.put ("name"      		   , this.name);
				metaData.put ("colourid"      	   , this.colourid);
				metaData.put ("paletteid"		   , this.paletteid);
				metaData.put ("estimatedArea"      , this.estimatedArea);
				metaData.put ("prod_grp"		   , this.prod_grp);
				metaData.put ("alg"      		   , this.alg);
				metaData.put ("autoLevel"      	   , this.autoLevel);
				metaData.put ("hideChildren"	   , this.hideChildren ? "1" : "0");
				metaData.put ("colourid"		   , this.colourid);
				metaData.put ("level"      		   , this.level);
				metaData.put ("locked"      	   , this.locked == false ? "0" : "1");
				metaData.put ("offsetRelU"		   , this.offsetRelU);
				metaData.put ("offsetRelV"		   , this.offsetRelV);
				metaData.put ("parent_id"      	   , this.parent_id);
				metaData.put ("rotation"      	   , this.rotation);
				metaData.put ("scaleX"      	   , this.scaleX);
				metaData.put ("scaleY"      	   , this.scaleY);
				metaData.put ("textureFilter"      , this.textureFilter);
				metaData.put ("prod_check"		   , mCheckProduct);
				metaData.put ("assoc_prod_id"      , mAssocProduct.getId());
				// Corners go into a fresh array, one {"x":..,"y":..} object per Point, in array
				// order.
				metaData.put ("corners"			   , new JSONArray());
				for(Point corner : corners){
					metaData.getJSONArray("corners").put(new JSONObject("{\"x\":"+corner.x+", \"y\":"+corner.y+"}"));	
				}
			}
			catch(Exception e){
				
			}
			return metaData.toString();
		}
		
		/**
		 * Orders areas by a_id parsed as an integer, ascending: a_id "3" against "7" gives -4.
		 * Both ids must be numeric or parseInt throws NumberFormatException.
		 */
		@Override
		public int compareTo(obj_project_img_area area) {
			int area_id = Integer.parseInt (this.a_id);
			int compare_id = Integer.parseInt (area.a_id);
			
			return area_id - compare_id;
		}
	}
	
	public static class shopping_list_item{
		public String productid;
		public String imageid;
		public String areaid;
	}
	
	/**
	 * One image in a project: its metadata, cached bitmaps and their file paths, and the list of
	 * areas painted on it.
	 */
	public static class obj_project_img implements Comparable<obj_project_img> {
        public String mId                     = "";
        public String mTitle                  = "";
        public String mUniqueIdx              = "1";
        public String mModified               = "";
        public String mCreated                = "";
        public String mImageGroup             = "";
        public boolean mInspirational         = false;
        public int mWidth                     = 0;
        public int mHeight                    = 0;
        public int[] mask_headers; 
        public int[] mask_lengths;  
        public int mask_width;
        public int mask_height;
        
        
        public Bitmap thumbnail               = null;
        public Bitmap full                    = null;
        public Bitmap unmodded                = null;
        public String mThumbPath              = "";
        public String mFullPath               = "";
        public String mUnmoddedPath           = "";
        public String mMaskDataPath           = "";
        public String mLibImgId               = "";
        public String mHS3Path                = "";
        /**
         * push_data replaces its contents; getParentAreas and getAreaById scan it in insertion
         * order.
         */
        public ArrayList<obj_project_img_area> mAreas = new ArrayList<obj_project_img_area> ();

        /**
         * Returns a new list holding only the top-level areas (parent_id == -1); the area objects
         * themselves are shared with mAreas.
         */
        public ArrayList<obj_project_img_area> getParentAreas() {
            ArrayList<obj_project_img_area> parent_areas = new ArrayList<obj_project_img_area> ();

            for (obj_project_img_area area : this.mAreas) {
                if (area.parent_id == -1) {
                    parent_areas.add (area);
                }
            }

            return parent_areas;
        }

        /**
         * Reloads the title and the areas from JSON keys title and imageData.areas. mAreas is
         * cleared first, so if a required key is missing or a number fails to parse, the thrown
         * exception leaves only the areas parsed before it.
         */
        public void push_data(JSONObject data) throws Exception{
            this.mTitle = data.getString ("title");
            this.mAreas.clear();

            //parse and get areas from here again
            for (int i = 0;  i < data.getJSONObject ("imageData").getJSONArray ("areas").length();  ++i) {
                JSONObject area_data = data.getJSONObject ("imageData").getJSONArray ("areas").getJSONObject (i);
                obj_project_img_area area = new obj_project_img_area();

                //insert values again
                area.name = area_data.getString ("name");
                area.colourid = area_data.getString ("colourid");
                area.estimatedArea = area_data.getString ("estimatedArea");
                area.alg = area_data.getString ("alg");
                area.autoLevel = area_data.getString ("autolevel");
                area.hideChildren = area_data.getString ("hideChildren").equals ("1");
                area.level = area_data.getString ("level");
                area.locked = area_data.getString ("locked").equals ("1");
                area.offsetRelU = area_data.getString ("offsetRelU");
                area.offsetRelV = area_data.getString ("offsetRelV");
                // parent_id, hotx, hoty and the corner coordinates arrive as strings and are
                // parsed to int here.
                area.parent_id = Integer.parseInt (area_data.getString ("parent_id"));
                area.scaleX = area_data.getString ("scaleX");
                area.scaleY = area_data.getString ("scaleY");
                area.textureFilter = area_data.getString ("textureFilter");
                area.paletteid = area_data.getString ("paletteid");
                area.a_id = area_data.getString ("a_id");

                area.hotspot_x = Integer.parseInt (area_data.getString ("hotx"));
                area.hotspot_y = Integer.parseInt (area_data.getString ("hoty"));

                //corners are stored as a sub array
                JSONArray corner_data = area_data.getJSONArray ("corners");

                //parsing should be straightforward here
                area.corners = new Point[corner_data.length()];
                for (int j = 0;  j < corner_data.length();  ++j) {
                    JSONObject corner_value = corner_data.getJSONObject (j);
                    area.corners[j] = new Point (Integer.parseInt (corner_value.getString ("x")), Integer.parseInt (corner_value.getString ("y")));
                }

                // bounds is optional; without it the area keeps the zero-filled int[4] from its
                // field initializer.
                if (area_data.has ("bounds")) {
                	area.bounds = new int[4];
                    area.bounds[0] = area_data.getJSONObject ("bounds").getInt ("x");
                    area.bounds[1] = area_data.getJSONObject ("bounds").getInt ("y");
                    area.bounds[2] = area_data.getJSONObject ("bounds").getInt ("w");
                    area.bounds[3] = area_data.getJSONObject ("bounds").getInt ("h");
                }

               
                this.mAreas.add (area);
            }
        }

        /**
         * Linear search that returns the first area whose a_id matches, or null when none does.
         */
        public obj_project_img_area getAreaById(String a_id){
            for(obj_project_img_area area : this.mAreas){
                if(area.a_id.equals(a_id))
                    return area;
            }
            return null;
        }
        
        /**
         * Serializes only image-level fields; areas are left out here but are written by the
         * project's toString.
         */
        public String getMeta(){

            JSONObject metaData = new JSONObject();
            try{
                metaData.put ("title"      		   , this.mTitle);
                metaData.put ("id"      		   , this.mId);
                metaData.put ("areaUniqueIdx"      , this.mUniqueIdx);
                metaData.put ("modified"		   , this.mModified);
                metaData.put ("created"      	   , this.mCreated);
                metaData.put ("wasInspirational"   , this.mInspirational ? "1" : "0");
                metaData.put ("width"      	       ,  this.mWidth);
                metaData.put ("height"      	   ,  this.mHeight);
            }
            catch(Exception e){}
            return metaData.toString();
        }
		
		/**
		 * Sorts images by mModified parsed as a long, descending: this=100 and another=200 gives
		 * 100, so the image with the larger value comes first. Both values must parse as long.
		 */
		@Override
		public int compareTo(obj_project_img another) {
			return (int)(Long.parseLong(another.mModified) - Long.parseLong(this.mModified));
		}
	}
	
	public String mProjectName          		  = "";
	public String mProjectId            		  = "";
	public String mDealerId             		  = "0";
    public obj_dealer mDealerInfo                 = null;
	public String mModified             		  = "";
	public String mCreated              		  = "";
	
	/**
	 * Written under the shoppingList key by toString.
	 */
	public ArrayList<shopping_list_item> shopping_list = new ArrayList<shopping_list_item>();
	
	public LoudArrayList<obj_project_img> mImages = new LoudArrayList<obj_project_img>();
	
	/**
	 * Each stage's first constructor argument is its key in the status JSON and its lookup name in
	 * getStageByName.
	 */
	public stage 		  mAddImage      				  = new stage("addImage"      , 0, 0);
	public stage 		  mColourise     				  = new stage("colourize"     , 0, 0);
	public stage 		  mAddProducts   				  = new stage("addProducts"   , 0, 0);
	public stage 		  mDealerSendList				  = new stage("dealerAssigned", 0, 0);
	public stage 		  mComplete      				  = new stage("complete"      , 0, 0);
	/**
	 * The constructor sets it to the five stage fields in order. Those fields are public and
	 * getCopy and copyInto reassign them, so the methods below rebuild the array before they
	 * iterate over it.
	 */
	public stage[] 		  stage_ref;
	
	/**
	 * Returns a new project whose fields point to the same lists, images, dealer object and stage
	 * objects as this one, so a change to an image or stage through either project shows in both.
	 */
	public obj_project getCopy(){
		obj_project ret = new obj_project();
		ret.mProjectName  = this.mProjectName;
		ret.mProjectId    = this.mProjectId;
		ret.mDealerId     = this.mDealerId;
        ret.mDealerInfo   = this.mDealerInfo;
		ret.mModified     = this.mModified;
		ret.mCreated      = this.mCreated;
		ret.shopping_list = this.shopping_list;
		ret.mImages 	  = this.mImages;
		ret.mAddImage     = this.mAddImage;
		ret.mColourise    = this.mColourise;
		ret.mAddProducts  = this.mAddProducts;
		ret.mDealerSendList = this.mDealerSendList;
		ret.mComplete     = this.mComplete;
		ret.stage_ref     = this.stage_ref; 
		return ret;
	}

	/**
	 * Overwrites every field of the given project with this project's references, sharing the same
	 * lists and stage objects rather than duplicating them.
	 */
	public void copyInto(obj_project project){
		project.mProjectName  = this.mProjectName;
		project.mProjectId    = this.mProjectId;
		project.mDealerId     = this.mDealerId;
        project.mDealerInfo   = this.mDealerInfo;
		project.mModified     = this.mModified;
		project.mCreated      = this.mCreated;
		project.shopping_list = this.shopping_list;
		project.mImages 	  = this.mImages;
		project.mAddImage     = this.mAddImage;
		project.mColourise    = this.mColourise;
		project.mAddProducts  = this.mAddProducts;
		project.mDealerSendList = this.mDealerSendList;
		project.mComplete     = this.mComplete;
		project.stage_ref     = this.stage_ref;
	}
	
	/**
	 * Java runs the field initializers before the constructor body, so all five stage objects
	 * already exist when the array is built here.
	 */
	public obj_project(){
		stage_ref						  = new stage[]{mAddImage, mColourise, mAddProducts, mDealerSendList, mComplete};
	}
	
	/**
	 * Returns one more than the largest numeric image id, or "0" when there are no images; ids "2"
	 * and "5" give "6". A non-numeric mId throws NumberFormatException.
	 */
	public String getNextID(){
		int next_id = 0;
		for(obj_project_img img : this.mImages){
			if(Integer.parseInt(img.mId) >= next_id){
				next_id = Integer.parseInt(img.mId) +1;
			}
		}
		return ""+next_id;
	}
	
	public obj_project_img getImageById(String id){
		for(obj_project_img img : this.mImages){
			if(img.mId.equals(id)){
				return img;
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds stage_ref from the current fields, then returns the first stage with the given
	 * name, such as "colourize", or null if no stage has it.
	 */
	public stage getStageByName(String name){
		stage_ref = new stage[]{mAddImage, mColourise, mAddProducts, mDealerSendList, mComplete};
		for(stage in_stage : stage_ref){
			if(in_stage.name.equals(name)){
				return in_stage;
			}
		}
		return null;
	}
	
	/**
	 * Creates a project with only the name set; ids, dates and stages keep their defaults.
	 */
	public static obj_project initEmpty(String project_name){
		obj_project project = new obj_project ();
		project.mProjectName = project_name;
		return project;
	}
	
	/**
	 * Orders projects by mModified descending, the same way images are ordered; both values must
	 * parse as long.
	 */
	@Override
	public int compareTo(obj_project another) {
		return (int)(Long.parseLong(another.mModified) - Long.parseLong(this.mModified));
	}
	
	/**
	 * Serializes project-level fields and stage status, without images or the shopping list. An
	 * exception stops filling early, but the partial JSON is still returned.
	 */
	public String getMeta(){

        JSONObject metaData = new JSONObject();
        try{
            metaData.put ("title"      		  , this.mProjectName);
            metaData.put ("id"      		  , this.mProjectId);
            metaData.put ("dealerid"		  , this.mDealerId);
            metaData.put ("dealerInfo"        , this.mDealerInfo);
            metaData.put ("modified"		  , this.mModified);
            metaData.put ("created"      	  , this.mCreated);
            // status maps each stage name to an object with its counters, e.g. "colourize":
            // {"min":1,"full":0}.
            metaData.put ("status"			  , new JSONObject());
  
        	stage_ref = new stage[]{mAddImage, mColourise, mAddProducts, mDealerSendList, mComplete};
        	for(stage in_stage : stage_ref){
        		metaData.getJSONObject("status")
        		.put(in_stage.name, new JSONObject());
        		
        		metaData.getJSONObject("status")
        		.getJSONObject(in_stage.name)
        		.put("min",in_stage.min);
        		
        		metaData.getJSONObject("status")
        		.getJSONObject(in_stage.name)
        		.put("full",in_stage.full);
        	}
            
            

        }
        catch(Exception e){}
        return metaData.toString();
	}
	
	/**
	 * Produces the full project JSON: project fields, stage status, every image with its areas and
	 * corners, and the shopping list. Any exception while building makes it return the literal
	 * string "null".
	 */
	@Override
	public String toString(){
		 try{
			JSONObject project_meta = new JSONObject();
	        
	        project_meta.put ("id"			, this.mProjectId);
	        project_meta.put ("title"		, this.mProjectName);
	        project_meta.put ("dealerid"	, this.mDealerId);
            project_meta.put ("dealerInfo"  , this.mDealerInfo);
	        project_meta.put ("status"		, new JSONObject());
	        
	        stage_ref = new stage[]{mAddImage, mColourise, mAddProducts, mDealerSendList, mComplete};
	        for(stage in_stage : stage_ref){
	        	project_meta.getJSONObject("status")
	        	.put(in_stage.name, new JSONObject());
	        	
	        	project_meta.getJSONObject("status")
	        	.getJSONObject(in_stage.name)
	        	.put("min",in_stage.min);
	        	
	        	project_meta.getJSONObject("status")
	        	.getJSONObject(in_stage.name)
	        	.put("full",in_stage.full);
	        }
	        
	        project_meta.put ("modified"	, this.mModified);
	        project_meta.put ("created"		, this.mCreated);
	        
	        
	        project_meta.put ("images", new JSONArray ());
	
	        for (obj_project_img proj_img : this.mImages) {
	            JSONObject img_meta = new JSONObject();
	            img_meta.put ("id", proj_img.mId);
	            img_meta.put ("title", proj_img.mTitle);

	            //libimgid is written on the project itself, not on the image
	            project_meta.put ("libimgid", proj_img.mLibImgId);

	            img_meta.put ("wasInspirational", proj_img.mInspirational ? "1" : "0");
	            img_meta.put ("areaUniqueIdx", proj_img.mUniqueIdx);
	            img_meta.put ("modified", proj_img.mModified);
	            img_meta.put ("created", proj_img.mCreated);
	            img_meta.put ("width", proj_img.mWidth);
	            img_meta.put ("height", proj_img.mHeight);

	            //add areas
	            img_meta.put ("areas", new JSONArray ());
	            // Areas are written with the same keys as the area's getMeta, with corners as
	            // {x,y} objects.
	            for (obj_project_img_area area : proj_img.mAreas) {
	                JSONObject area_meta = new JSONObject ();
	                area_meta.put ("colourid", area.colourid);
	                area_meta.put ("paletteid", area.paletteid);
	                area_meta.put ("estimatedArea", area.estimatedArea);
	                area_meta.put ("a_id", area.a_id);
	                area_meta.put ("name", area.name);
	                area_meta.put ("prod_grp", area.prod_grp);
	                area_meta.put ("alg", area.alg);
	                area_meta.put ("autoLevel", area.autoLevel);
	                area_meta.put ("hideChildren", area.hideChildren ? "1" : "0");
	                area_meta.put ("level", area.level);
	                area_meta.put ("locked", area.locked ? "1" : "0");
	                area_meta.put ("offsetRelU", area.offsetRelU);
	                area_meta.put ("offsetRelV", area.offsetRelV);
	                area_meta.put ("parent_id", area.parent_id);
	                area_meta.put ("rotation", area.rotation);
	                area_meta.put ("scaleX", area.scaleX);
	                area_meta.put ("scaleY", area.scaleY);
	                area_meta.put ("textureFilter", area.textureFilter);
	                area_meta.put ("prod_check", area.mCheckProduct);
	                area_meta.put ("assoc_prod_id", area.mAssocProduct.getId());

	                area_meta.put ("corners", new JSONArray ());
	                for (Point corner : area.corners) {
	                    JSONObject corner_meta = new JSONObject ();
	                    corner_meta.put ("x", corner.x);
	                    corner_meta.put ("y", corner.y);
	                    area_meta.getJSONArray ("corners").put (corner_meta);
	                }

	                img_meta.getJSONArray ("areas").put (area_meta);
	            }

	            project_meta.getJSONArray ("images").put (img_meta);
	        }

	        project_meta.put ("shoppingList", new JSONArray());

	        // Each item is written with its productid, imageid and areaid strings.
	        for(shopping_list_item item : this.shopping_list){
	            JSONObject shopping_item = new JSONObject();
	            shopping_item.put ("productid", item.productid);
	            shopping_item.put ("imageid", item.imageid);
	            shopping_item.put ("areaid", item.areaid);

	            project_meta.getJSONArray ("shoppingList").put (shopping_item);
	        }


	        return project_meta.toString();
		 } catch(Exception e){ }
		 
		 return "null";
	}
}
