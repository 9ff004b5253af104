/*
 * Keeps the app's in-memory list of projects and a badge count of unfinished projects. It fills
 * the list either from offline storage through data_offline_project_handler_json or by parsing
 * server JSON in two constructFromJson variants. The offline path can run on AsyncTasks or
 * synchronously. Parsing builds dealers, status stages, images and paint areas, writes image
 * payloads into the cache directory and fills the shopping list store. The async loaders,
 * loadProjects() and both constructFromJson variants clear mProjects and zero the badge counter
 * before adding, then have the nav center refresh its badges. Lookup methods search the shared
 * synchronized list by project, image and area ids, and getProjectById loads the list lazily when
 * it is empty.
 */
package com.norretix.colourdesign.package_data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.norretix.colourdesign.package_cache.aggressive_cache;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns mProjects, which the background tasks, the JSON builders and the lookups all share. Every
 * path that adds a project must also keep DataStore's project badge counter equal to the number of
 * projects whose complete stage is not full.
 */
public class data_project_store
{

    /**
     * Receives the result of getProjectFromDisk on the main thread, from
     * async_project_fetcher.onPostExecute. The project passed in is null when no project with the
     * requested id exists after reloading.
     */
    public interface project_fetcher_callback{
        void projectFetched(obj_project project);
    }
    /**
     * Reloads the offline projects on a background thread, then on the main thread refreshes
     * badges, empties the shopping list store and signals the caller. It reads and writes the
     * outer store's mProjects, so it must not overlap another reload of the same store.
     */
    private class async_project_loader extends AsyncTask<data_constructed_callback, Void, data_constructed_callback> {

        /**
         * Only callbacks[0] is used, and it is passed through unchanged to onPostExecute. Any
         * exception while loading is printed and swallowed, so the list keeps whatever projects
         * were added before the failure and the callback still fires.
         */
        protected data_constructed_callback doInBackground(data_constructed_callback... callbacks) {
            // The clear and the badge reset must come before the adds, because addProject only
            // appends and increments; without them a second load would duplicate projects and
            // double the count.
            mProjects.clear();
            DataStore.get().mProjectBadgeCount.mCount =0;

            try
            {
                List<obj_project> temp = data_offline_project_handler_json.load_projects();
                for(obj_project project : temp)
                {
                    addProject(project);
                }

            }
            catch(Exception ex){ex.printStackTrace();}
            // Executing the task with no callback makes this index throw, so
            // loadProjects(callback) always passes exactly one.
            return callbacks[0];
        }

        /**
         * Runs on the main thread once loading ends, whether or not loading failed.
         */
        protected void onPostExecute(data_constructed_callback callback) {
            // The nav center may not exist yet during startup, so badge refresh is skipped rather
            // than dereferencing null.
            if(DataStore.get().mNavCenter!=null) {
                DataStore.get().mNavCenter.check_badges();
            }
            DataStore.get().getShoppingListStore().clearOut();
            // Reports construction with the fixed code 0 in every case, including after a
            // swallowed load failure.
            callback.constructionComplete(0);
        }
    }
    /**
     * Reloads the offline projects in the background and then returns the single project whose id
     * matches the id field. Callers must set both callback and id before execute, as
     * getProjectFromDisk does.
     */
    private class async_project_fetcher extends AsyncTask<Object, Void, obj_project> {

        /**
         * Set by getProjectFromDisk before execute and only read in onPostExecute on the main
         * thread.
         */
        private project_fetcher_callback callback;
        /**
         * Read in doInBackground as the project id to look up once the reload finishes.
         */
        private String id;
        /**
         * The varargs passed to execute are ignored; the id comes from the field instead.
         */
        protected obj_project doInBackground(Object... objs) {
            mProjects.clear();
            DataStore.get().mProjectBadgeCount.mCount =0;

            try
            {
                List<obj_project> temp = data_offline_project_handler_json.load_projects();
                for(obj_project project : temp)
                {
                    addProject(project);
                }

            }
            catch(Exception ex){ex.printStackTrace();}

            // If the reload left the list empty, getProjectById makes its own lazy attempt to load
            // before searching, then returns null when nothing matches.
            return getProjectById(id);
        }

        protected void onPostExecute(obj_project project) {
            // Unlike async_project_loader, this dereferences mNavCenter without a null check, so
            // it expects the nav center to exist by now.
            DataStore.get().mNavCenter.check_badges();
            callback.projectFetched(project);
        }
    }

    /**
     * Appends a project and counts it toward the badge unless its complete stage has full equal to
     * 1. mComplete must already be set, because it is read without a null check. Example: adding
     * projects whose complete.full values are 1, 0 and 0 raises the counter by 2.
     */
    public void addProject(obj_project project)
    {
        mProjects.add(project);

        if(project.mComplete.full !=1)
        {
            DataStore.get().mProjectBadgeCount.mCount++;

        }
    }

    /**
     * Sums, over every image of the project, the size of the list returned by getParentAreas.
     * Example: two images with 3 and 2 parent areas give 5. A project with no images gives 0.
     */
    public int getAllAreaCount(obj_project project)
    {
        int areas =0;
        for(obj_project.obj_project_img project_img : project.mImages)
        {areas += project_img.getParentAreas().size();}

        return areas;
    }

    /**
     * Returns at once; the reload and the callback happen later through async_project_loader.
     */
    public void loadProjects(data_constructed_callback callback)
    {
        new async_project_loader().execute(callback);
    }

    /**
     * Synchronous reload on the calling thread. It clears the list and counter even when nothing
     * is loaded afterwards.
     */
    public void loadProjects() {
        mProjects.clear();
        DataStore.get().mProjectBadgeCount.mCount =0;
        try
        {
            // For a logged-in user the list stays empty here; their projects are expected to
            // arrive through constructFromJson instead.
            if(!DataStore.get().getUserSession().isUserLoggedIn()) {
                List<obj_project> temp = data_offline_project_handler_json.load_projects();
                for(obj_project project : temp)
                {
                    addProject(project);
                }
            }
        }
        catch(Exception ex){}
        // Runs even when loading failed or was skipped, so badges always reflect the current,
        // possibly empty, list.
        DataStore.get().mNavCenter.check_badges();

    }

    /**
     * Rebuilds every project from a server response of the form
     * {"status":true,"data":[{"projects":[...]}]}. Each project gets its dealer, shopping list
     * entries, five status stages, images and areas. The method lock and the list lock are both
     * held for the whole rebuild, so other threads' operations on mProjects wait until it ends. A
     * JSONException or NumberFormatException partway stops the rebuild, leaving only the projects
     * added so far and skipping the badge refresh and the callback.
     */
    public synchronized void constructFromJson(JSONObject object, boolean stubbed, data_online_project_handler.project_callbacks... callback) throws JSONException
    {
        synchronized (mProjects) {
            mProjects.clear();

            // The shopping list store is emptied first because each project's shoppingList entries
            // below are appended to it, not swapped in.
            DataStore.get().getShoppingListStore().clear();
            DataStore.get().mProjectBadgeCount.mCount = 0;

            // When status is false, the list stays empty, the counter stays 0, and only the badge
            // refresh and callback below run.
            if (object.getBoolean("status")) {
                // Only the first element of the data array is read; any further elements are
                // ignored.
                JSONArray jsonArray = object.getJSONArray("data").getJSONObject(0).getJSONArray("projects");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject json_project = jsonArray.getJSONObject(i);
                    obj_project project = new obj_project();

                    project.mProjectId = json_project.getString("id");
                    project.mProjectName = json_project.getString("title");

                    project.mDealerId = json_project.getString("dealerid");
                    // A dealer id of "0" means no dealer, so mDealerInfo is left untouched and
                    // dealerInfo is never read.
                    if (!project.mDealerId.equals("0")) {
                        // An existing dealer from the dealer store is reused. Otherwise one is
                        // built from the project's dealerInfo object, which then must hold every
                        // listed key or getString throws.
                        obj_dealer dealer = DataStore.get().getDealerStore().getDealerById(project.mDealerId);
                        if (dealer == null) {
                            dealer = new obj_dealer(project.mDealerId, json_project.getJSONObject("dealerInfo").getString("type"),
                                    json_project.getJSONObject("dealerInfo").getString("title"),
                                    json_project.getJSONObject("dealerInfo").getString("phone"),
                                    json_project.getJSONObject("dealerInfo").getString("email"),
                                    json_project.getJSONObject("dealerInfo").getString("address"),
                                    json_project.getJSONObject("dealerInfo").getString("store_hours"),
                                    json_project.getJSONObject("dealerInfo").getString("lat"),
                                    json_project.getJSONObject("dealerInfo").getString("lng"),
                                    "0");
                        }
                        project.mDealerInfo = dealer;
                    }

                    //Construct project shoppinglist items
                    if (json_project.has("shoppingList") && json_project.getJSONArray("shoppingList").length() > 0) {
                        try {
                            // Items from all projects accumulate in the same store, in project
                            // order.
                            DataStore.get().getShoppingListStore().construct_from_json(json_project.getJSONArray("shoppingList"));
                        } catch (Exception e) {
                            // A bad shopping list is logged and skipped so the rest of the project
                            // still builds.
                            e.printStackTrace();
                        }
                    }

                    boolean isarray = false;
                    if(json_project.get("dealerInfo") instanceof JSONObject)
                    {
                        isarray = true;
                    }

                    // Each status value must itself be an object, or getJSONObject throws and the
                    // rebuild stops. Keys not named in the switch are ignored, and a stage whose
                    // key is absent keeps whatever default obj_project gives it.
                    JSONObject json_status = json_project.getJSONObject("status");
                    Iterator<String> keys = json_status.keys();
                    JSONObject dealer_info = new JSONObject();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        JSONObject value = json_status.getJSONObject(key);
                        switch (key)
                        {
                            // Each case reads min and full when both exist, and otherwise falls
                            // back to a stage of 0, 0. Example: {"addImage":{"min":1}} yields an
                            // addImage stage of 0, 0 because full is missing.
                            case "addImage":
                                if (value.has("min") && value.has("full"))
                                {
                                    JSONObject temp = json_status.getJSONObject("addImage");
                                    project.mAddImage = new obj_project.stage("addImage", temp.getInt("min"), temp.getInt("full"));
                                }
                                else { project.mAddImage = new obj_project.stage("addImage", 0, 0); }
                                break;

                            case "colourize":
                                if (value.has("min") && value.has("full"))
                                {
                                    JSONObject temp = json_status.getJSONObject("colourize");
                                    project.mColourise = new obj_project.stage("colourize", temp.getInt("min"), temp.getInt("full"));
                                }
                                else { project.mColourise = new obj_project.stage("colourize", 0, 0); }
                                break;

                            case "addProducts":
                                if (value.has("min") && value.has("full"))
                                {
                                    JSONObject temp = json_status.getJSONObject("addProducts");
                                    project.mAddProducts = new obj_project.stage("addProducts", temp.getInt("min"), temp.getInt("full"));
                                }
                                else { project.mAddProducts = new obj_project.stage("addProducts", 0, 0); }
                                break;

                            // The server key dealerAssigned fills mDealerSendList, so the key and
                            // the field names differ here.
                            case "dealerAssigned":
                                if (value.has("min") && value.has("full"))
                                {
                                    JSONObject temp = json_status.getJSONObject("dealerAssigned");
                                    project.mDealerSendList = new obj_project.stage("dealerAssigned", temp.getInt("min"), temp.getInt("full"));
                                }
                                else { project.mDealerSendList = new obj_project.stage("dealerAssigned", 0, 0); }
                                break;

                            // This stage drives the badge count: any project whose complete.full
                            // ends up other than 1 is counted as unfinished.
                            case "complete":
                                if (value.has("min") && value.has("full"))
                                {
                                    JSONObject temp = json_status.getJSONObject("complete");
                                    project.mComplete = new obj_project.stage("complete", temp.getInt("min"), temp.getInt("full"));
                                }
                                else { project.mComplete = new obj_project.stage("complete", 0,0); }
                                break;
                        }

                    }

                    // Timestamps are copied as raw strings; nothing here parses or checks them.
                    project.mModified = json_project.getString("modified");
                    project.mCreated = json_project.getString("created");

                    // Every project must have an images array, even an empty one, or getJSONArray
                    // throws.
                    JSONArray json_images = json_project.getJSONArray("images");
                    for (int j = 0; j < json_images.length(); j++)
                    {

                        obj_project.obj_project_img project_img = new obj_project.obj_project_img();
                        JSONObject json_img = json_images.getJSONObject(j);
                        project_img.mId = json_img.getString("id");
                        project_img.mTitle = json_img.getString("title");
                        // Only the exact string "1" marks an image as inspirational; any other
                        // value, such as "true", counts as false.
                        project_img.mInspirational = json_img.getString("wasInspirational").equals("1");
                        project_img.mModified = json_img.getString("modified");
                        project_img.mImageGroup = json_img.getString("projectImageGroup");
                        project_img.mCreated = json_img.getString("created");
                        JSONObject json_image_data = json_img.getJSONObject("imageData");
                        project_img.mUniqueIdx = json_image_data.getString("areaUniqueIdx");
                        project_img.mWidth = json_image_data.getInt("width");
                        project_img.mHeight = json_image_data.getInt("height");

                        JSONArray jsonArray_areas = null;
                        // The server sends areas either as an object keyed by id or as an array.
                        // The object form is flattened into a new array in key iteration order, so
                        // both forms go through the same area loop below.
                        if (json_image_data.get("areas") instanceof JSONObject)
                        {
                            jsonArray_areas = new JSONArray();

                            JSONObject areas = json_image_data.getJSONObject("areas");
                            Iterator iterator = areas.keys();
                            while (iterator.hasNext())
                            {
                                JSONObject areaobj = areas.getJSONObject((String) iterator.next());
                                jsonArray_areas.put(areaobj);
                            }
                        }
                        else { jsonArray_areas = json_image_data.getJSONArray("areas"); }

                        // Both operands are always evaluated with the non-short-circuit &, which
                        // gives the same result as && here since neither has side effects. Stubbed
                        // builds skip all mask parsing and file writes; non-inspirational images
                        // carry a mask and a JPEG, and inspirational ones carry an hs3 string.
                        if (!project_img.mInspirational & !stubbed)
                        {
                            project_img.mask_height = json_image_data.getJSONObject("mask").getInt("height");
                            project_img.mask_width = json_image_data.getJSONObject("mask").getInt("width");
                            // The mask holds two parallel arrays under keys "0" and "1", stored as
                            // headers and lengths respectively.
                            project_img.mask_headers = array_utils.convertJsonToInt(json_image_data.getJSONObject("mask").getJSONArray("0"));
                            project_img.mask_lengths = array_utils.convertJsonToInt(json_image_data.getJSONObject("mask").getJSONArray("1"));

                            try
                            {
                                // The Base64 JPEG is decoded to a Bitmap and re-encoded at quality
                                // 100 into the unmod_ cache file, then the bitmap is recycled.
                                // Only a failure to open the file is swallowed; other errors
                                // propagate and stop the rebuild.
                                byte[] image_bytes = Base64.decode(json_img.getString("jpg"), 0);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length);
                                FileOutputStream out = new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "unmod_" + project.mProjectId + "_" + project_img.mId + ".jpg");
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                bitmap.recycle();
                            }
                            catch(FileNotFoundException exx) {}
                        }
                        else if(!stubbed) { file_utils.writeToFile(DataStore.get().getCacheManager().imageCachePath + "hs3_" + project.mProjectId + "_" + project_img.mId + ".hs3", json_img.getString("hs3")); }

                        // Every area key below is required; numeric ones arrive as strings and go
                        // through Integer.parseInt, so a value like "12.5" throws
                        // NumberFormatException and ends the rebuild.
                        for (int k = 0; k < jsonArray_areas.length(); k++)
                        {
                            obj_project.obj_project_img_area img_area = new obj_project.obj_project_img_area();
                            JSONObject json_area = jsonArray_areas.getJSONObject(k);
                            img_area.name = json_area.getString("name");
                            img_area.colourid = json_area.getString("colourid");
                            img_area.estimatedArea = json_area.getString("estimatedArea");
                            img_area.estimatedWidth = json_area.getString("estimatedWidth");
                            img_area.estimatedHeight = json_area.getString("estimatedHeight");
                            img_area.alg = json_area.getString("alg");
                            img_area.algX = json_area.getString("algx");
                            img_area.autoLevel = json_area.getString("autolevel");
                            // hideChildren and locked are true only for the exact string "1".
                            img_area.hideChildren = json_area.getString("hideChildren").equals("1");
                            img_area.level = json_area.getString("level");
                            img_area.locked = json_area.getString("locked").equals("1");
                            img_area.offsetRelU = json_area.getString("offsetRelU");
                            img_area.offsetRelV = json_area.getString("offsetRelV");
                            img_area.parent_id = Integer.parseInt(json_area.getString("parent_id"));
                            img_area.scaleX = json_area.getString("scaleX");
                            img_area.scaleY = json_area.getString("scaleY");
                            img_area.textureFilter = json_area.getString("textureFilter");
                            img_area.paletteid = json_area.getString("paletteid");
                            img_area.a_id = json_area.getString("a_id");
                            img_area.hotspot_x = Integer.parseInt(json_area.getString("hotx"));
                            img_area.hotspot_y = Integer.parseInt(json_area.getString("hoty"));

                            // Each corner's x and y are strings parsed to ints. Example:
                            // [{"x":"10","y":"20"}] becomes one Point(10, 20).
                            JSONArray jsonArray_corners = json_area.getJSONArray("corners");
                            img_area.corners = new Point[jsonArray_corners.length()];
                            for (int l = 0; l < jsonArray_corners.length(); l++)
                            {
                                Point p = new Point(
                                        Integer.parseInt(jsonArray_corners.getJSONObject(l).getString("x")),
                                        Integer.parseInt(jsonArray_corners.getJSONObject(l).getString("y")));
                                img_area.corners[l] = p;
                            }

                            // bounds is optional; when present it is stored as {x, y, w, h} in
                            // that order, and when absent the field keeps its default.
                            if(json_area.has("bounds"))
                            {
                                img_area.bounds = new int[] {
                                        json_area.getJSONObject("bounds").getInt("x"),
                                        json_area.getJSONObject("bounds").getInt("y"),
                                        json_area.getJSONObject("bounds").getInt("w"),
                                        json_area.getJSONObject("bounds").getInt("h")
                                };
                            }

                            project_img.mAreas.add(img_area);
                        }

                        // Areas are ordered by the area type's natural ordering after all are
                        // parsed, so their order on the server has no effect.
                        Collections.sort(project_img.mAreas);

                        // Cache file names follow prefix_projectId_imageId. Example: for project
                        // 12 and image 34 the full image is imageCachePath + "full_12_34.jpg" and
                        // the thumbnail is "thumb_12_34.jpg".
                        project_img.mFullPath = DataStore.get().getCacheManager().imageCachePath + "full_" + project.mProjectId + "_" + project_img.mId + ".jpg";
                        project_img.mThumbPath = DataStore.get().getCacheManager().imageCachePath + "thumb_" + project.mProjectId + "_" + project_img.mId + ".jpg";

                        // Inspirational images get only an hs3 path; the others get the unmodified
                        // JPEG path and a mask_ JSON path. The fields for the other kind stay
                        // unset.
                        if (project_img.mInspirational)
                        {
                            project_img.mHS3Path = DataStore.get().getCacheManager().imageCachePath + "hs3_" + project.mProjectId + "_" + project_img.mId + ".hs3";
                        }
                        else
                        {
                            project_img.mUnmoddedPath = DataStore.get().getCacheManager().imageCachePath + "unmod_" + project.mProjectId + "_" + project_img.mId + ".jpg";
                            project_img.mMaskDataPath = DataStore.get().getCacheManager().imageCachePath + "mask_" + project.mProjectId + "_" + project_img.mId + ".json";
                        }

                        project.mImages.add(project_img);
                    }

                    // Stages are checked only after all images are added, so the check sees the
                    // finished project before it is listed and counted.
                    data_offline_project_handler_json.checkStages(project);
                    mProjects.add(project);

                    if(project.mComplete.full !=1)
                    {
                        DataStore.get().mProjectBadgeCount.mCount++;
                    }
                }
            }

            // This dereferences mNavCenter without a null check, so it expects the nav center to
            // exist.
            DataStore.get().mNavCenter.check_badges();

            Log.e("TAG", "TAG");

            // Only the first callback is notified, always with code 0 and null, and only when at
            // least one was passed.
            if(callback.length>0)
            {
                callback[0].project_event_completed(0, null);
            }
        }
    }

    /**
     * Same parsing as the JSONObject variant, but takes the projects array directly, with no
     * status check. Two things differ. An image title is optional here. When a callback is given,
     * the shopping list store is also emptied with clearOut before the notification.
     */
    public synchronized void constructFromJson(JSONArray array, boolean stubbed, data_online_project_handler.project_callbacks... callback) throws JSONException
    {
        synchronized (mProjects) {

            // The list and counter are reset under both locks so no reader sees a half-cleared
            // state mixed with new projects.
            mProjects.clear();

            DataStore.get().getShoppingListStore().clear();
            DataStore.get().mProjectBadgeCount.mCount = 0;

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json_project = array.getJSONObject(i);
                obj_project project = new obj_project();

                project.mProjectId = json_project.getString("id");
                project.mProjectName = json_project.getString("title");

                project.mDealerId = json_project.getString("dealerid");
                if (!project.mDealerId.equals("0")) {
                    obj_dealer dealer = DataStore.get().getDealerStore().getDealerById(project.mDealerId);
                    if (dealer == null) {
                        dealer = new obj_dealer(project.mDealerId, json_project.getJSONObject("dealerInfo").getString("type"),
                                json_project.getJSONObject("dealerInfo").getString("title"),
                                json_project.getJSONObject("dealerInfo").getString("phone"),
                                json_project.getJSONObject("dealerInfo").getString("email"),
                                json_project.getJSONObject("dealerInfo").getString("address"),
                                json_project.getJSONObject("dealerInfo").getString("store_hours"),
                                json_project.getJSONObject("dealerInfo").getString("lat"),
                                json_project.getJSONObject("dealerInfo").getString("lng"),
                                "0");
                    }
                    project.mDealerInfo = dealer;
                }

                //Construct project shoppinglist items
                if (json_project.has("shoppingList") && json_project.getJSONArray("shoppingList").length() > 0) {
                    try {
                        DataStore.get().getShoppingListStore().construct_from_json(json_project.getJSONArray("shoppingList"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                boolean isarray = false;
                if(json_project.get("dealerInfo") instanceof JSONObject)
                {
                    isarray = true;
                }

                // Stage parsing matches the JSONObject variant: a present key without both min and
                // full becomes 0, 0, and an absent key keeps obj_project's default.
                JSONObject json_status = json_project.getJSONObject("status");
                Iterator<String> keys = json_status.keys();
                JSONObject dealer_info = new JSONObject();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    JSONObject value = json_status.getJSONObject(key);
                    switch (key)
                    {
                        case "addImage":
                            if (value.has("min") && value.has("full"))
                            {
                                JSONObject temp = json_status.getJSONObject("addImage");
                                project.mAddImage = new obj_project.stage("addImage", temp.getInt("min"), temp.getInt("full"));
                            }
                            else { project.mAddImage = new obj_project.stage("addImage", 0, 0); }
                            break;

                        case "colourize":
                            if (value.has("min") && value.has("full"))
                            {
                                JSONObject temp = json_status.getJSONObject("colourize");
                                project.mColourise = new obj_project.stage("colourize", temp.getInt("min"), temp.getInt("full"));
                            }
                            else { project.mColourise = new obj_project.stage("colourize", 0, 0); }
                            break;

                        case "addProducts":
                            if (value.has("min") && value.has("full"))
                            {
                                JSONObject temp = json_status.getJSONObject("addProducts");
                                project.mAddProducts = new obj_project.stage("addProducts", temp.getInt("min"), temp.getInt("full"));
                            }
                            else { project.mAddProducts = new obj_project.stage("addProducts", 0, 0); }
                            break;

                        case "dealerAssigned":
                            if (value.has("min") && value.has("full"))
                            {
                                JSONObject temp = json_status.getJSONObject("dealerAssigned");
                                project.mDealerSendList = new obj_project.stage("dealerAssigned", temp.getInt("min"), temp.getInt("full"));
                            }
                            else { project.mDealerSendList = new obj_project.stage("dealerAssigned", 0, 0); }
                            break;

                        case "complete":
                            if (value.has("min") && value.has("full"))
                            {
                                JSONObject temp = json_status.getJSONObject("complete");
                                project.mComplete = new obj_project.stage("complete", temp.getInt("min"), temp.getInt("full"));
                            }
                            else { project.mComplete = new obj_project.stage("complete", 0,0); }
                            break;
                    }

                }

                project.mModified = json_project.getString("modified");
                project.mCreated = json_project.getString("created");

                JSONArray json_images = json_project.getJSONArray("images");
                for (int j = 0; j < json_images.length(); j++)
                {

                    obj_project.obj_project_img project_img = new obj_project.obj_project_img();
                    JSONObject json_img = json_images.getJSONObject(j);
                    project_img.mId = json_img.getString("id");
                    // A missing or unreadable title is ignored here, leaving mTitle at its default
                    // instead of aborting the rebuild.
                    try {
                        project_img.mTitle = json_img.getString("title");
                    } catch (Exception ex) {}
                    project_img.mInspirational = json_img.getString("wasInspirational").equals("1");
                    project_img.mModified = json_img.getString("modified");
                    project_img.mImageGroup = json_img.getString("projectImageGroup");
                    project_img.mCreated = json_img.getString("created");
                    JSONObject json_image_data = json_img.getJSONObject("imageData");
                    project_img.mUniqueIdx = json_image_data.getString("areaUniqueIdx");
                    project_img.mWidth = json_image_data.getInt("width");
                    project_img.mHeight = json_image_data.getInt("height");

                    JSONArray jsonArray_areas = null;
                    // Areas in keyed-object form are flattened into an array, in key iteration
                    // order, for the shared loop below.
                    if (json_image_data.get("areas") instanceof JSONObject)
                    {
                        jsonArray_areas = new JSONArray();

                        JSONObject areas = json_image_data.getJSONObject("areas");
                        Iterator iterator = areas.keys();
                        while (iterator.hasNext())
                        {
                            JSONObject areaobj = areas.getJSONObject((String) iterator.next());
                            jsonArray_areas.put(areaobj);
                        }
                    }
                    else { jsonArray_areas = json_image_data.getJSONArray("areas"); }

                    // getProjectById calls this with stubbed true, which rebuilds the metadata
                    // without reading masks or writing any image files.
                    if (!project_img.mInspirational & !stubbed)
                    {
                        project_img.mask_height = json_image_data.getJSONObject("mask").getInt("height");
                        project_img.mask_width = json_image_data.getJSONObject("mask").getInt("width");
                        project_img.mask_headers = array_utils.convertJsonToInt(json_image_data.getJSONObject("mask").getJSONArray("0"));
                        project_img.mask_lengths = array_utils.convertJsonToInt(json_image_data.getJSONObject("mask").getJSONArray("1"));

                        try
                        {
                            byte[] image_bytes = Base64.decode(json_img.getString("jpg"), 0);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length);
                            // Writes the re-encoded original JPEG under the unmod_ name that
                            // mUnmoddedPath points to below.
                            FileOutputStream out = new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "unmod_" + project.mProjectId + "_" + project_img.mId + ".jpg");
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            bitmap.recycle();
                        }
                        catch(FileNotFoundException exx) {}
                    }
                    else if(!stubbed)
                    {
                        // The text is written to the hs3_ path, which matches mHS3Path set for
                        // inspirational images.
                        file_utils.writeToFile(DataStore.get().getCacheManager().imageCachePath + "hs3_" + project.mProjectId + "_" + project_img.mId + ".hs3", json_img.getString("hs3"));
                    }



                    // Same area fields and parsing rules as the JSONObject variant; a non-numeric
                    // parent_id, hotx, hoty or corner value throws and ends the rebuild.
                    for (int k = 0; k < jsonArray_areas.length(); k++)
                    {
                        obj_project.obj_project_img_area img_area = new obj_project.obj_project_img_area();
                        JSONObject json_area = jsonArray_areas.getJSONObject(k);
                        img_area.name = json_area.getString("name");
                        img_area.colourid = json_area.getString("colourid");
                        img_area.estimatedArea = json_area.getString("estimatedArea");
                        img_area.estimatedWidth = json_area.getString("estimatedWidth");
                        img_area.estimatedHeight = json_area.getString("estimatedHeight");
                        img_area.alg = json_area.getString("alg");
                        img_area.algX = json_area.getString("algx");
                        img_area.autoLevel = json_area.getString("autolevel");
                        img_area.hideChildren = json_area.getString("hideChildren").equals("1");
                        img_area.level = json_area.getString("level");
                        img_area.locked = json_area.getString("locked").equals("1");
                        img_area.offsetRelU = json_area.getString("offsetRelU");
                        img_area.offsetRelV = json_area.getString("offsetRelV");
                        img_area.parent_id = Integer.parseInt(json_area.getString("parent_id"));
                        img_area.scaleX = json_area.getString("scaleX");
                        img_area.scaleY = json_area.getString("scaleY");
                        img_area.textureFilter = json_area.getString("textureFilter");
                        img_area.paletteid = json_area.getString("paletteid");
                        img_area.a_id = json_area.getString("a_id");
                        img_area.hotspot_x = Integer.parseInt(json_area.getString("hotx"));
                        img_area.hotspot_y = Integer.parseInt(json_area.getString("hoty"));

                        JSONArray jsonArray_corners = json_area.getJSONArray("corners");
                        img_area.corners = new Point[jsonArray_corners.length()];
                        for (int l = 0; l < jsonArray_corners.length(); l++)
                        {
                            Point p = new Point(
                                    Integer.parseInt(jsonArray_corners.getJSONObject(l).getString("x")),
                                    Integer.parseInt(jsonArray_corners.getJSONObject(l).getString("y")));
                            img_area.corners[l] = p;
                        }

                        if(json_area.has("bounds"))
                        {
                            img_area.bounds = new int[] {
                                    json_area.getJSONObject("bounds").getInt("x"),
                                    json_area.getJSONObject("bounds").getInt("y"),
                                    json_area.getJSONObject("bounds").getInt("w"),
                                    json_area.getJSONObject("bounds").getInt("h")
                            };
                        }

                        project_img.mAreas.add(img_area);
                    }

                    // Sorted by the area type's natural ordering once every area of this image is
                    // in the list.
                    Collections.sort(project_img.mAreas);

                    project_img.mFullPath = DataStore.get().getCacheManager().imageCachePath + "full_" + project.mProjectId + "_" + project_img.mId + ".jpg";
                    project_img.mThumbPath = DataStore.get().getCacheManager().imageCachePath + "thumb_" + project.mProjectId + "_" + project_img.mId + ".jpg";

                    if (project_img.mInspirational)
                    {
                        project_img.mHS3Path = DataStore.get().getCacheManager().imageCachePath + "hs3_" + project.mProjectId + "_" + project_img.mId + ".hs3";
                    }
                    else
                    {
                        project_img.mUnmoddedPath = DataStore.get().getCacheManager().imageCachePath + "unmod_" + project.mProjectId + "_" + project_img.mId + ".jpg";
                        project_img.mMaskDataPath = DataStore.get().getCacheManager().imageCachePath + "mask_" + project.mProjectId + "_" + project_img.mId + ".json";
                    }

                    project.mImages.add(project_img);
                }

                // Runs after the images are in place, before the project is added to mProjects and
                // counted.
                data_offline_project_handler_json.checkStages(project);
                mProjects.add(project);

                // Counted as unfinished when complete.full is not 1, which keeps the counter in
                // line with addProject.
                if(project.mComplete.full !=1)
                {
                    DataStore.get().mProjectBadgeCount.mCount++;
                }

            }




            // Refreshes badges from the counter rebuilt above; the nav center must exist.
            DataStore.get().mNavCenter.check_badges();

            Log.e("TAG", "TAG");

            if(callback.length>0)
            {
                // The shopping list store is emptied with clearOut only on this path, and only
                // when a callback was passed, before the caller is notified.
                DataStore.get().getShoppingListStore().clearOut();
                callback[0].project_event_completed(0, null);
            }
        }
    }


    /**
     * Returns the position of the first project whose equals accepts the given string, or -1 when
     * none does. The result depends entirely on how obj_project.equals treats a String argument.
     */
    public int getCountOfId(String id)
    {
        int i = 0;
        for(obj_project project : mProjects)
        {
            if(project.equals(id))
            {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * Looks up a project by id, loading the list first if it is empty. A logged-in user gets a
     * stubbed rebuild from the aggressive cache file, and anyone else gets an offline load. Read
     * or parse failures are printed and the search just finds nothing. A null project_id throws
     * when it is cleaned for comparison.
     */
    public synchronized obj_project getProjectById(String project_id)
    {
        if(mProjects.size()==0)
        {
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                try {
                    // Stubbed is true and no callback is passed, so this lazy rebuild writes no
                    // cache files, reads no masks and notifies no one.
                    DataStore.get().getProjectStore().constructFromJson(new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH)), true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // This path appends without clearing and leaves the badge counter as it was, which
                // is fine only because the list was empty.
                nonAsyncLoadProjects();
            }

        }

        obj_project return_option = null;
        synchronized (mProjects) {
            for(obj_project project : mProjects)
            {
                // Both ids are compared after stripping every character outside printable ASCII.
                // Example: a stored "42\n" matches a requested "42". The first match wins.
                if(project!=null && project.mProjectId!=null && project.mProjectId.replaceAll("\\P{Print}","").equals(project_id.replaceAll("\\P{Print}","")))
                {
                    return_option = project;
                    break;
                }
            }

            return return_option;
        }
    }

    /**
     * Lists each image of the project as an (id, title) pair in image order. The project must
     * exist, because a null from getProjectById is dereferenced.
     */
    public ArrayList<dual_container<String, String>> getProjectsImagesIdsAndNames(String project_id)
    {
        ArrayList<dual_container<String, String>> resp = new ArrayList<>();
        obj_project project = getProjectById(project_id);
        for(obj_project.obj_project_img img : project.mImages)
        {
            resp.add(new dual_container<String, String>(img.mId, img.mTitle));
        }

        return resp;
    }

    /**
     * Unlike getProjectById, this uses exact id equality with no cleanup and no lazy load, and
     * returns null when nothing matches. If several projects share the id, each one is searched in
     * turn.
     */
    public obj_project.obj_project_img getProjectImageById(String project_id, String image_id)
    {
        synchronized (mProjects) {

            for (obj_project project : mProjects) {
                if (project.mProjectId.equals(project_id)) {
                    for (obj_project.obj_project_img img : project.mImages) {
                        if (img.mId.equals(image_id)) {
                            return img;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Walks project, then image, then area, matching area_id against each area's a_id exactly.
     * Returns the first match or null. It never loads the list when it is empty.
     */
    public obj_project.obj_project_img_area getProjectImageAreaById(String project_id, String image_id, String area_id)
    {
        synchronized (mProjects) {
            for (obj_project project : mProjects) {
                if (project.mProjectId.equals(project_id))
                {
                    for (obj_project.obj_project_img img : project.mImages) {
                        if (img.mId.equals(image_id)) {
                            for (obj_project.obj_project_img_area area : img.mAreas) {
                                if (area.a_id.equals(area_id)) {
                                    return area;
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns (id, name) pairs for all projects in sorted order.
     */
    public ArrayList<dual_container<String, String>> getProjectIdsAndNames()
    {
        // The sort reorders the shared list itself, so every later reader sees this order too. It
        // is done before taking the explicit lock.
        Collections.sort(mProjects);
        ArrayList<dual_container<String, String>> resp = new ArrayList<>();
        synchronized (mProjects) {
            for (obj_project project : mProjects) {
                resp.add(new dual_container<String, String>(project.mProjectId, project.mProjectName));
            }
        }

        return resp;
    }


    /**
     * Appends offline projects and bumps the badge counter through addProject without clearing
     * either first, so calling it on a non-empty list duplicates projects. Failures are swallowed
     * silently, with no badge refresh.
     */
    public void nonAsyncLoadProjects()
    {
        try {
            List<obj_project> temp = data_offline_project_handler_json.load_projects();
            for(obj_project project : temp)
            {
                addProject(project);
            }
        }
        catch(Exception ex){}
    }

    /**
     * The callback and id fields must be set before execute, because the task reads id in the
     * background and callback on the main thread.
     */
    public void getProjectFromDisk(String id, project_fetcher_callback callback)
    {
        async_project_fetcher fetcher = new async_project_fetcher();
        fetcher.callback = callback;
        fetcher.id = id;
        fetcher.execute();
    }




    /**
     * Shared by the background loaders, the JSON builders and the lookups. Single calls are
     * synchronized by the wrapper, and multi-step iterations take the explicit lock on this list.
     */
    public List<obj_project> mProjects = Collections.synchronizedList(new ArrayList<>());
}
