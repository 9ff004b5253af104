/*
 * Stores offline colour-design projects as one JSON master file plus a folder of bitmap files, and
 * rebuilds obj_project objects from them. The master file holds a top-level "UAI" counter and one
 * object per project keyed by its id; each project holds its own "UAI" counter for image ids, a
 * "__status" block per stage and an "__images" object, and each image holds a "UAI" counter for
 * area ids and an "__areas" object. Every writer parses the whole file, edits the tree and writes
 * the whole file back, so nested helpers such as add_image and add_area each do their own read and
 * write and need their parent entry already on disk. check() creates the file and folder that
 * every other method reads from; load_project and load_projects rebuild objects, regenerate
 * per-image mask files when absent and recompute stage flags through checkStages.
 */
package com.norretix.colourdesign.package_data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dc;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.class_utils;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and share the two path fields below, so every call in the app works on
 * the same master file and image folder.
 */
public class data_offline_project_handler_json
{
    private static final String split_char = "_split_here_";
    /**
     * Resolved once when the class loads, from the cache manager's offline path; check()
     * recomputes both, so a path changed after class loading takes effect only once check() has
     * run.
     */
    public static String __MASTER_FILE = DataStore.get().getCacheManager().offlineProjectsCachePath + "offline_projects_master.pjson";
    /**
     * store_image appends file names straight onto this value, so the trailing slash is needed.
     */
    public static String __IMAGE_FOLDER = DataStore.get().getCacheManager().offlineProjectsCachePath + "offline_projects_images/";

    // STAGES
    private static final String[] __STAGES = {
            "addImage",
            "colourize",
            "addProducts",
            "dealerAssigned",
            "complete"
    };

    /**
     * Deletes the master file and the whole image folder, each only if present. Afterwards check()
     * has to run again before any reader or writer, since they all parse __MASTER_FILE. The
     * mask_data_*.json files written beside the master file under the cache path are outside both
     * targets and stay.
     */
    public static void nuke()
    {
        File nuke_file = new File(__MASTER_FILE);
        File nuke_image_folder = new File(__IMAGE_FOLDER);

        if(nuke_file.exists())
        {
            Log.e("[ OFFLINE PROJECTS ]", "Preparing nuke for master file...");
            file_utils.deleteDirectory(nuke_file);
            Log.e("[ OFFLINE PROJECTS ]", "Nuke detonated");
        }
        if(nuke_image_folder.exists())
        {
            Log.e("[ OFFLINE PROJECTS ]", "Preparing nuke for images folder...");
            file_utils.deleteDirectory(nuke_image_folder);
            Log.e("[ OFFLINE PROJECTS ]", "Nuke detonated");
        }
    }

    /**
     * Refreshes both paths, then creates the master file and image folder when they do not exist;
     * existing content is never overwritten.
     */
    public static void check()
    {
        __MASTER_FILE = DataStore.get().getCacheManager().offlineProjectsCachePath + "offline_projects_master.pjson";
        __IMAGE_FOLDER = DataStore.get().getCacheManager().offlineProjectsCachePath + "offline_projects_images/";

        File check = new File(__MASTER_FILE);

        if(!check.exists())
        {
            // The seed holds only the counter, so the file starts with no projects and the first
            // id handed out by the creators is "0".
            file_utils.writeToFile(__MASTER_FILE, "{\"UAI\": \"0\"}");
        }
        check = new File(__IMAGE_FOLDER);
        if(!check.exists())
        {
            // mkdir creates only the last folder level, so the offline cache folder itself must
            // already exist; its boolean result is not checked.
            check.mkdir();
        }
    }

    /**
     * Adds an empty object under the given name, replacing any entry already stored under that
     * key. It neither draws an id from the top-level "UAI" counter nor fills in any of the "__"
     * fields that the loaders read.
     */
    public static void create_new_project(String _name) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.put(_name, new JSONObject());
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Creates a project with default fields under the next id from the top-level counter. Example:
     * with "UAI" at "4", the project is stored under key "4", gets "__project_id" "4", and the
     * counter becomes "5"; the project's own "UAI" starts at "0" for its image ids.
     */
    public static void create_blank_project(String project_name, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.put(master_json.getString("UAI"), new JSONObject());
        JSONObject new_obj = master_json.getJSONObject(master_json.getString("UAI"));
        new_obj.put("UAI", "0");
        new_obj.put("__project_name", project_name);
        new_obj.put("__project_id", master_json.getString("UAI"));
        // Counters are kept as strings and parsed at each use; a non-numeric value throws
        // NumberFormatException here, before anything is written.
        master_json.put("UAI", "" + (Integer.parseInt(master_json.getString("UAI")) + 1));
        new_obj.put("__project_group", "ie");
        new_obj.put("__dealer_id", "0");
        // "[]" does not start with "{", so load_project and load_projects leave it as a string and
        // build no dealer for this project.
        new_obj.put("__dealer_info", "[]");
        new_obj.put("__modified", "" + System.currentTimeMillis());
        new_obj.put("__created", "" + System.currentTimeMillis());
        new_obj.put("__library_image_id", "n/a");
        // Every stage in __STAGES starts with "__min" and "__full" as the string "0"; the loaders'
        // getInt calls read them back as 0.
        new_obj.put("__status", new JSONObject());
        for(String s : __STAGES)
        {
            new_obj.getJSONObject("__status").put(s, new JSONObject());
            new_obj.getJSONObject("__status").getJSONObject(s).put("__min", "0");
            new_obj.getJSONObject("__status").getJSONObject(s).put("__full", "0");
        }
        new_obj.put("__images", new JSONObject());
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        // Only the first callback is notified, with no argument, and only after the file has been
        // written.
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            dataOfflineCallbacks[0].completed();
        }
    }

    /**
     * Sets the dealer id and refreshes "__modified" on an existing project; if no entry exists
     * under mProjectId, getJSONObject throws before anything is written.
     */
    public static void assign_dealer(obj_project _project, String _dealer_id) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        JSONObject target = master_json.getJSONObject(_project.mProjectId);
        target.put("__modified", "" + System.currentTimeMillis());
        target.put("__dealer_id", _dealer_id);
        // Dealer details are stored as a JSON string rather than a nested object; the loaders
        // parse it back when it starts with "{". If mDealerInfo is null or building the details
        // throws, the previous "__dealer_info" value stays, while the dealer id and modified time
        // are still saved.
        if(_project.mDealerInfo != null)
        {
            try
            {
                JSONObject dealer_json = new JSONObject();
                dealer_json.put("type", _project.mDealerInfo.getType());
                dealer_json.put("title", _project.mDealerInfo.getTitle());
                dealer_json.put("phone", _project.mDealerInfo.getPhone());
                dealer_json.put("email", _project.mDealerInfo.getEmail());
                dealer_json.put("address", _project.mDealerInfo.getAddress());
                dealer_json.put("store_hours", _project.mDealerInfo.getHours());
                dealer_json.put("lat", _project.mDealerInfo.getLat());
                dealer_json.put("lng", _project.mDealerInfo.getLng());

                target.put("__dealer_info", dealer_json.toString());
            }
            catch(Exception e)
            {

            }
        }
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Replaces each stage block in "__status" with the min and full values of the project's stage
     * objects, in __STAGES order, then notifies the callback if one is given. getStageByName has
     * to return a stage for every name in __STAGES, or a NullPointerException is thrown before the
     * write.
     */
    public static void update_stages(obj_project _project, data_offline_callbacks dataOfflineCallbacks) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        JSONObject target = master_json.getJSONObject(_project.mProjectId);
        for(String s : __STAGES)
        {
            target.getJSONObject("__status").put(s, new JSONObject());
            target.getJSONObject("__status").getJSONObject(s).put("__min", _project.getStageByName(s).min);
            target.getJSONObject("__status").getJSONObject(s).put("__full", _project.getStageByName(s).full);
        }
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        if(dataOfflineCallbacks != null)
        {
            dataOfflineCallbacks.completed();
        }
    }

    /**
     * Stores an in-memory project as a new entry: it takes the next top-level id, overwrites
     * mProjectId with it, writes the project fields and stages, then adds every image through
     * add_image. duplicate_project uses it, so the images come from load_project and are re-saved
     * with fresh image ids under the new project.
     */
    public static void create_project_copy(obj_project _project, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        // PULL MASTER JSON OBJECT
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.put(master_json.getString("UAI"), new JSONObject());
        JSONObject new_obj = master_json.getJSONObject(master_json.getString("UAI"));

        // SET PROJECT ID
        _project.mProjectId = master_json.getString("UAI");

        // INCREMENT PROJECT ID
        master_json.put("UAI", "" + (Integer.parseInt(master_json.getString("UAI")) + 1));

        // FLESH OUT
        new_obj.put("UAI", "0");
        new_obj.put("__project_name", _project.mProjectName);
        new_obj.put("__project_id", _project.mProjectId);
        // The dealer id is stored as given; checkStages later treats "0", "" and "n/a" as no
        // dealer.
        new_obj.put("__dealer_id", _project.mDealerId);
        if(_project.mDealerInfo != null)
        {
            try
            {
                JSONObject dealer_json = new JSONObject();
                dealer_json.put("type", _project.mDealerInfo.getType());
                dealer_json.put("title", _project.mDealerInfo.getTitle());
                dealer_json.put("phone", _project.mDealerInfo.getPhone());
                dealer_json.put("email", _project.mDealerInfo.getEmail());
                dealer_json.put("address", _project.mDealerInfo.getAddress());
                dealer_json.put("store_hours", _project.mDealerInfo.getHours());
                dealer_json.put("lat", _project.mDealerInfo.getLat());
                dealer_json.put("lng", _project.mDealerInfo.getLng());

                new_obj.put("__dealer_info", dealer_json.toString());
            }
            catch(Exception e)
            {
            }
        }
        new_obj.put("__modified", "" + System.currentTimeMillis());
        new_obj.put("__created", "" + System.currentTimeMillis());
        // STAGES
        new_obj.put("__status", new JSONObject());
        for(String s : __STAGES)
        {
            new_obj.getJSONObject("__status").put(s, new JSONObject());
            new_obj.getJSONObject("__status").getJSONObject(s).put("__min", _project.getStageByName(s).min);
            new_obj.getJSONObject("__status").getJSONObject(s).put("__full", _project.getStageByName(s).full);
        }
        // IMAGES
        new_obj.put("__images", new JSONObject());

        // WRITE TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        // Images are added in reverse list order, so the last image in the list gets the new
        // project's first image id "0"; the second reverse restores the caller's list order.
        // add_image also replaces each image's mId as it goes.
        Collections.reverse(_project.mImages);
        // DUMP THE IMAGES DOWN
        for(obj_project.obj_project_img _i : _project.mImages)
        {
            // Each add_image call re-reads and rewrites the master file, which is why the project
            // entry had to be written first. Areas keep their a_id values, because add_area draws
            // a new id only when a_id is empty.
            add_image(_project, _i);
        }
        Collections.reverse(_project.mImages);
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            // Only the first callback is told, and it receives the new project id.
            dataOfflineCallbacks[0].completed(_project.mProjectId);
        }
    }

    /**
     * Same storage steps as create_project_copy, but images are added in their list order, so the
     * first image in mImages gets id "0", the next "1", and so on. mProjectId on the passed
     * project is replaced by the new top-level id.
     */
    public static void create_project(obj_project _project, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        // PULL MASTER JSON OBJECT
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.put(master_json.getString("UAI"), new JSONObject());
        JSONObject new_obj = master_json.getJSONObject(master_json.getString("UAI"));

        // SET PROJECT ID
        _project.mProjectId = master_json.getString("UAI");

        // INCREMENT PROJECT ID
        master_json.put("UAI", "" + (Integer.parseInt(master_json.getString("UAI")) + 1));
        
        Log.e("[ AYE ]", "Creating");
        
        // FLESH OUT
        new_obj.put("UAI", "0");
        new_obj.put("__project_name", _project.mProjectName);
        new_obj.put("__project_id", _project.mProjectId);
        new_obj.put("__dealer_id", _project.mDealerId);
        if(_project.mDealerInfo != null)
        {
            try
            {
                JSONObject dealer_json = new JSONObject();
                dealer_json.put("type", _project.mDealerInfo.getType());
                dealer_json.put("title", _project.mDealerInfo.getTitle());
                dealer_json.put("phone", _project.mDealerInfo.getPhone());
                dealer_json.put("email", _project.mDealerInfo.getEmail());
                dealer_json.put("address", _project.mDealerInfo.getAddress());
                dealer_json.put("store_hours", _project.mDealerInfo.getHours());
                dealer_json.put("lat", _project.mDealerInfo.getLat());
                dealer_json.put("lng", _project.mDealerInfo.getLng());

                new_obj.put("__dealer_info", dealer_json.toString());
            }
            catch(Exception e)
            {
            }
        }
        new_obj.put("__modified", "" + System.currentTimeMillis());
        new_obj.put("__created", "" + System.currentTimeMillis());
        // STAGES
        new_obj.put("__status", new JSONObject());
        for(String s : __STAGES)
        {
            new_obj.getJSONObject("__status").put(s, new JSONObject());
            new_obj.getJSONObject("__status").getJSONObject(s).put("__min", _project.getStageByName(s).min);
            new_obj.getJSONObject("__status").getJSONObject(s).put("__full", _project.getStageByName(s).full);
        }
        // IMAGES
        new_obj.put("__images", new JSONObject());

        // WRITE TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());

        // DUMP THE IMAGES DOWN
        for(obj_project.obj_project_img _i : _project.mImages)
        {
            Log.e("[ AYE ]", "Adding Image");
            // add_image reads the project entry from disk, so this loop has to stay after the
            // write above.
            add_image(_project, _i);
        }
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            dataOfflineCallbacks[0].completed(_project.mProjectId);
        }
    }

    /**
     * Writes a bitmap into __IMAGE_FOLDER and returns the path, or "" when the write throws, which
     * includes a null bitmap. Example: project "3", image "0", postfix "_thumb" gives
     * __IMAGE_FOLDER + "3_0_thumb.jpg". A successful write replaces any file already at that path.
     */
    public static String store_image(String postfix, String project_id, String image_id, Bitmap bitmap)
    {
        String _path = __IMAGE_FOLDER + project_id + "_" + image_id + postfix + ".jpg";
        try
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(_path));
        }
        catch(Exception e)
        {
            return "";
        }
        return _path;
    }

    /**
     * Adds one image under the project's "__images": it draws the next id from the project's "UAI"
     * counter and writes it into _image.mId, saves the full, thumbnail and (for non-inspirational
     * images) unmodified bitmaps through store_image, copies mask data into the entry, writes the
     * master file, then adds each area with add_area. The project entry must already exist on disk
     * under mProjectId.
     */
    public static void add_image(obj_project _project, obj_project.obj_project_img _image, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        Log.e("[ AYE ]", "Reading from master");
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // A project whose "__images" is a JSON array is switched to an empty object so images can
        // be keyed by id; any array content is dropped.
        if(master_json.getJSONObject(_project.mProjectId).get("__images") instanceof JSONArray)
        {
            master_json.getJSONObject(_project.mProjectId).put("__images", new JSONObject());
        }
        JSONObject target = master_json.getJSONObject(_project.mProjectId).getJSONObject("__images");

        // Example: with the project's "UAI" at "2", the image gets id "2" and the counter becomes
        // "3".
        _image.mId = master_json.getJSONObject(_project.mProjectId).getString("UAI");
        master_json.getJSONObject(_project.mProjectId).put("UAI", "" + (Integer.parseInt(master_json.getJSONObject(_project.mProjectId).getString("UAI")) + 1));
        master_json.getJSONObject(_project.mProjectId).put("__modified", "" + System.currentTimeMillis());
        // CREATE NEW IMAGE
        JSONObject new_img_obj = new JSONObject();
        new_img_obj.put("UAI", "0");
        new_img_obj.put("__image_id", _image.mId);
        master_json.getJSONObject(_project.mProjectId).put("UAI", "" + (Integer.parseInt(_image.mId) + 1));

        // STORE IMAGES
        if(_image.full == null)
        {
            // With no bitmap held, the full image is decoded from mFullPath, or from the cache's
            // temp "full.jpg" when that path is empty. A full bitmap has to be obtained here when
            // no thumbnail is held, because the sizing below calls getWidth on it.
            try
            {
                if(_image.mFullPath.equals(""))
                {
                    _image.full = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "full.jpg");
                }
                else
                {
                    _image.full = BitmapFactory.decodeFile(_image.mFullPath);
                }
            }
            catch(Exception e)
            {
                Log.e("[ AYE ]", "Yo");
                e.printStackTrace();
            }
        }
        new_img_obj.put("__image_full", store_image("_full", _project.mProjectId, new_img_obj.getString("__image_id"), _image.full));
        // Without a thumbnail one is scaled from the full bitmap so its longer side equals
        // mProjectThumbSize and the aspect ratio is kept. With a thumb size of 200: 2000x1000
        // gives 200x100, 1000x2000 gives 100x200, a square 1000x1000 takes both else branches and
        // gives 200x200, and 3000x1000 gives 200x66 because the int cast truncates 66.67.
        if(_image.thumbnail == null)
        {
            int thumb_width;
            int thumb_height;
            if(_image.full.getWidth() > _image.full.getHeight())
            {
                thumb_width = global_static_vars.mProjectThumbSize;
            }
            else
            {
                thumb_width = (int) (global_static_vars.mProjectThumbSize / ((double) _image.full.getHeight() / (double) _image.full.getWidth()));
            }
            if(_image.full.getHeight() > _image.full.getWidth())
            {
                thumb_height = global_static_vars.mProjectThumbSize;
            }
            else
            {
                thumb_height = (int) (global_static_vars.mProjectThumbSize / ((double) _image.full.getWidth() / (double) _image.full.getHeight()));
            }
            // The scaled bitmap is only handed to store_image; it is not kept on _image.
            new_img_obj.put("__image_thumb", store_image("_thumb", _project.mProjectId, new_img_obj.getString("__image_id"), Bitmap.createScaledBitmap(_image.full, thumb_width, thumb_height, false)));
        }
        else
        {
            new_img_obj.put("__image_thumb", store_image("_thumb", _project.mProjectId, new_img_obj.getString("__image_id"), _image.thumbnail));
        }
        // Inspirational images skip the unmodified copy here and the mask data further down.
        if(!_image.mInspirational)
        {
            if(_image.unmodded == null)
            {
                try
                {
                    // The unmodified bitmap follows the same rule as the full one, falling back to
                    // the cache's temp "unmod.jpg" when mUnmoddedPath is empty; an exception is
                    // logged and the save carries on.
                    if(_image.mUnmoddedPath.equals(""))
                    {
                        _image.unmodded = BitmapFactory.decodeFile(DataStore.get().getCacheManager().tempFilePath + "unmod.jpg");
                    }
                    else
                    {
                        _image.unmodded = BitmapFactory.decodeFile(_image.mUnmoddedPath);
                    }
                }
                catch(Exception e)
                {
                    Log.e("[ AYE ]", "Unmodded error");
                    e.printStackTrace();
                }
            }
            new_img_obj.put("__image_unmodded", store_image("_unmod", _project.mProjectId, new_img_obj.getString("__image_id"), _image.unmodded));
            // Recycling frees pixel memory now that the files are written; a null bitmap throws
            // and ends the block, and that exception is ignored.
            try
            {
                _image.full.recycle();
                _image.thumbnail.recycle();
                _image.unmodded.recycle();
            }
            catch(Exception e)
            {
            }
        }
        else
        {
            try
            {
                _image.full.recycle();
                _image.thumbnail.recycle();
            }
            catch(Exception e)
            {
            }
        }

        // OTHER BITS
        new_img_obj.put("__image_name", _image.mTitle);
        // Flags are stored as the strings "1" and "0"; the loaders treat only "1" as true.
        new_img_obj.put("__image_was_insp", (_image.mInspirational) ? "1" : "0");
        new_img_obj.put("__image_area_unique_idx", _image.mUniqueIdx);
        new_img_obj.put("__image_group", _image.mImageGroup);
        new_img_obj.put("__library_image_id", _image.mLibImgId);
        new_img_obj.put("__modified", "" + System.currentTimeMillis());
        new_img_obj.put("__created", "" + System.currentTimeMillis());
        new_img_obj.put("__image_width", _image.mWidth);
        new_img_obj.put("__image_height", _image.mHeight);
        // For non-inspirational images the mask width, height, headers and lengths are copied into
        // the entry. When mMaskDataPath is set they are first read from that file's "mask" object,
        // where "0" holds the headers and "1" the lengths; otherwise the values already on _image
        // are used. A failure here leaves some or all mask keys off the entry without stopping the
        // save.
        try
        {
            if(!_image.mInspirational)
            {
                if(!_image.mMaskDataPath.equals(""))
                {
                    // PULL DATA FROM MASK FILE
                    // GENERATE A JSONOBJECT TO READ FROM
                    JSONObject mask_json = new JSONObject(file_utils.readFromFile(_image.mMaskDataPath)).getJSONObject("mask");

                    // PULL THE MASK DATA
                    _image.mask_width = mask_json.getInt("width");
                    _image.mask_height = mask_json.getInt("height");
                    _image.mask_headers = array_utils.convertJsonToInt(mask_json.getJSONArray("0"));
                    _image.mask_lengths = array_utils.convertJsonToInt(mask_json.getJSONArray("1"));
                }
                new_img_obj.put("__mask_width", _image.mask_width);
                new_img_obj.put("__mask_height", _image.mask_height);
                // Lengths are stored under "__mask_amounts"; the loaders put that array back under
                // "1" when they rebuild a mask file.
                new_img_obj.put("__mask_amounts", array_utils.convertIntToJson(_image.mask_lengths));
                new_img_obj.put("__mask_headers", array_utils.convertIntToJson(_image.mask_headers));
            }
        }
        catch(Exception e)
        {
        }

        // Areas start empty and are filled by add_area after this write, because add_area reads
        // the image entry from disk.
        new_img_obj.put("__areas", new JSONObject());
        target.put(_image.mId, new_img_obj);
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        // Areas are written in list order; any area with an empty a_id takes the next id from this
        // image's counter.
        for(obj_project.obj_project_img_area at : _image.mAreas)
        {
            add_area(_project, _image, at);
        }
        // The image object leaves this method without bitmaps or mask arrays; code that needs them
        // later has to decode the stored files again.
        _image.full = null;
        _image.thumbnail = null;
        _image.unmodded = null;
        _image.mask_lengths = null;
        _image.mask_headers = null;
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            dataOfflineCallbacks[0].completed();
        }
    }

    /**
     * Rewrites an existing image entry from the in-memory image: bitmaps are saved again under the
     * same file names, mask data goes both into the entry and into
     * mask_data_<project>_<image>.json, and the areas are rebuilt from _image.mAreas. The entry is
     * edited in place, so keys not set here, such as "__library_image_id", keep their stored
     * values. Unlike add_image it draws no new image id and does not clear the image's bitmaps.
     */
    public static void alter_image(obj_project _project, obj_project.obj_project_img _image, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        JSONObject target = master_json.getJSONObject(_project.mProjectId).getJSONObject("__images");
        master_json.getJSONObject(_project.mProjectId).put("__modified", "" + System.currentTimeMillis());

        // FETCH EXISTING IMAGE
        JSONObject new_img_obj = target.getJSONObject(_image.mId);
        // The image's area counter is kept, defaulting to "0" when absent, so areas added later
        // keep getting ids after the existing ones.
        new_img_obj.put("UAI", new_img_obj.optString("UAI", "0"));
        new_img_obj.put("__image_id", _image.mId);
        new_img_obj.put("__image_group", _image.mImageGroup);

        // STORE IMAGES
        new_img_obj.put("__image_thumb", store_image("_thumb", _project.mProjectId, new_img_obj.getString("__image_id"), _image.thumbnail));
        new_img_obj.put("__image_full", store_image("_full", _project.mProjectId, new_img_obj.getString("__image_id"), _image.full));
        if(!_image.mInspirational)
        {
            new_img_obj.put("__image_unmodded", store_image("_unmod", _project.mProjectId, new_img_obj.getString("__image_id"), _image.unmodded));
            new_img_obj.put("__mask_width", _image.mask_width);
            new_img_obj.put("__mask_height", _image.mask_height);
            new_img_obj.put("__mask_amounts", array_utils.convertIntToJson(_image.mask_lengths));
            new_img_obj.put("__mask_headers", array_utils.convertIntToJson(_image.mask_headers));
            JSONObject mask_store_json = new JSONObject();
            mask_store_json.put("mask", new JSONObject());
            mask_store_json.getJSONObject("mask").put("width", _image.mask_width);
            mask_store_json.getJSONObject("mask").put("height", _image.mask_height);
            mask_store_json.getJSONObject("mask").put("0", array_utils.convertIntToJson(_image.mask_headers));
            mask_store_json.getJSONObject("mask").put("1", array_utils.convertIntToJson(_image.mask_lengths));
            // Writing the mask file here keeps it in step with the entry; the loaders rebuild it
            // from the entry only when the file is missing.
            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + _project.mProjectId + "_" + _image.mId + ".json", mask_store_json.toString());
        }

        // OTHER BITS
        new_img_obj.put("__image_name", _image.mTitle);
        new_img_obj.put("__image_was_insp", (_image.mInspirational) ? "1" : "0");
        new_img_obj.put("__image_area_unique_idx", _image.mUniqueIdx);
        new_img_obj.put("__modified", "" + System.currentTimeMillis());
        // "__created" is reset to the current time here, as well as "__modified".
        new_img_obj.put("__created", "" + System.currentTimeMillis());
        new_img_obj.put("__image_width", _image.mWidth);
        new_img_obj.put("__image_height", _image.mHeight);
        // Replacing "__areas" drops any stored area no longer in _image.mAreas; the loop below
        // writes back the rest, each keeping its a_id.
        new_img_obj.put("__areas", new JSONObject());
        target.put(_image.mId, new_img_obj);
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        for(obj_project.obj_project_img_area at : _image.mAreas)
        {
            add_area(_project, _image, at);
        }
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            dataOfflineCallbacks[0].completed();
        }
    }

    /**
     * Writes one area into an image's "__areas" keyed by its a_id, replacing any area already
     * under that key. The project and image entries must already be on disk, or getJSONObject
     * throws before anything is written.
     */
    public static void add_area(obj_project project, obj_project.obj_project_img _image, obj_project.obj_project_img_area _area, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        JSONObject target = master_json.getJSONObject(project.mProjectId).getJSONObject("__images").getJSONObject(_image.mId).getJSONObject("__areas");
        // An empty a_id takes the image counter's value and the counter moves on: with the counter
        // at "0" the area gets "0" and the counter becomes "1". An area that already has an id
        // leaves the counter unchanged.
        if(_area.a_id.equals(""))
        {
            _area.a_id = master_json.getJSONObject(project.mProjectId).getJSONObject("__images").getJSONObject(_image.mId).getString("UAI");
            master_json.getJSONObject(project.mProjectId).getJSONObject("__images").getJSONObject(_image.mId).put("UAI", "" + (Integer.parseInt(_area.a_id) + 1));
        }
        // CREATE NEW AREA
        JSONObject new_area_obj = new JSONObject();
        new_area_obj.put("__area_id", _area.a_id);
        new_area_obj.put("__area_name", _area.name);
        new_area_obj.put("__colour_id", _area.colourid);
        new_area_obj.put("__palette_id", _area.paletteid);
        new_area_obj.put("__estimated_area", _area.estimatedArea);
        new_area_obj.put("__estimated_width", _area.estimatedWidth);
        new_area_obj.put("__estimated_height", _area.estimatedHeight);
        new_area_obj.put("__prod_group", _area.prod_grp);
        new_area_obj.put("__alg", _area.alg);
        new_area_obj.put("__auto_level", _area.autoLevel);
        new_area_obj.put("__hide_children", (_area.hideChildren) ? "1" : "0");
        new_area_obj.put("__level", _area.level);
        new_area_obj.put("__locked", (_area.locked) ? "1" : "0");
        new_area_obj.put("__offset_rel_u", _area.offsetRelU);
        new_area_obj.put("__offset_rel_v", _area.offsetRelV);
        new_area_obj.put("__alg_x", _area.algX);
        new_area_obj.put("__parent_id", _area.parent_id);
        new_area_obj.put("__rotation", _area.rotation);
        new_area_obj.put("__scale_x", _area.scaleX);
        new_area_obj.put("__scale_y", _area.scaleY);
        new_area_obj.put("__hot_x", _area.hotspot_x);
        new_area_obj.put("__hot_y", _area.hotspot_y);
        new_area_obj.put("__texture_filter", _area.textureFilter);
        // mAssocProduct must not be null, since its id is read here; the loaders fill it with an
        // empty product when a stored id is unknown.
        new_area_obj.put("__assoc_product_id", _area.mAssocProduct.getId());
        new_area_obj.put("__assoc_product_check", (_area.mCheckProduct) ? "1" : "0");
        // Corners become an ordered array of {"__x", "__y"} objects, so the loaders rebuild the
        // Point array in the same order.
        new_area_obj.put("__corners", new JSONArray());
        for(Point p : _area.corners)
        {
            JSONObject point_obj = new JSONObject();
            point_obj.put("__x", p.x);
            point_obj.put("__y", p.y);
            new_area_obj.getJSONArray("__corners").put(point_obj);
        }
        new_area_obj.put("__bounds", new JSONObject());
        // bounds is read as x, y, width, height and must hold at least four values.
        new_area_obj.getJSONObject("__bounds").put("x", _area.bounds[0]);
        new_area_obj.getJSONObject("__bounds").put("y", _area.bounds[1]);
        new_area_obj.getJSONObject("__bounds").put("w", _area.bounds[2]);
        new_area_obj.getJSONObject("__bounds").put("h", _area.bounds[3]);
        target.put(_area.a_id, new_area_obj);
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
        if(dataOfflineCallbacks != null && dataOfflineCallbacks.length > 0)
        {
            dataOfflineCallbacks[0].completed();
        }
    }

    /**
     * Rebuilds a single image, with its areas, from the stored project and image ids without
     * loading the rest of the project. Fields are parsed the same way load_project parses each
     * image, including rebuilding the mask data file when it is missing.
     */
    public static obj_project.obj_project_img get_project_image(String _project_id, String _img_id) throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        JSONObject proj_json = master_json.getJSONObject(_project_id);
        JSONObject img_json = proj_json.getJSONObject("__images").getJSONObject(_img_id);

        obj_project.obj_project_img ret = new obj_project.obj_project_img();
        ret.mTitle = img_json.getString("__image_name");
        ret.mId = img_json.getString("__image_id");
        ret.mImageGroup = img_json.getString("__image_group");
        ret.mThumbPath = img_json.getString("__image_thumb");
        ret.mLibImgId = img_json.getString("__library_image_id");
        ret.mFullPath = img_json.getString("__image_full");
        ret.mInspirational = img_json.getString("__image_was_insp").equals("1");
        ret.mUniqueIdx = img_json.getString("__image_area_unique_idx");
        ret.mModified = img_json.getString("__modified");
        ret.mCreated = img_json.getString("__created");
        ret.mWidth = img_json.getInt("__image_width");
        ret.mHeight = img_json.getInt("__image_height");

        if(!ret.mInspirational)
        {
            ret.mUnmoddedPath = img_json.getString("__image_unmodded");
            try
            {
                // For non-inspirational images, mask_data_<project>_<image>.json is built from the
                // entry's mask keys when it does not exist, and mMaskDataPath then points to it.
                // If those keys are missing the exception is swallowed and mMaskDataPath is not
                // assigned.
                if(!new File(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + proj_json.getString("__project_id") + "_" + ret.mId + ".json").exists())
                {
                    JSONObject mask_store_json = new JSONObject();
                    mask_store_json.put("mask", new JSONObject());
                    mask_store_json.getJSONObject("mask").put("width", img_json.getInt("__mask_width"));
                    mask_store_json.getJSONObject("mask").put("height", img_json.getInt("__mask_height"));
                    // Headers go under "0" and the stored amounts under "1", the layout that
                    // add_image and duplicate_image read back.
                    mask_store_json.getJSONObject("mask").put("0", img_json.getJSONArray("__mask_headers"));
                    mask_store_json.getJSONObject("mask").put("1", img_json.getJSONArray("__mask_amounts"));
                    file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + proj_json.getString("__project_id") + "_" + ret.mId + ".json", mask_store_json.toString());
                    ret.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + proj_json.getString("__project_id") + "_" + ret.mId + ".json";
                }
                else
                {
                    ret.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + proj_json.getString("__project_id") + "_" + ret.mId + ".json";
                }
            }
            catch(Exception e)
            {
            }
        }

        JSONObject area_json = img_json.getJSONObject("__areas");
        // The read order of areas does not matter, because the list is sorted once all are added.
        Set<String> _keys = class_utils.convertIteratorToSet(area_json.keys());
        for(String _key : _keys)
        {
            JSONObject obj_at = area_json.getJSONObject(_key);

            obj_project.obj_project_img_area _at_new = new obj_project.obj_project_img_area();
            _at_new.a_id = obj_at.getString("__area_id");
            _at_new.name = obj_at.getString("__area_name");
            _at_new.colourid = obj_at.getString("__colour_id");
            _at_new.paletteid = obj_at.getString("__palette_id");
            _at_new.estimatedArea = obj_at.getString("__estimated_area");
            _at_new.estimatedWidth = obj_at.getString("__estimated_width");
            _at_new.estimatedHeight = obj_at.getString("__estimated_height");
            _at_new.prod_grp = obj_at.getString("__prod_group");
            _at_new.alg = obj_at.getString("__alg");
            _at_new.algX = obj_at.getString("__alg_x");
            _at_new.autoLevel = obj_at.getString("__auto_level");
            _at_new.hideChildren = obj_at.getString("__hide_children").equals("1");
            _at_new.level = obj_at.getString("__level");
            _at_new.locked = obj_at.getString("__locked").equals("1");
            _at_new.offsetRelU = obj_at.getString("__offset_rel_u");
            _at_new.offsetRelV = obj_at.getString("__offset_rel_v");
            // parent_id and the hotspot coordinates are read with getInt; the other area fields
            // are kept as strings.
            _at_new.parent_id = obj_at.getInt("__parent_id");
            _at_new.rotation = obj_at.getString("__rotation");
            _at_new.scaleX = obj_at.getString("__scale_x");
            _at_new.scaleY = obj_at.getString("__scale_y");
            _at_new.hotspot_x = obj_at.getInt("__hot_x");
            _at_new.hotspot_y = obj_at.getInt("__hot_y");
            _at_new.textureFilter = obj_at.getString("__texture_filter");
            // An unknown product id falls back to an empty product, so an area loaded here never
            // carries a null product.
            _at_new.mAssocProduct = DataStore.get().getProductStore().getProductById(obj_at.getString("__assoc_product_id"));
            if(_at_new.mAssocProduct == null)
            {
                _at_new.mAssocProduct = obj_product.getEmptyProduct();
            }
            _at_new.mCheckProduct = obj_at.getString("__assoc_product_check").equals("1");
            JSONArray corners_json = obj_at.getJSONArray("__corners");
            // The corner array is sized from the stored array, so an area saved without corners
            // loads with an empty array.
            _at_new.corners = new Point[corners_json.length()];
            for(int i = 0; i < corners_json.length(); i++)
            {
                JSONObject point_json = corners_json.getJSONObject(i);
                _at_new.corners[i] = new Point(point_json.getInt("__x"), point_json.getInt("__y"));
            }
            JSONObject bounds_json = obj_at.getJSONObject("__bounds");
            _at_new.bounds = new int[]{
                    bounds_json.getInt("x"),
                    bounds_json.getInt("y"),
                    bounds_json.getInt("w"),
                    bounds_json.getInt("h")
            };


            ret.mAreas.add(_at_new);
        }
        // Sorted by the area type's own ordering, so callers see areas in that order rather than
        // in JSON key order.
        Collections.sort(ret.mAreas);
        return ret;
    }

    /**
     * Builds a full obj_project from the entry stored under key: project fields, dealer, stage
     * values, every image with its areas, then recomputes stage flags with checkStages and sorts
     * the images. Repairs made on the parsed JSON, such as turning "__dealer_info" into an object
     * or an array "__images" into an object, are not written back to the file.
     */
    public static obj_project load_project(String key, data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        JSONObject project_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE)).getJSONObject(key);
        obj_project ret = new obj_project();
        ret.mProjectName = project_json.getString("__project_name");
        ret.mProjectId = project_json.getString("__project_id");
        ret.mDealerId = project_json.getString("__dealer_id");
        // Dealer details stored as a string are parsed when they look like a JSON object; the
        // blank default "[]" fails this test, so such a project gets no mDealerInfo.
        if(project_json.opt("__dealer_info") instanceof String && project_json.optString("__dealer_info").trim().startsWith("{"))
        {
            project_json.put("__dealer_info", new JSONObject(project_json.getString("__dealer_info")));
        }
        if(project_json.has("__dealer_info") && project_json.get("__dealer_info") instanceof JSONObject)
        {
            // A dealer known to the dealer store wins over the stored copy; the stored fields are
            // used only when the store has no dealer with this id.
            obj_dealer fetch = DataStore.get().getDealerStore().getDealerById(ret.mDealerId);
            if(fetch != null)
            {
                ret.mDealerInfo = fetch;
            }
            else
            {
                ret.mDealerInfo = new obj_dealer(
                        ret.mDealerId,
                        project_json.getJSONObject("__dealer_info").getString("type"),
                        project_json.getJSONObject("__dealer_info").getString("title"),
                        project_json.getJSONObject("__dealer_info").getString("phone"),
                        project_json.getJSONObject("__dealer_info").getString("email"),
                        project_json.getJSONObject("__dealer_info").getString("address"),
                        project_json.getJSONObject("__dealer_info").getString("store_hours"),
                        project_json.getJSONObject("__dealer_info").getString("lat"),
                        project_json.getJSONObject("__dealer_info").getString("lng"),
                        "0"
                );
            }
        }
        ret.mModified = project_json.getString("__modified");
        ret.mCreated = project_json.getString("__created");
        for(String _stage_key : __STAGES)
        {
            // Stage values come from "__status", but checkStages at the end recomputes the
            // add-image, colourise, add-products and dealer stages from the images, areas and
            // dealer id.
            ret.getStageByName(_stage_key).min = project_json.getJSONObject("__status").getJSONObject(_stage_key).getInt("__min");
            ret.getStageByName(_stage_key).full = project_json.getJSONObject("__status").getJSONObject(_stage_key).getInt("__full");
        }
        // An array in place of "__images" is read as no images.
        if(project_json.get("__images") instanceof JSONArray)
        {
            project_json.put("__images", new JSONObject());
        }
        JSONObject images_json = project_json.getJSONObject("__images");
        Set<String> _image_keys = class_utils.convertIteratorToSet(images_json.keys());
        for(String _image_key : _image_keys)
        {
            JSONObject obj_img = images_json.getJSONObject(_image_key);
            obj_project.obj_project_img _img_new = new obj_project.obj_project_img();
            _img_new.mTitle = obj_img.getString("__image_name");
            _img_new.mId = obj_img.getString("__image_id");
            _img_new.mImageGroup = obj_img.getString("__image_group");
            _img_new.mThumbPath = obj_img.getString("__image_thumb");
            _img_new.mLibImgId = obj_img.getString("__library_image_id");
            _img_new.mFullPath = obj_img.getString("__image_full");
            _img_new.mInspirational = obj_img.getString("__image_was_insp").equals("1");
            _img_new.mUniqueIdx = obj_img.getString("__image_area_unique_idx");
            _img_new.mModified = obj_img.getString("__modified");
            _img_new.mCreated = obj_img.getString("__created");
            _img_new.mWidth = obj_img.getInt("__image_width");
            _img_new.mHeight = obj_img.getInt("__image_height");

            if(!_img_new.mInspirational)
            {
                _img_new.mUnmoddedPath = obj_img.getString("__image_unmodded");
                try
                {
                    // Same mask-file rebuild as in get_project_image, named from this project's id
                    // and the image id; a missing mask key leaves mMaskDataPath unassigned.
                    if(!new File(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret.mProjectId + "_" + _img_new.mId + ".json").exists())
                    {
                        JSONObject mask_store_json = new JSONObject();
                        mask_store_json.put("mask", new JSONObject());
                        mask_store_json.getJSONObject("mask").put("width", obj_img.getInt("__mask_width"));
                        mask_store_json.getJSONObject("mask").put("height", obj_img.getInt("__mask_height"));
                        mask_store_json.getJSONObject("mask").put("0", obj_img.getJSONArray("__mask_headers"));
                        mask_store_json.getJSONObject("mask").put("1", obj_img.getJSONArray("__mask_amounts"));
                        file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret.mProjectId + "_" + _img_new.mId + ".json", mask_store_json.toString());
                        _img_new.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret.mProjectId + "_" + _img_new.mId + ".json";
                    }
                    else
                    {
                        _img_new.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret.mProjectId + "_" + _img_new.mId + ".json";
                    }
                }
                catch(Exception e)
                {
                }
            }

            JSONObject area_json = obj_img.getJSONObject("__areas");
            Set<String> keys = class_utils.convertIteratorToSet(area_json.keys());
            for(String k : keys)
            {
                JSONObject obj_at = area_json.getJSONObject(k);

                obj_project.obj_project_img_area _at_new = new obj_project.obj_project_img_area();
                _at_new.a_id = obj_at.getString("__area_id");
                _at_new.name = obj_at.getString("__area_name");
                _at_new.colourid = obj_at.getString("__colour_id");
                _at_new.paletteid = obj_at.getString("__palette_id");
                _at_new.estimatedArea = obj_at.getString("__estimated_area");
                _at_new.estimatedWidth = obj_at.getString("__estimated_width");
                _at_new.estimatedHeight = obj_at.getString("__estimated_height");
                _at_new.prod_grp = obj_at.getString("__prod_group");
                _at_new.alg = obj_at.getString("__alg");
                _at_new.autoLevel = obj_at.getString("__auto_level");
                _at_new.hideChildren = obj_at.getString("__hide_children").equals("1");
                _at_new.level = obj_at.getString("__level");
                _at_new.algX = obj_at.getString("__alg_x");
                _at_new.locked = obj_at.getString("__locked").equals("1");
                _at_new.offsetRelU = obj_at.getString("__offset_rel_u");
                _at_new.offsetRelV = obj_at.getString("__offset_rel_v");
                _at_new.parent_id = obj_at.getInt("__parent_id");
                _at_new.rotation = obj_at.getString("__rotation");
                _at_new.scaleX = obj_at.getString("__scale_x");
                _at_new.scaleY = obj_at.getString("__scale_y");
                _at_new.hotspot_x = obj_at.getInt("__hot_x");
                _at_new.hotspot_y = obj_at.getInt("__hot_y");
                _at_new.textureFilter = obj_at.getString("__texture_filter");
                // An unknown product id again falls back to an empty product.
                _at_new.mAssocProduct = DataStore.get().getProductStore().getProductById(obj_at.getString("__assoc_product_id"));
                if(_at_new.mAssocProduct == null)
                {
                    _at_new.mAssocProduct = obj_product.getEmptyProduct();
                }
                _at_new.mCheckProduct = obj_at.getString("__assoc_product_check").equals("1");
                JSONArray corners_json = obj_at.getJSONArray("__corners");
                _at_new.corners = new Point[corners_json.length()];
                for(int i = 0; i < corners_json.length(); i++)
                {
                    JSONObject point_json = corners_json.getJSONObject(i);
                    _at_new.corners[i] = new Point(point_json.getInt("__x"), point_json.getInt("__y"));
                }
                JSONObject bounds_json = obj_at.getJSONObject("__bounds");
                _at_new.bounds = new int[]{
                        bounds_json.getInt("x"),
                        bounds_json.getInt("y"),
                        bounds_json.getInt("w"),
                        bounds_json.getInt("h")
                };


                _img_new.mAreas.add(_at_new);
            }
            Collections.sort(_img_new.mAreas);
            ret.mImages.add(_img_new);
        }
        // checkStages has to run after every image and area is added, since it derives the flags
        // from them.
        checkStages(ret);
        // Images are sorted by their own ordering, as key order from the JSON object is not kept.
        Collections.sort(ret.mImages);
        return ret;
    }

    /**
     * Loads every project in the master file, skipping the top-level "UAI" counter key, with the
     * same field parsing as load_project. Here an "__images" value that is not an object is
     * skipped rather than replaced. A project entry lacking any field read with getString or
     * getInt makes the whole call throw.
     */
    public static ArrayList<obj_project> load_projects(data_offline_callbacks... dataOfflineCallbacks) throws Exception
    {
        ArrayList<obj_project> ret = new ArrayList<>();
        JSONObject load_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        Set<String> project_keys = class_utils.convertIteratorToSet(load_json.keys());
        for(String k : project_keys)
        {
            if(!k.equals("UAI"))
            {
                // Any top-level key other than "UAI" must hold an object, or getJSONObject throws
                // here.
                JSONObject project_json = load_json.getJSONObject(k);
                obj_project ret_project = new obj_project();
                ret_project.mProjectName = project_json.getString("__project_name");
                ret_project.mProjectId = project_json.getString("__project_id");
                ret_project.mDealerId = project_json.getString("__dealer_id");
                if(project_json.opt("__dealer_info") instanceof String && project_json.optString("__dealer_info").trim().startsWith("{"))
                {
                    project_json.put("__dealer_info", new JSONObject(project_json.getString("__dealer_info")));
                }
                if(project_json.has("__dealer_info") && project_json.get("__dealer_info") instanceof JSONObject)
                {
                    obj_dealer fetch = DataStore.get().getDealerStore().getDealerById(ret_project.mDealerId);
                    // When the dealer store has no such dealer, the copy kept in the project's
                    // JSON is built instead, with "0" as the last constructor value.
                    if(fetch == null)
                    {
                        fetch = new obj_dealer(
                                ret_project.mDealerId,
                                project_json.getJSONObject("__dealer_info").getString("type"),
                                project_json.getJSONObject("__dealer_info").getString("title"),
                                project_json.getJSONObject("__dealer_info").getString("phone"),
                                project_json.getJSONObject("__dealer_info").getString("email"),
                                project_json.getJSONObject("__dealer_info").getString("address"),
                                project_json.getJSONObject("__dealer_info").getString("store_hours"),
                                project_json.getJSONObject("__dealer_info").getString("lat"),
                                project_json.getJSONObject("__dealer_info").getString("lng"),
                                "0"
                        );
                    }
                    ret_project.mDealerInfo = fetch;
                }
                ret_project.mModified = project_json.getString("__modified");
                ret_project.mCreated = project_json.getString("__created");
                for(String _stage_key : __STAGES)
                {
                    ret_project.getStageByName(_stage_key).min = project_json.getJSONObject("__status").getJSONObject(_stage_key).getInt("__min");
                    ret_project.getStageByName(_stage_key).full = project_json.getJSONObject("__status").getJSONObject(_stage_key).getInt("__full");
                }
                // Only an object is read for images; an array or other value leaves the project
                // with no images.
                if(project_json.get("__images") instanceof JSONObject)
                {
                    JSONObject images_json = project_json.getJSONObject("__images");
                    Set<String> _image_keys = class_utils.convertIteratorToSet(images_json.keys());
                    for(String _image_key : _image_keys)
                    {
                        JSONObject obj_img = images_json.getJSONObject(_image_key);
                        obj_project.obj_project_img _img_new = new obj_project.obj_project_img();
                        _img_new.mTitle = obj_img.getString("__image_name");
                        _img_new.mId = obj_img.getString("__image_id");
                        _img_new.mThumbPath = obj_img.getString("__image_thumb");
                        _img_new.mImageGroup = obj_img.getString("__image_group");
                        _img_new.mLibImgId = obj_img.getString("__library_image_id");
                        _img_new.mFullPath = obj_img.getString("__image_full");
                        _img_new.mInspirational = obj_img.getString("__image_was_insp").equals("1");
                        _img_new.mUniqueIdx = obj_img.getString("__image_area_unique_idx");
                        _img_new.mModified = obj_img.getString("__modified");
                        _img_new.mCreated = obj_img.getString("__created");
                        _img_new.mWidth = obj_img.getInt("__image_width");
                        _img_new.mHeight = obj_img.getInt("__image_height");
                        if(!_img_new.mInspirational)
                        {
                            _img_new.mUnmoddedPath = obj_img.getString("__image_unmodded");
                            try
                            {
                                // Same mask-file rebuild as in load_project; failures are
                                // swallowed and leave mMaskDataPath unassigned.
                                if(!new File(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret_project.mProjectId + "_" + _img_new.mId + ".json").exists())
                                {
                                    JSONObject mask_store_json = new JSONObject();
                                    mask_store_json.put("mask", new JSONObject());
                                    mask_store_json.getJSONObject("mask").put("width", obj_img.getInt("__mask_width"));
                                    mask_store_json.getJSONObject("mask").put("height", obj_img.getInt("__mask_height"));
                                    mask_store_json.getJSONObject("mask").put("0", obj_img.getJSONArray("__mask_headers"));
                                    mask_store_json.getJSONObject("mask").put("1", obj_img.getJSONArray("__mask_amounts"));
                                    file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret_project.mProjectId + "_" + _img_new.mId + ".json", mask_store_json.toString());
                                    _img_new.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret_project.mProjectId + "_" + _img_new.mId + ".json";
                                }
                                else
                                {
                                    _img_new.mMaskDataPath = DataStore.get().getCacheManager().offlineProjectsCachePath + "mask_data_" + ret_project.mProjectId + "_" + _img_new.mId + ".json";
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }

                        JSONObject area_json = obj_img.getJSONObject("__areas");
                        Set<String> keys = class_utils.convertIteratorToSet(area_json.keys());
                        for(String inner_key : keys)
                        {
                            JSONObject obj_at = area_json.getJSONObject(inner_key);

                            obj_project.obj_project_img_area _at_new = new obj_project.obj_project_img_area();
                            _at_new.a_id = obj_at.getString("__area_id");
                            _at_new.name = obj_at.getString("__area_name");
                            _at_new.colourid = obj_at.getString("__colour_id");
                            _at_new.paletteid = obj_at.getString("__palette_id");
                            _at_new.estimatedArea = obj_at.getString("__estimated_area");
                            _at_new.estimatedWidth = obj_at.getString("__estimated_width");
                            _at_new.estimatedHeight = obj_at.getString("__estimated_height");
                            _at_new.prod_grp = obj_at.getString("__prod_group");
                            _at_new.alg = obj_at.getString("__alg");
                            _at_new.autoLevel = obj_at.getString("__auto_level");
                            _at_new.hideChildren = obj_at.getString("__hide_children").equals("1");
                            _at_new.level = obj_at.getString("__level");
                            _at_new.algX = obj_at.getString("__alg_x");
                            _at_new.locked = obj_at.getString("__locked").equals("1");
                            _at_new.offsetRelU = obj_at.getString("__offset_rel_u");
                            _at_new.offsetRelV = obj_at.getString("__offset_rel_v");
                            _at_new.parent_id = obj_at.getInt("__parent_id");
                            _at_new.rotation = obj_at.getString("__rotation");
                            _at_new.scaleX = obj_at.getString("__scale_x");
                            _at_new.scaleY = obj_at.getString("__scale_y");
                            _at_new.hotspot_x = obj_at.getInt("__hot_x");
                            _at_new.hotspot_y = obj_at.getInt("__hot_y");
                            _at_new.textureFilter = obj_at.getString("__texture_filter");
                            _at_new.mAssocProduct = DataStore.get().getProductStore().getProductById(obj_at.getString("__assoc_product_id"));
                            if(_at_new.mAssocProduct == null)
                            {
                                _at_new.mAssocProduct = obj_product.getEmptyProduct();
                            }
                            _at_new.mCheckProduct = obj_at.getString("__assoc_product_check").equals("1");
                            JSONArray corners_json = obj_at.getJSONArray("__corners");
                            _at_new.corners = new Point[corners_json.length()];
                            for(int i = 0; i < corners_json.length(); i++)
                            {
                                JSONObject point_json = corners_json.getJSONObject(i);
                                _at_new.corners[i] = new Point(point_json.getInt("__x"), point_json.getInt("__y"));
                            }
                            JSONObject bounds_json = obj_at.getJSONObject("__bounds");
                            _at_new.bounds = new int[]{
                                    bounds_json.getInt("x"),
                                    bounds_json.getInt("y"),
                                    bounds_json.getInt("w"),
                                    bounds_json.getInt("h")
                            };


                            _img_new.mAreas.add(_at_new);
                        }
                        Collections.sort(_img_new.mAreas);
                        ret_project.mImages.add(_img_new);
                    }
                }
                // Flags are recomputed per project before it joins the list, so each returned
                // project carries derived stage values.
                checkStages(ret_project);
                Collections.sort(ret_project.mImages);
                ret.add(ret_project);
            }
        }
        return ret;
    }

    /**
     * Recomputes the add-image, colourise, add-products and dealer stage values of an in-memory
     * project from its images, areas, the shopping list store and the dealer id. Only the object
     * changes; nothing is written to the master file here, and update_stages is the method in this
     * class that stores stage values.
     */
    public static void checkStages(obj_project _p)
    {
        // Add-image is 1/1 when there is at least one image and 0/0 otherwise.
        boolean noImages = _p.mImages.isEmpty();
        if(noImages)
        {
            _p.mAddImage.min = 0;
            _p.mAddImage.full = 0;
        }
        else
        {
            _p.mAddImage.min = 1;
            _p.mAddImage.full = 1;
        }

        int image_length = _p.mImages.size();
        // One slot per image, set when any of its areas has a non-empty colour id.
        boolean[] colouredImages = new boolean[image_length];
        int i_inc = 0;
        for(i_inc = 0; i_inc < _p.mImages.size(); i_inc++)
        {
            colouredImages[i_inc] = false;
        }
        // One entry per top-level area (parent_id -1) whose flags are not 1, true when the
        // shopping list store reports a primary product for it.
        LinkedList<Boolean> product_flags = new LinkedList<>();

        int imageIndex = 0;
        for(obj_project.obj_project_img _img : _p.mImages)
        {
            // min is set to 1 as soon as any image exists; full is decided after the loop.
            _p.mColourise.min = 1;
            for(obj_project.obj_project_img_area _a : _img.mAreas)
            {
                if(!_a.colourid.equals(""))
                {
                    colouredImages[imageIndex] = true;
                }
                if(_a.parent_id == -1 && _a.flags != 1)
                {
                    if(DataStore.get().getShoppingListStore().primary_present(_p.mProjectId, _img.mId, _a.a_id, true))
                    {
                        product_flags.add(true);
                    }
                    else
                    {
                        product_flags.add(false);
                    }
                }
            }
            imageIndex += 1;
        }
        // full stays 1 only if every image has at least one coloured area. Example: three images
        // where only the second has none give colouredImages {true, false, true} and full 0.
        _p.mColourise.full = 1;
        for(int ii = 0; ii < image_length; ii++)
        {
            if(!colouredImages[ii])
            {
                _p.mColourise.full = 0;
            }
        }
        // With no images the loop above never ran, so both values are reset to 0, overriding the
        // full of 1 set just above.
        if(image_length == 0)
        {
            _p.mColourise.min = 0;
            _p.mColourise.full = 0;
        }
        // Example: flags {true, false, true} give full 0 and min 1; {true, true} give full 1 and
        // min 0; no qualifying areas give 0 and 0.
        if(product_flags.isEmpty())
        {
            _p.mAddProducts.full = 0;
            _p.mAddProducts.min = 0;
        }
        else
        {
            _p.mAddProducts.full = (product_flags.contains(false)) ? 0 : 1; // IF HAS A FALSE, THEN FAIL AND RETURN FALSE, ELSE PASS AND RETURN TRUE
            _p.mAddProducts.min = (product_flags.contains(false)) ? 1 : 0; // REVERSE
        }
        // Dealer ids "0", "" and "n/a" count as no dealer: min is always 1 and full is 1 only with
        // another id. mDealerId must not be null.
        if(_p.mDealerId.equals("0") || _p.mDealerId.equals("") || _p.mDealerId.equals("n/a"))
        {
            _p.mDealerSendList.min = 1;
            _p.mDealerSendList.full = 0;
        }
        else
        {
            _p.mDealerSendList.min = 1;
            _p.mDealerSendList.full = 1;
        }
    }

    /**
     * Returns every top-level key of the master file in set iteration order; this includes the
     * "UAI" counter key as well as project ids, so callers need to skip it as load_projects does.
     */
    public static ArrayList<String> getProjectList() throws Exception
    {
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        Set<String> project_keys = class_utils.convertIteratorToSet(master_json.keys());
        ArrayList<String> ret = new ArrayList<>();
        for(String _v : project_keys)
        {
            ret.add(_v);
        }
        return ret;
    }

    /**
     * Removes the project's entry; an unknown id leaves the content unchanged. The top-level
     * counter is not lowered, so the id-drawing creators never hand the id out again. Image and
     * mask files written for the project stay on disk.
     */
    public static void delete_project(String project_id) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // DELETE PROJECT VALUE FROM OBJECT
        master_json.remove(project_id);
        // WRITE JSON TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Overwrites chosen fields of one stored area and refreshes the project and image "__modified"
     * times. For each param, getObject1 gives the key and getObject2 the value, both stored as
     * their string forms. Flags such as "__locked" are read back as true only when equal to "1",
     * so pass "1" or "0" rather than a boolean, which would be stored as "true" or "false".
     */
    public static void update_area(String project_id, String image_id, String area_id, dc<String, Object>... params) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.getJSONObject(project_id).put("__modified", "" + System.currentTimeMillis());
        master_json.getJSONObject(project_id).getJSONObject("__images").getJSONObject(image_id).put("__modified", "" + System.currentTimeMillis());
        // The project, image and area must all exist, or getJSONObject throws before anything is
        // written.
        JSONObject project_json = master_json.getJSONObject(project_id).getJSONObject("__images").getJSONObject(image_id).getJSONObject("__areas").getJSONObject(area_id);
        for(dc<String, Object> vals : params)
        {
            project_json.put("" + vals.getObject1(), "" + vals.getObject2());
        }
        // WRITE JSON TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Removes one image entry together with its areas and refreshes the project's "__modified";
     * the stored bitmap and mask files stay on disk.
     */
    public static void delete_image(String project_id, String image_id) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // DELETE IMAGE FROM PROJECT
        master_json.getJSONObject(project_id).getJSONObject("__images").remove(image_id);
        master_json.getJSONObject(project_id).put("__modified", "" + System.currentTimeMillis());
        // WRITE JSON TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Sets the area's product id and its check flag as "1" or "0"; unlike update_area it leaves
     * the modified times unchanged.
     */
    public static void set_assoc_product(String _proj_id, String _image_id, String _area_id, String _product_id, boolean _check) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        master_json.getJSONObject(_proj_id).getJSONObject("__images").getJSONObject(_image_id).getJSONObject("__areas").getJSONObject(_area_id).put("__assoc_product_id", _product_id);
        master_json.getJSONObject(_proj_id).getJSONObject("__images").getJSONObject(_image_id).getJSONObject("__areas").getJSONObject(_area_id).put("__assoc_product_check", (_check) ? "1" : "0");
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Copies one image within the same project: the project is loaded, the matching image's
     * bitmaps and mask data are decoded from its stored files, its title gets the localised copy
     * word, and add_image stores it as a new image with its areas. itDone is called once after the
     * loop, even when no image matched.
     */
    public static void duplicate_image(String project_id, String image_id, it_done itDone) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // LOAD AS OBJECT
        obj_project load_project = load_project(project_id);
        // RUN THROUGH ALL THE PROJECTS IMAGES
        // FIND CORRECT IMAGE
        for(obj_project.obj_project_img _image : load_project.mImages)
        {
            if(_image.mId.equals(image_id))
            {
                // DECODE IMAGES
                _image.thumbnail = BitmapFactory.decodeFile(_image.mThumbPath);
                _image.full = BitmapFactory.decodeFile(_image.mFullPath);
                if(!_image.mInspirational)
                {
                    _image.unmodded = BitmapFactory.decodeFile(_image.mUnmoddedPath);
                    if(new File(_image.mMaskDataPath).exists())
                    {
                        // PULL DATA FROM MASK FILE
                        // GENERATE A JSONOBJECT TO READ FROM
                        JSONObject mask_json = new JSONObject(file_utils.readFromFile(_image.mMaskDataPath)).getJSONObject("mask");

                        // PULL THE MASK DATA
                        _image.mask_width = mask_json.getInt("width");
                        _image.mask_height = mask_json.getInt("height");
                        _image.mask_headers = array_utils.convertJsonToInt(mask_json.getJSONArray("0"));
                        _image.mask_lengths = array_utils.convertJsonToInt(mask_json.getJSONArray("1"));
                    }
                }
                // An id is drawn and the counter written here, then add_image draws again from the
                // advanced counter and replaces mId. Example: with the project counter at "5",
                // this step takes "5" and stores "6", and add_image gives the copy id "6" and
                // leaves the counter at "7".
                _image.mId = master_json.getJSONObject(project_id).getString("UAI");
                master_json.getJSONObject(project_id).put("__modified", "" + System.currentTimeMillis());
                master_json.getJSONObject(project_id).put("UAI", "" + (Integer.parseInt(master_json.getJSONObject(project_id).getString("UAI")) + 1));
                file_utils.writeToFile(__MASTER_FILE, master_json.toString());
                // The copy word goes after the title, or before it when the current language is
                // right-to-left.
                _image.mTitle = (!DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) ? (_image.mTitle + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy)) : (DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy) + " " + _image.mTitle);
                // Areas keep their a_id values in the copy, because add_area assigns ids only to
                // empty ones; add_image also recycles and clears the bitmaps it writes.
                add_image(load_project, _image);
                // The mask values and unmodified bitmap are reset on the loaded object once the
                // copy is stored.
                _image.mask_width = 0;
                _image.mask_height = 0;
                _image.mask_headers = null;
                _image.mask_lengths = null;
                _image.unmodded = null;
            }
        }
        itDone.it_done();
    }

    /**
     * Loads the project, adds the localised copy word to its name (before it for right-to-left
     * languages, after it otherwise) and saves it through create_project_copy, which gives it the
     * next top-level id and fresh image ids. The stored original is not changed.
     */
    public static void duplicate_project(String project_id) throws Exception
    {
        // GET OBJECT
        obj_project load_project = load_project(project_id);
        // DUPLICATE
        load_project.mProjectName = (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) ? (DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy) + " " + load_project.mProjectName) : (load_project.mProjectName + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_copy));
        // WRITE OBJECT
        create_project_copy(load_project);
    }

    /**
     * Replaces the stored name and refreshes "__modified"; an unknown project id throws before the
     * write.
     */
    public static void rename_project(String project_id, String _new_name) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // FIND PROJECT
        JSONObject project_obj = master_json.getJSONObject(project_id);
        // CHANGE PROJECT NAME
        project_obj.put("__project_name", _new_name);
        // UPDATE MODIFIED TIME
        project_obj.put("__modified", "" + System.currentTimeMillis());
        // WRITE TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Only refreshes the modified times of the project and of one image, marking both as changed
     * without altering other fields; both must exist.
     */
    public static void update_offline_image(String project_id, String image_id) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // FIND PROJECT
        JSONObject project_obj = master_json.getJSONObject(project_id);
        // UPDATE MODIFIED TIME
        project_obj.put("__modified", "" + System.currentTimeMillis());
        // FIND IMAGE AND UPDATE MODIFIED TIME
        project_obj.getJSONObject("__images").getJSONObject(image_id).put("__modified", "" + System.currentTimeMillis());
        // WRITE TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }

    /**
     * Sets the image's stored name and refreshes both the project and image modified times; an
     * unknown project or image id throws before the write.
     */
    public static void rename_image(String project_id, String image_id, String _new_name) throws Exception
    {
        // LOAD JSONOBJ
        JSONObject master_json = new JSONObject(file_utils.readFromFile(__MASTER_FILE));
        // FIND PROJECT
        JSONObject project_obj = master_json.getJSONObject(project_id);
        // UPDATE MODIFIED TIME
        project_obj.put("__modified", "" + System.currentTimeMillis());
        // FIND IMAGE AND UPDATE MODIFIED TIME
        project_obj.getJSONObject("__images").getJSONObject(image_id).put("__modified", "" + System.currentTimeMillis());
        // FIND IMAGE AND UPDATE NAME
        project_obj.getJSONObject("__images").getJSONObject(image_id).put("__image_name", _new_name);
        // WRITE TO FILE
        file_utils.writeToFile(__MASTER_FILE, master_json.toString());
    }
}
