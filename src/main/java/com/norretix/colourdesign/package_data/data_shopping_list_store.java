/*
 * Keeps the app's shopping list of products, each tied to a project, image and painted area, in
 * step with either the server or a local JSON cache file. The logged-in state of the user session
 * picks the path at each change. When logged in, the add, remove and clean-up calls build a form
 * payload of numbered commands and send it through cms_calls.networkAsyncUniversal, and they
 * change the list only in the success callback. When logged out, the list changes at once and
 * update_list rewrites the cache. checkIntegrity marks an item dead when its product no longer
 * fits the area's colour or its primary's related products; most lookups rerun that check and skip
 * dead items.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.custom_classes.post_payload;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.file_utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared list of items. Server-backed and cache-backed behaviour are chosen per call
 * from DataStore.get().getUserSession().isUserLoggedIn(), so the same instance serves both states.
 */
public class data_shopping_list_store
{
    /**
     * Receives the outcome of add_item and remove_item. When logged in, these methods run from the
     * network callback, so they fire later than the call. When logged out, they fire before the
     * method returns.
     */
    public static interface shopping_list_callback
    {
        public abstract void __sl_item_added();
        public abstract void __sl_item_removed();
        public abstract void __sl_item_error();
    }

    /**
     * One list entry. The ID fields keep "-1" until they are filled from the server JSON, the
     * cache file or add_item. mIsDead is only a computed flag: checkIntegrity rewrites it, and
     * kill sets it, but neither one removes the item from the list.
     */
    public static class obj_shopping_list_item implements Comparable<obj_shopping_list_item>
    {
        public String mId = "-1";
        public String mProjectID = "-1";
        public String mProductID = "-1";
        public String mImageID = "-1";
        public String mAreaID = "-1";
        public String mModified = "-1";
        public String mCreated = "-1";
        public boolean mIsPrimary = false;
        public boolean mIsDead = false;

        /**
         * Looks the product up by mProductID in the product store on every call, so the item holds
         * no reference of its own to the product.
         */
        public obj_product getProduct()
        {
            return DataStore.get().getProductStore().getProductById(mProductID);
        }

        public void kill() {mIsDead = true;}
        /**
         * Recomputes mIsDead from current project and product data. It first resets the flag to
         * false, so an item can come back to life after the data changes. Any exception from the
         * lookups is swallowed, and because the reset came first, the item is then left alive.
         */
        public void checkIntegrity()
        {
            try
            {
                // A primary stays alive only if its product appears among the products the area's
                // colour lists as compatible for the image's group.
                if (mIsPrimary) // Primary check
                {
                    mIsDead = false;
                    String imageGroup = DataStore.get().getProjectStore().getProjectImageById(
                            mProjectID, mImageID).mImageGroup;
                    obj_colour colour = DataStore.get().getProjectStore().
                            getProjectImageAreaById(mProjectID, mImageID, mAreaID).getColour();
                    List<String> empty = new ArrayList<>();
                    boolean shouldKill = true;
                    // A linear scan with exact string equality against mProductID. If the colour
                    // lists no compatible IDs, shouldKill stays true and the item is marked dead.
                    for (String cpr : colour.getCompatibleProductIds(imageGroup)) {
                        if (cpr.equals(mProductID))
                        {
                            shouldKill = false;
                            break;
                        }
                    }
                    if (shouldKill)
                    {
                        // Mark dead
                        this.kill();
                    }
                }
                else // Secondary check, check against the primary's related products
                {
                    // A secondary is judged against the live primary of the same project, image
                    // and area. If no such primary exists, the secondary stays alive.
                    mIsDead = false;
                    // primary_present_and_get reruns checkIntegrity only on primary items, so this
                    // lookup never re-enters a secondary's check and cannot recurse. The primary
                    // found here has already had its own status refreshed.
                    obj_shopping_list_item pprimary = DataStore.get().getShoppingListStore().
                            primary_present_and_get(mProjectID, mImageID, mAreaID, true);
                    if (pprimary != null)
                    {
                        boolean shouldKill = true;
                        // The secondary survives only if its product ID appears among the primary
                        // product's related IDs. For example, if the related IDs are "12" and "40"
                        // and mProductID is "40", the item stays alive.
                        for (String pot_match : pprimary.getProduct().getRelatedIds())
                        {
                            if (pot_match.equals(mProductID))
                            {
                                shouldKill = false;
                                break;
                            }
                        }
                        if (shouldKill)
                        {
                            this.kill();
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }
        }

        /**
         * Orders items newest first by mModified, which must parse as a long. For example, this
         * item modified at 100 and another at 200 gives 200 - 100 = 100, which is positive, so
         * this item sorts after the other. Items loaded by read_list keep "-1", because the cache
         * file does not store modified.
         */
        @Override
        public int compareTo(obj_shopping_list_item another) {
            return (int)(Long.parseLong(another.mModified) - Long.parseLong(mModified));
        }

        /**
         * Puts primaries before secondaries: lhs primary and rhs secondary gives 0 - 1 = -1. Items
         * of the same kind compare equal, so this comparator gives no order within each group.
         */
        public static Comparator<obj_shopping_list_item> getPrimarySort() {
            return new Comparator<obj_shopping_list_item>() {
                @Override
                public int compare(obj_shopping_list_item lhs, obj_shopping_list_item rhs) {
                    int v1 = lhs.mIsPrimary ? 0 : 1;
                    int v2 = rhs.mIsPrimary ? 0 : 1;
                    return v1 - v2;
                }
            };
        }
    }

    /**
     * Wrapped by Collections.synchronizedList, so single calls such as add and remove lock on the
     * list itself. Iterating still needs a block synchronized on mShoppingItems, which only some
     * methods here hold.
     */
    public List<obj_shopping_list_item> mShoppingItems = Collections.synchronizedList(
            new ArrayList<obj_shopping_list_item>()
            );

    /**
     * Location of the cache file, built in the constructor from the cache manager's JSON folder.
     * It is static, so every instance shares the path set most recently.
     */
    private static String mListCachePath;
    /**
     * Next local ID for items added while logged out. It is saved in and restored from the cache
     * file, so IDs keep counting up across restarts.
     */
    private int __auto_inc_id = 0;

    /**
     * Only a logged-out session loads the cache file. A logged-in session starts with an empty
     * list, and construct_from_json presumably fills it from server data. A missing or malformed
     * file only prints a stack trace and leaves the list empty.
     */
    public data_shopping_list_store()
    {
        mListCachePath = DataStore.get().getCacheManager().jsonCachePath +
                "shopping_list.json";
        Log.e("[ SHOP CACHE ]", mListCachePath);
        if (!DataStore.get().getUserSession().isUserLoggedIn())
        {
            try
            {
                read_list();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the list in memory only. The cache file and the server are left unchanged.
     */
    public void clear()
    {
        mShoppingItems.clear();
    }

    /**
     * Returns false on the first live item of project pid. Because it stops there, only the items
     * scanned up to that point get their dead flag refreshed.
     */
    public boolean projectEmpty(String pid)
    {
        for (obj_shopping_list_item x : mShoppingItems)
        {
            x.checkIntegrity();
            if (x.mProjectID.equals(pid) && !x.mIsDead)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends server items to the current list without clearing it. The server keys differ from
     * the cache keys, for example productid versus product_id. An item is skipped when a live item
     * already matches all five identity fields, but one that matches only a dead item is still
     * added. isPrimary is true only for the value 1.
     */
    public void construct_from_json(JSONArray data)
            throws Exception
    {
        for (int i = 0; i < data.length(); i++)
        {
            JSONObject master = data.getJSONObject(i);
            obj_shopping_list_item x = new obj_shopping_list_item();
            x.mId = master.getString("id");
            x.mProductID = master.getString("productid");
            x.mProjectID = master.getString("projectid");
            x.mImageID = master.getString("imageid");
            x.mAreaID = master.getString("areaid");
            x.mIsPrimary = (master.getInt("isPrimary") == 1) ? true:false;
            x.mModified = master.getString("modified");
            x.mCreated = master.getString("created");
            if (!item_present(x.mProjectID, x.mProductID, x.mImageID, x.mAreaID, x.mIsPrimary))
                mShoppingItems.add(x);
        }
    }

    /**
     * Writes the counter and every item, dead ones included, to the cache file, overwriting what
     * was there. Only id, the four IDs and the primary flag are stored, so mModified and mCreated
     * fall back to "-1" when read back.
     */
    private void update_list()
            throws Exception
    {
        JSONObject master = new JSONObject();
        master.put("__auto_inc_id", __auto_inc_id);
        JSONArray elements = new JSONArray();

        for (obj_shopping_list_item item : mShoppingItems)
        {
            JSONObject x = new JSONObject();
            x.put("id", item.mId);
            x.put("project_id", item.mProjectID);
            x.put("product_id", item.mProductID);
            x.put("image_id", item.mImageID);
            x.put("area_id", item.mAreaID);
            x.put("primary", item.mIsPrimary);
            elements.put(x);
        }
        master.put("items", elements);
        file_utils.writeToFile(mListCachePath, master.toString());
    }

    /**
     * Replaces the list with the cache file's contents. The list is cleared before the file is
     * read, so a read or parse error leaves it empty. A missing key throws through getInt,
     * getJSONArray or getString.
     */
    public void read_list()
            throws Exception
    {
        mShoppingItems.clear();
        JSONObject master_el = new JSONObject(file_utils.readFromFile(mListCachePath));
        __auto_inc_id = master_el.getInt("__auto_inc_id");
        JSONArray elements = master_el.getJSONArray("items");
        for (int i = 0; i < elements.length(); i++)
        {
            JSONObject x = elements.getJSONObject(i);
            obj_shopping_list_item item = new obj_shopping_list_item();
            item.mId = x.getString("id");
            item.mProjectID = x.getString("project_id");
            item.mProductID = x.getString("product_id");
            item.mImageID = x.getString("image_id");
            item.mAreaID = x.getString("area_id");
            item.mIsPrimary = x.getBoolean("primary");
            mShoppingItems.add(item);
        }
    }

    /**
     * Removes every item that checkIntegrity now marks dead. The dead items are gathered while the
     * list lock is held, so the scan sees a stable list.
     */
    public void clearOut()
    {
        synchronized (mShoppingItems)
        {
            final ArrayList<obj_shopping_list_item> mClearItems = new ArrayList<>();
            for (obj_shopping_list_item item : mShoppingItems) {
                item.checkIntegrity();
                if (item.mIsDead) {
                    mClearItems.add(item);
                }
            }

            // Logged in, each dead item becomes one numbered command, cmds[0], cmds[1] and so on,
            // all sent in one request. For two dead items, key_id runs 0 and then 1. The items
            // leave the local list only if the request succeeds.
            if (DataStore.get().getUserSession().isUserLoggedIn())
            {
                post_payload payload = new post_payload();
                int key_id = 0;
                for (obj_shopping_list_item item : mClearItems)
                {
                    payload.add("cmds[" + key_id + "][cmd]", "projectDeleteShoppingListItem");
                    payload.add("cmds[" + key_id + "][params][projectID]", item.mProjectID);
                    payload.add("cmds[" + key_id + "][params][imageID]", item.mImageID);
                    payload.add("cmds[" + key_id + "][params][productID]", item.mProductID);
                    payload.add("cmds[" + key_id + "][params][c]", DataStore.get().
                            getManifestStore().
                            getCurrentManifest().
                            getCountryId());
                    payload.add("cmds[" + key_id + "][params][rev]", DataStore.get().
                            getManifestStore().
                            getCurrentManifest().
                            getCurrentRev());
                    payload.add("cmds[" + key_id + "][params][d]", DataStore.get().
                            getCacheManager().
                            getCachedDeviceId());
                    payload.add("cmds[" + key_id + "][params][u]", DataStore.get().
                            getUserSession().
                            getData()[0]);
                    payload.add("cmds[" + key_id + "][params][l_key]", DataStore.get().
                            getUserSession().
                            getData()[1]);
                    payload.add("cmds[" + key_id + "][params][l_token]", DataStore.get().
                            getUserSession().
                            getData()[2]);
                    payload.add("cmds[" + key_id + "][params][areaID]", item.mAreaID);
                    payload.add("cmds[" + key_id + "][params][isPrimary]", (item.mIsPrimary ? 1 : 0));
                    key_id++;
                }

                dual_container<String, String> stage1 = new dual_container<>(DataStore.get().
                        getCurrentUrl(),
                        payload.toString()
                );

                network_callback callback = new network_callback() {
                    @Override
                    public void networkObjectReturned(int id, Object o, int cuid) {
                        // This runs later, outside the enclosing lock, so it takes the list lock
                        // again before removing the items that were gathered.
                        synchronized (mShoppingItems) {
                            for (obj_shopping_list_item item : mClearItems) {
                                mShoppingItems.remove(item);
                            }
                        }
                    }

                    @Override
                    public void networkError(int id, String error) {
                        Log.e("", "");
                    }

                    @Override
                    public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester nar) {

                    }
                };

                dual_container<network_callback, Integer> stage2 = new dual_container<>(
                        callback,
                        0
                );

                dual_container<String, Boolean> stage3 = new dual_container<>(
                        "null",
                        true
                );
                (new cms_calls.networkAsyncUniversal(0)).execute(stage1,stage2,stage3);
            }
            else
            {
                // Logged out: the items are removed at once, and the cache is rewritten so the
                // file no longer holds them. This inner lock is the same monitor already held,
                // which Java allows to be taken again.
                synchronized (mShoppingItems)
                {
                    for (obj_shopping_list_item item : mClearItems) {
                        mShoppingItems.remove(item);
                    }
                }
                try
                {
                    update_list();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds an item for the given project, product, image and area. When logged in, the item joins
     * the list only after the server accepts it and keeps mId "-1", because the response is never
     * read. When logged out, it gets a local ID and is added and saved at once.
     */
    public void add_item(String project_id, String product_id, String image_id,
                         String area_id, final boolean is_primary,
                         final shopping_list_callback slc
    )
    {
        final obj_shopping_list_item item = new obj_shopping_list_item();
        item.mProjectID = project_id;
        item.mProductID = product_id;
        item.mImageID = image_id;
        item.mAreaID = area_id;
        item.mIsPrimary = is_primary;
        if (DataStore.get().getUserSession().isUserLoggedIn())
        {
            post_payload payload = new post_payload();
            // cmds[0] creates the item on the server. The same request carries cmds[1], which
            // renames the image to its current title from the project store.
            payload.add("cmds[0][cmd]", "projectCreateShoppingListItem");
            payload.add("cmds[0][params][projectID]", project_id);
            payload.add("cmds[0][params][productID]", product_id);
            payload.add("cmds[0][params][imageID]", image_id);
            payload.add("cmds[0][params][areaID]", area_id);
            payload.add("cmds[0][params][isPrimary]", (is_primary ? 1 : 0));
            payload.add("cmds[0][params][c]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCountryId());
            payload.add("cmds[0][params][rev]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCurrentRev());
            payload.add("cmds[0][params][d]", DataStore.get().
                    getCacheManager().
                    getCachedDeviceId());
            payload.add("cmds[0][params][u]", DataStore.get().
                    getUserSession().
                    getData()[0]);
            payload.add("cmds[0][params][l_key]", DataStore.get().
                    getUserSession().
                    getData()[1]);
            payload.add("cmds[0][params][l_token]", DataStore.get().
                    getUserSession().
                    getData()[2]);

            // Issue update command for the image.

            payload.add("cmds[1][cmd]", "projectImageRename");
            payload.add("cmds[1][params][returnFullData]", "0");
            payload.add("cmds[1][params][projectID]", project_id);
            payload.add("cmds[1][params][imageID]", image_id);
            payload.add("cmds[1][params][title]", DataStore.get().
                    getProjectStore().
                    getProjectImageById(project_id, image_id).mTitle);
            payload.add("cmds[1][params][c]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCountryId());
            payload.add("cmds[1][params][rev]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCurrentRev());
            payload.add("cmds[1][params][d]", DataStore.get().
                    getCacheManager().
                    getCachedDeviceId());
            payload.add("cmds[1][params][u]", DataStore.get().
                    getUserSession().
                    getData()[0]);
            payload.add("cmds[1][params][l_key]", DataStore.get().
                    getUserSession().
                    getData()[1]);
            payload.add("cmds[1][params][l_token]", DataStore.get().
                    getUserSession().
                    getData()[2]);

            dual_container<String, String> stage1 = new dual_container<>(DataStore.get().
                    getCurrentUrl(),
                    payload.toString()
            );

            // On success the item is added and the listener is told. The two branches for
            // is_primary do the same thing. Either error path calls __sl_item_error, and the list
            // is left unchanged.
            network_callback callback = new network_callback() {
                @Override
                public void networkObjectReturned(int id, Object o, int cuid) {
                    if (is_primary)
                    {
                        mShoppingItems.add(item);
                        if (slc != null)
                        {
                            slc.__sl_item_added();
                        }
                    }
                    else
                    {
                        mShoppingItems.add(item);
                        if (slc != null)
                        {
                            slc.__sl_item_added();
                        }
                    }
                }

                @Override
                public void networkError(int id, String error) {
                    Log.e("", "");
                    if (slc != null) slc.__sl_item_error();
                }

                @Override
                public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester nar) {
                    Log.e("", "");
                    if (slc != null) slc.__sl_item_error();
                }
            };

            dual_container<network_callback, Integer> stage2 = new dual_container<>(
                    callback,
                    0
            );

            dual_container<String, Boolean> stage3 = new dual_container<>(
                    "null",
                    true
            );

            (new cms_calls.networkAsyncUniversal(0)).execute(stage1,stage2,stage3);
        }
        else
        {
            // Takes the counter's value and then increments it: a counter of 3 gives mId "3" and
            // leaves the counter at 4. That new counter value is then saved by update_list.
            item.mId = "" + __auto_inc_id++;
            mShoppingItems.add(item);
            try
            {
                // Refreshes the offline copy of the image. A failure here is ignored, and the add
                // still goes ahead.
                data_offline_project_handler_json.update_offline_image(item.mProjectID, item.mImageID);
            }
            catch (Exception e) {}
            // The listener is told before the cache is written, and a later failure in update_list
            // is ignored, so the file may lag behind the list.
            if (slc != null) slc.__sl_item_added();
            try
            {
                update_list();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Removes ip. When logged in, the request sends a delete as cmds[0] and a rename of the image
     * to its current title as cmds[1], as add_item does. When logged out, the item is removed, the
     * offline image is refreshed and the cache is rewritten.
     */
    public void remove_item(final obj_shopping_list_item ip,
                            final shopping_list_callback slc
    )
    {

        if (DataStore.get().getUserSession().isUserLoggedIn())
        {
            post_payload payload = new post_payload();
            payload.add("cmds[0][cmd]", "projectDeleteShoppingListItem");
            payload.add("cmds[0][params][projectID]", ip.mProjectID);
            payload.add("cmds[0][params][productID]", ip.mProductID);
            payload.add("cmds[0][params][imageID]", ip.mImageID);
            payload.add("cmds[0][params][areaID]", ip.mAreaID);
            payload.add("cmds[0][params][isPrimary]", (ip.mIsPrimary ? 1 : 0));
            payload.add("cmds[0][params][c]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCountryId());
            payload.add("cmds[0][params][rev]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCurrentRev());
            payload.add("cmds[0][params][d]", DataStore.get().
                    getCacheManager().
                    getCachedDeviceId());
            payload.add("cmds[0][params][u]", DataStore.get().
                    getUserSession().
                    getData()[0]);
            payload.add("cmds[0][params][l_key]", DataStore.get().
                    getUserSession().
                    getData()[1]);
            payload.add("cmds[0][params][l_token]", DataStore.get().
                    getUserSession().
                    getData()[2]);

            // Issue update command for the image.

            payload.add("cmds[1][cmd]", "projectImageRename");
            payload.add("cmds[1][params][returnFullData]", "0");
            payload.add("cmds[1][params][projectID]", ip.mProjectID);
            payload.add("cmds[1][params][imageID]", ip.mImageID);
            payload.add("cmds[1][params][title]", DataStore.get().
                    getProjectStore().
                    getProjectImageById(ip.mProjectID, ip.mImageID).mTitle);
            payload.add("cmds[1][params][c]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCountryId());
            payload.add("cmds[1][params][rev]", DataStore.get().
                    getManifestStore().
                    getCurrentManifest().
                    getCurrentRev());
            payload.add("cmds[1][params][d]", DataStore.get().
                    getCacheManager().
                    getCachedDeviceId());
            payload.add("cmds[1][params][u]", DataStore.get().
                    getUserSession().
                    getData()[0]);
            payload.add("cmds[1][params][l_key]", DataStore.get().
                    getUserSession().
                    getData()[1]);
            payload.add("cmds[1][params][l_token]", DataStore.get().
                    getUserSession().
                    getData()[2]);

            dual_container<String, String> stage1 = new dual_container<>(DataStore.get().
                    getCurrentUrl(),
                    payload.toString()
            );

            network_callback callback = new network_callback() {
                @Override
                public void networkObjectReturned(int id, Object o, int cuid) {
                    // By the time the response arrives, ip may no longer be in the list, for
                    // example after read_list or construct_from_json has put new objects in. In
                    // that case the live item with the same mId is removed. If neither is found,
                    // remove receives null and nothing is removed.
                    obj_shopping_list_item item = mShoppingItems.contains(ip) ? ip : get_item_by_id(ip.mId);
                    mShoppingItems.remove(item);
                    if (slc != null)
                    {
                        slc.__sl_item_removed();
                    }
                }

                @Override
                public void networkError(int id, String error) {
                    // On either error path the item stays in the list, and only __sl_item_error is
                    // sent.
                    if (slc != null) slc.__sl_item_error();
                }

                @Override
                public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester nar) {
                    if (slc != null) slc.__sl_item_error();
                }
            };

            dual_container<network_callback, Integer> stage2 = new dual_container<>(
                    callback,
                    0
            );

            dual_container<String, Boolean> stage3 = new dual_container<>(
                    "null",
                    true
            );

            (new cms_calls.networkAsyncUniversal(0)).execute(stage1,stage2,stage3);
        }
        else
        {
            // The removal looks the item up by mId, so only a live item with that ID is removed. A
            // dead item, or an ID with no match, gives null and leaves the list unchanged.
            obj_shopping_list_item item = get_item_by_id(ip.mId);
            mShoppingItems.remove(item);
            try
            {
                data_offline_project_handler_json.update_offline_image(
                        ip.mProjectID, ip.mImageID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (slc != null) slc.__sl_item_removed();
            try
            {
                update_list();
            }
            catch (Exception e) {}
        }

    }

    /**
     * Returns the first live item whose mId equals id, or null. Each item scanned gets its dead
     * flag refreshed along the way.
     */
    public obj_shopping_list_item get_item_by_id(String id)
    {
        for (obj_shopping_list_item sli : mShoppingItems)
        {
            sli.checkIntegrity();
            if (sli.mId.equals(id) && !sli.mIsDead) return sli;
        }
        return null;
    }

    /**
     * Finds the first live item matching all five fields, product and primary flag included, or
     * returns null.
     */
    public obj_shopping_list_item item_present_and_get(String project_id, String product_id, String image_id, String area_id, boolean is_primary)
    {
        for (obj_shopping_list_item sli : mShoppingItems)
        {
            sli.checkIntegrity();
            if (sli.mProjectID.equals(project_id) &&
                sli.mProductID.equals(product_id) &&
                sli.mImageID.equals(image_id) &&
                sli.mAreaID.equals(area_id) &&
                sli.mIsPrimary == is_primary && !sli.mIsDead)
            {
                return sli;
            }
        }
        return null;
    }

    /**
     * Applies the same five-field live match as item_present_and_get but returns only whether a
     * match exists. construct_from_json uses it to skip duplicates.
     */
    public boolean item_present(String project_id, String product_id, String image_id, String area_id, boolean is_primary)
    {
        for (obj_shopping_list_item sli : mShoppingItems)
        {
            sli.checkIntegrity();
            if (sli.mProjectID.equals(project_id) &&
                sli.mProductID.equals(product_id) &&
                sli.mImageID.equals(image_id) &&
                sli.mAreaID.equals(area_id) &&
                sli.mIsPrimary == is_primary && !sli.mIsDead)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on project, image, area and primary flag, ignoring the product, so any live item of
     * that kind in that area counts.
     */
    public boolean primary_present(String project_id, String image_id, String area_id, boolean is_primary)
    {
        synchronized (mShoppingItems)
        {
            for (obj_shopping_list_item sli : mShoppingItems)
            {
                sli.checkIntegrity();
                if (
                        sli.mProjectID.equals(project_id) &&
                                sli.mImageID.equals(image_id) &&
                                sli.mAreaID.equals(area_id) &&
                                sli.mIsPrimary == is_primary &&
                                !sli.mIsDead
                        )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Unlike the other lookups, this one reruns checkIntegrity only on primaries. This is required
     * because checkIntegrity on a secondary calls this method, and checking secondaries here would
     * recurse.
     */
    public obj_shopping_list_item primary_present_and_get(String project_id, String image_id, String area_id, boolean is_primary)
    {
        synchronized (mShoppingItems)
        {
            for (obj_shopping_list_item sli : mShoppingItems)
            {
                if (sli.mIsPrimary)
                    sli.checkIntegrity();
                if (
                        sli.mProjectID.equals(project_id) &&
                                sli.mImageID.equals(image_id) &&
                                sli.mAreaID.equals(area_id) &&
                                sli.mIsPrimary == is_primary &&
                                !sli.mIsDead
                        )
                {
                    return sli;
                }
            }
            return null;
        }
    }

    /**
     * Counts the live items of project x whose image and area still exist in that project. The
     * first live match with a missing project makes it return 0. A match whose image is gone is
     * skipped, and one whose area is gone adds 0.
     */
    public int get_project_product_count(String x)
    {
        synchronized (mShoppingItems)
        {
            int i = 0;
            for (obj_shopping_list_item y : mShoppingItems)
            {
                y.checkIntegrity();
                if (y.mProjectID.equals(x) && !y.mIsDead)
                {
                    obj_project p = DataStore.get().getProjectStore().getProjectById(x);
                    if (p == null) return 0;
                    obj_project.obj_project_img image = p.getImageById(y.mImageID);
                    if (image == null) continue;
                    i += (image.getAreaById(y.mAreaID) != null) ? 1 : 0;
                }
            }
            return i;
        }
    }

    /**
     * Returns a new list of the live items for one image, in list order.
     */
    public ArrayList<obj_shopping_list_item> get_items_by_image_id(String project_id, String image_id)
    {
        ArrayList<obj_shopping_list_item> stage1 = new ArrayList<>();
        for (obj_shopping_list_item ip : mShoppingItems)
        {
            ip.checkIntegrity();
            if (ip.mProjectID.equals(project_id) && ip.mImageID.equals(image_id) && !ip.mIsDead)
            {
                stage1.add(ip);
            }
        }
        return stage1;
    }

    /**
     * Maps the items to their products, keeping the first occurrence of each product as judged by
     * obj_product.equals. For example, three items with products A, B and A give the list A, B.
     */
    public ArrayList<obj_product> items_to_products(ArrayList<obj_shopping_list_item> items)
    {
        ArrayList<obj_product> products = new ArrayList<>();
        for (obj_shopping_list_item ip : items)
        {
            obj_product product = ip.getProduct();
            if (!products.contains(product))
                products.add(product);
        }
        return products;
    }

    /**
     * Returns the live items of one area. The integrity check runs only on items whose IDs already
     * match, and the result is reversed when logged in.
     */
    public ArrayList<obj_shopping_list_item> get_items_by_area_id(
            String project_id, String image_id, String area_id
    )
    {
        ArrayList<obj_shopping_list_item> stage1 = new ArrayList<>();
        Log.e("[ SHOP ]", "Looking for: PID -> " + project_id + " IID -> " + image_id + " AID -> " + area_id);
        synchronized (mShoppingItems)
        {
            for (obj_shopping_list_item ip : mShoppingItems)
            {
                Log.e("[ SHOP ]", "Checking against: PID -> " + ip.mProjectID + " IID -> " + ip.mImageID + " AID -> " + ip.mAreaID);
                if (ip.mProjectID.equals(project_id) && ip.mImageID.equals(image_id) && ip.mAreaID.equals(area_id))
                {
                    Log.e("[ SHOP ]", "Found -> " + ip.mId);
                    ip.checkIntegrity();
                    if (!ip.mIsDead)
                        stage1.add(ip);
                }
            }
        }
        if (DataStore.get().getUserSession().isUserLoggedIn())
            Collections.reverse(stage1);
        return stage1;
    }

    /**
     * Counts the removals still pending in remove_items_by_area_id. Each callback decrements it.
     */
    private int fired = 0;
    /**
     * Removes every item in the area, dead ones included, and calls i_d once all removals have
     * reported back. If nothing matches, no removal starts and i_d is never called.
     */
    public void remove_items_by_area_id(String project_id, String image_id, String area_id, final it_done i_d)
    {
        fired = 0;
        // The matches are gathered first, and fired holds the full count before any removal
        // starts. Logged out, remove_item calls its listener and changes mShoppingItems straight
        // away. Gathering first avoids changing the list while it is being iterated, and it keeps
        // fired from reaching 0 before the last removal.
        ArrayList<obj_shopping_list_item> master_list = new ArrayList<obj_shopping_list_item>();
        for (obj_shopping_list_item ip : mShoppingItems)
        {
            if (ip.mProjectID.equals(project_id) && ip.mImageID.equals(image_id) && ip.mAreaID.equals(area_id))
            {
                master_list.add(ip);
                fired++;
            }
        }
        for (obj_shopping_list_item ip : master_list)
        {
            remove_item(ip, new shopping_list_callback() {
                @Override
                public void __sl_item_added() {

                }

                @Override
                public void __sl_item_removed()
                {
                    // Success and error both count toward completion, so with three items i_d
                    // fires after the third report, whatever the outcomes.
                    fired--;
                    if (fired == 0) i_d.it_done();
                }

                @Override
                public void __sl_item_error() {
                    fired--;
                    if (fired == 0) i_d.it_done();
                }
            });
        }
    }

    /**
     * Does all of its work in the constructor. For one project, it drops items whose image or area
     * no longer exists in that project, then calls id when that is done.
     */
    public static class discardStragglers
    {
        private it_done itdone;
        private ArrayList<obj_shopping_list_item> mShoppingItems;
        public discardStragglers(ArrayList<obj_shopping_list_item> shopping_list, String projectID, it_done id)
        {
            // The list given by the caller is the one scanned and changed, and it is also used as
            // the lock. If the project is not found, nothing is removed and id is never called.
            mShoppingItems = shopping_list;
            synchronized (shopping_list) {
                itdone = id;
                final ArrayList<obj_shopping_list_item> mClearItems = new ArrayList<>();
                obj_project project = DataStore.get().getProjectStore().getProjectById(projectID);
                if (project != null) {
                    for (obj_shopping_list_item sli : mShoppingItems) {
                        if (sli.mProjectID.equals(projectID)) {
                            // An item is dropped when its image is gone, or when the image exists
                            // but the area is gone.
                            if (project.getImageById(sli.mImageID) != null) {
                                if (project.getImageById(sli.mImageID).getAreaById(sli.mAreaID) == null) {
                                    mClearItems.add(sli);
                                }
                            } else {
                                mClearItems.add(sli);
                            }
                        }
                    }
                    // Logged in, the removals are batched into one request with numbered commands,
                    // as clearOut does. The given list changes and itdone fires only on success.
                    // Both error paths leave the list unchanged and do not call itdone.
                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                        post_payload payload = new post_payload();
                        int key_id = 0;
                        for (obj_shopping_list_item item : mClearItems) {
                            payload.add("cmds[" + key_id + "][cmd]", "projectDeleteShoppingListItem");
                            payload.add("cmds[" + key_id + "][params][projectID]", item.mProjectID);
                            payload.add("cmds[" + key_id + "][params][imageID]", item.mImageID);
                            payload.add("cmds[" + key_id + "][params][productID]", item.mProductID);
                            payload.add("cmds[" + key_id + "][params][c]", DataStore.get().
                                    getManifestStore().
                                    getCurrentManifest().
                                    getCountryId());
                            payload.add("cmds[" + key_id + "][params][rev]", DataStore.get().
                                    getManifestStore().
                                    getCurrentManifest().
                                    getCurrentRev());
                            payload.add("cmds[" + key_id + "][params][d]", DataStore.get().
                                    getCacheManager().
                                    getCachedDeviceId());
                            payload.add("cmds[" + key_id + "][params][u]", DataStore.get().
                                    getUserSession().
                                    getData()[0]);
                            payload.add("cmds[" + key_id + "][params][l_key]", DataStore.get().
                                    getUserSession().
                                    getData()[1]);
                            payload.add("cmds[" + key_id + "][params][l_token]", DataStore.get().
                                    getUserSession().
                                    getData()[2]);
                            payload.add("cmds[" + key_id + "][params][areaID]", item.mAreaID);
                            payload.add("cmds[" + key_id + "][params][isPrimary]", (item.mIsPrimary ? 1 : 0));
                            key_id++;
                        }

                        dual_container<String, String> stage1 = new dual_container<>(DataStore.get().
                                getCurrentUrl(),
                                payload.toString()
                        );

                        network_callback callback = new network_callback() {
                            @Override
                            public void networkObjectReturned(int id, Object o, int cuid) {
                                synchronized (mShoppingItems) {
                                    for (obj_shopping_list_item item : mClearItems) {
                                        mShoppingItems.remove(item);
                                    }
                                    itdone.it_done();
                                }
                            }

                            @Override
                            public void networkError(int id, String error) {
                                Log.e("", "");
                            }

                            @Override
                            public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester nar) {

                            }
                        };

                        dual_container<network_callback, Integer> stage2 = new dual_container<>(
                                callback,
                                0
                        );

                        dual_container<String, Boolean> stage3 = new dual_container<>(
                                "null",
                                true
                        );
                        (new cms_calls.networkAsyncUniversal(0)).execute(stage1, stage2, stage3);
                    } else {
                        // Logged out, the items are removed from the given list. Then the store's
                        // own list is written to the cache, which is a separate list unless the
                        // caller passed that same one, and itdone is called.
                        for (obj_shopping_list_item item : mClearItems) {
                            mShoppingItems.remove(item);
                        }
                        try {
                            DataStore.get().getShoppingListStore().update_list();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        itdone.it_done();
                    }
                }
            }

        }
    }
}
