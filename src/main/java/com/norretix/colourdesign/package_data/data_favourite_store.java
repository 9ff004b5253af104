/*
 * Keeps favourites and popular items in memory, each as a list under a group key, with groups "i"
 * and "e" created at construction and after each full clear. Adding or removing a favourite first
 * changes the in-memory list. When the user session is logged in, it then sends
 * cms_calls.toggleFavourite. When logged out, it writes through the cache manager, edits the
 * offline user_favs.json file, and reports to the callback with unique -100. Popular lists live
 * only in memory. getFavourites, getPopular and getPopularOfGroup hand out the live map or list,
 * while the other getters build new filtered lists.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_static_image;
import com.norretix.colourdesign.package_utils.class_utils;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_favourite_store implements network_callback {

    /**
     * Group key to favourites list; lists created here are synchronized LinkedLists, so single
     * add, remove and contains calls lock on the list.
     */
    private HashMap<String, List<obj_interface_favourable>> FAVOURITES;
    /**
     * Same shape as FAVOURITES, but filled only through addPopular and never written to the cache
     * or the server.
     */
    private HashMap<String, List<obj_interface_favourable>> POPULAR;

    public data_favourite_store() {
        FAVOURITES = new HashMap<>();
        POPULAR = new HashMap<>();

        // Both default groups must exist before addDiscreteFavourite, getColourFavs,
        // getFavouritesOfType or the pod methods run, because those call FAVOURITES.get(group)
        // with no check and throw NullPointerException for a missing group.
        addGroup("i");
        addGroup("e");
    }

    /**
     * Reverses only the "i" and "e" lists, in place; any other group added through addGroup keeps
     * its order.
     */
    public void reverse() {
        Collections.reverse((FAVOURITES.get("i")));
        Collections.reverse((FAVOURITES.get("e")));
    }

    /**
     * When logged out, empties every group array in the offline file (all is true and group ""
     * matches every key) before replacing the map. Groups other than "i" and "e" are dropped from
     * memory. POPULAR already holds its lists, so addGroup leaves it as it is.
     */
    public void clearAllFavourites() {
        Log.e("Clear All", "All Favs Cleared");
        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
            clearFavourite("", "", true, "");
        }
        FAVOURITES = new HashMap<>();
        addGroup("i");
        addGroup("e");
    }

    /**
     * Swaps in a new empty list for this group only, and creates the group if it was absent. When
     * logged out, only that group's array in the offline file is emptied.
     */
    public void clearAllFavourites(String group) {
        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
            clearFavourite("", "", true, group);
        }
        FAVOURITES.put(group, Collections.synchronizedList(new LinkedList<obj_interface_favourable>()));
    }

    /**
     * Rebuilds POPULAR with the two default groups; addGroup skips keys FAVOURITES already has, so
     * favourites are untouched.
     */
    public void clearAllPopular() {
        POPULAR = new HashMap<>();
        addGroup("i");
        addGroup("e");
    }

    /**
     * Adds only missing keys, so calling it for an existing group never clears that group's lists.
     */
    public void addGroup(String group) {
        if (!FAVOURITES.containsKey(group)) {
            FAVOURITES.put(group, Collections.synchronizedList(new LinkedList<obj_interface_favourable>()));
        }
        if (!POPULAR.containsKey(group)) {
            POPULAR.put(group, Collections.synchronizedList(new LinkedList<obj_interface_favourable>()));
        }
    }

    /**
     * Ignores items the list already contains, judged by the items' equals. Logged in, the item is
     * appended; logged out, it goes to the front and the favourites are stored through the cache
     * manager. For example, [A,B] plus C gives [A,B,C] logged in and [C,A,B] logged out. No server
     * call is made here.
     */
    public void addDiscreteFavourite(obj_interface_favourable fav, String group) {
        if (!FAVOURITES.get(group).contains(fav)) {
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                FAVOURITES.get(group).add(fav);
            } else {
                FAVOURITES.get(group).add(0, fav);
            }
            if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                try {
                    DataStore.get().getCacheManager().storeFavourites();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Memory only: appends to the group and ignores an item that is already present; the group
     * must exist.
     */
    public void addPopular(obj_interface_favourable fav, String group) {
        if (!POPULAR.get(group).contains(fav)) {
            POPULAR.get(group).add(fav);
        }
    }

    /**
     * Rewrites offlineProjectsCachePath + "user_favs.json", which is read as
     * {"data":[{"data":{group:[{"type":..,"id":..}]}}]}. With all false, it removes one entry from
     * one group; with all true, it empties groups. Any exception, such as a missing file, bad JSON
     * or a missing key, is printed and the file is left unwritten.
     */
    private void clearFavourite(String type, String id, boolean all, String group) {
        try {
            JSONObject json = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "user_favs.json"));
            if (!all) {
                // The keys are copied into a set before the loop, which then calls put on the same
                // JSON object.
                for (String att : (Set<String>) class_utils.convertIteratorToSet(json.getJSONArray("data").getJSONObject(0).getJSONObject("data").keys())) {
                    if (att.equals(group)) {
                        JSONArray favGroup = new JSONArray();
                        JSONArray temp = json.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(att);
                        for (int k = 0; k < temp.length(); k++) {
                            JSONObject product = temp.getJSONObject(k);
                            // Keeps an entry unless both type and id match. Removing type
                            // "colour", id "12" keeps {"palette","12"} and {"colour","13"}, and
                            // drops every {"colour","12"}.
                            if (!product.getString("type").equals(type) || !product.getString("id").equals(id)) {
                                favGroup.put(product);
                            }
                        }
                        json.getJSONArray("data").getJSONObject(0).getJSONObject("data").put(att, favGroup);
                    }
                }
            } else {
                for (String att : (Set<String>) class_utils.convertIteratorToSet(json.getJSONArray("data").getJSONObject(0).getJSONObject("data").keys())) {
                    // An empty group means every key is emptied; otherwise only the key equal to
                    // group is.
                    if (!group.equals("") && !att.equals(group)) {
                        continue;
                    } else {
                        json.getJSONArray("data").getJSONObject(0).getJSONObject("data").put(att, new JSONArray());
                    }
                }
            }

            // The whole document is written back, even when no key matched.
            file_utils.writeToFile(DataStore.get().getCacheManager().offlineProjectsCachePath + "user_favs.json", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Flattens a group into distinct colours in order of first appearance. Type 0 entries are
     * taken as colours, and type 1 entries add each of their palette's colours. Nulls and other
     * types are skipped. For example, [red, palette(red, blue)] gives [red, blue].
     */
    public LinkedList<obj_colour> getColourFavs(String group) {


        LinkedList<obj_colour> colours = new LinkedList<>();

        for (obj_interface_favourable dFav : FAVOURITES.get(group)) {
            if (dFav != null) {
                switch (dFav.favGetType()) {
                    case 0:
                        if (!colours.contains((obj_colour) dFav)) {
                            colours.add((obj_colour) dFav);
                        }
                        break;
                    case 1:
                        for (obj_colour col : ((obj_palette) dFav).getColours()) {
                            if (!colours.contains(col)) {
                                colours.add(col);
                            }
                        }
                        break;
                }
            }
        }

        return colours;
    }

    /**
     * Inserts at the front with no duplicate check. Logged in, it sends toggleFavourite with false
     * and a type string for favGetType 0 to 4, and the callback gets the server's reply. Types
     * outside 0 to 4 get no server call. Logged out, it stores through the cache manager and then
     * calls networkObjectReturned(-100, true, 0). If storing throws, the callback is skipped.
     */
    public void addFavouritePod(obj_interface_favourable fav, String group, network_callback callback) {
        FAVOURITES.get(group).add(0, fav);
        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            switch (fav.favGetType()) {
                case 0:
                    new cms_calls().toggleFavourite(false, "colour", ((obj_colour) fav).mId, group, callback);
                    break;
                case 1:
                    new cms_calls().toggleFavourite(false, "palette", ((obj_palette) fav).getId(), group, callback);
                    break;
                case 2:
                    new cms_calls().toggleFavourite(false, "insp_image", ((obj_library_image) fav).getId(), group, callback);
                    break;
                case 3:
                    new cms_calls().toggleFavourite(false, "product", ((obj_product) fav).getId(), group, callback);
                    break;
                case 4:
                    new cms_calls().toggleFavourite(false, "product_brand", ((obj_product_brand) fav).getId(), group, callback);
                    break;
            }
        } else {
            try {
                DataStore.get().getCacheManager().storeFavourites();
                callback.networkObjectReturned(-100, true, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing, not even calling the callback, when the group does not contain fav by equals.
     * Logged in, it sends toggleFavourite with true for types 0 to 5. Logged out, it removes the
     * matching type and id entry from the offline file.
     */
    public void removeFavouritePod(obj_interface_favourable fav, String group, network_callback callback) {
        if (FAVOURITES.get(group).contains(fav)) {
            FAVOURITES.get(group).remove(fav);
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                switch (fav.favGetType()) {
                    case 0:
                        new cms_calls().toggleFavourite(true, "colour", ((obj_colour) fav).mId, group, callback);
                        break;
                    case 1:
                        new cms_calls().toggleFavourite(true, "palette", ((obj_palette) fav).getId(), group, callback);
                        break;
                    case 2:
                        new cms_calls().toggleFavourite(true, "insp_image", ((obj_library_image) fav).getId(), group, callback);
                        break;
                    case 3:
                        new cms_calls().toggleFavourite(true, "product", ((obj_product) fav).getId(), group, callback);
                        break;
                    case 4:
                        new cms_calls().toggleFavourite(true, "product_brand", ((obj_product_brand) fav).getId(), group, callback);
                        break;
                    case 5:
                        new cms_calls().toggleFavourite(true, "stat_image", ((obj_static_image) fav).mId, group, callback);
                        // Removes the cached "user_<id>.jpg" file under imageCachePath for this
                        // image.
                        file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().imageCachePath + "user_" + ((obj_static_image) fav).mId + ".jpg"));
                        break;
                    default:
                        break;
                }
            } else {
                switch (fav.favGetType()) {
                    case 0:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("colour", ((obj_colour) fav).mId, false, group);
                        }
                        break;
                    case 1:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("palette", ((obj_palette) fav).getId(), false, group);
                        }
                        break;
                    case 2:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("insp_image", ((obj_library_image) fav).getId(), false, group);
                        }
                        break;
                    case 3:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("product", ((obj_product) fav).getId(), false, group);
                        }
                        break;
                    case 4:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("product_brand", ((obj_product_brand) fav).getId(), false, group);
                        }
                        break;
                    case 5:
                        if (!DataStore.get().getUserSession().isUserLoggedIn()) {
                            clearFavourite("stat_image", ((obj_static_image) fav).mId, false, group);
                        }
                        file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().imageCachePath + "user_" + ((obj_static_image) fav).mId + ".jpg"));
                        break;
                    default:
                        break;
                }
                // The callback is invoked before storeFavourites runs, and whatever that store
                // later does.
                callback.networkObjectReturned(-100, true, 0);
                try {
                    DataStore.get().getCacheManager().storeFavourites();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Live map: a caller's changes to it or its lists change this store.
     */
    public HashMap<String, List<obj_interface_favourable>> getFavourites() {
        return FAVOURITES;
    }

    /**
     * Returns a new list of the group's non-null entries. A key mapped to null is first reset to
     * an empty synchronized list. An unknown group yields an empty list, and no key is added.
     */
    public LinkedList<obj_interface_favourable> getFavouritesOfGroup(String group) {
        LinkedList<obj_interface_favourable> vals = new LinkedList<>();
        if (FAVOURITES.containsKey(group)) {
            if (FAVOURITES.get(group) == null) {
                FAVOURITES.put(group, Collections.synchronizedList(new LinkedList<obj_interface_favourable>()));
            }
        }

        List<obj_interface_favourable> fGroup = (FAVOURITES.containsKey(group)) ? FAVOURITES.get(group) : Collections.synchronizedList(new LinkedList<obj_interface_favourable>());
        for (int i = 0; i < fGroup.size(); i++) {
            obj_interface_favourable b = fGroup.get(i);
            if (b != null) {
                vals.add(b);
            }
        }
        return vals;
    }

    public HashMap<String, List<obj_interface_favourable>> getPopular() {
        return POPULAR;
    }

    /**
     * Known group: the live list. Unknown group: a new empty list that is not put in the map, so
     * items added to it are lost.
     */
    public List<obj_interface_favourable> getPopularOfGroup(String group) {
        return POPULAR.containsKey(group) ? POPULAR.get(group) : Collections.synchronizedList(new LinkedList<obj_interface_favourable>());
    }

    /**
     * Filters the group by favGetType, skipping nulls; the group must exist.
     */
    public LinkedList<obj_interface_favourable> getFavouritesOfType(int type, String group) {
        LinkedList<obj_interface_favourable> vals = new LinkedList<>();
        for (obj_interface_favourable obj : FAVOURITES.get(group)) {
            if (obj != null && obj.favGetType() == type) {
                vals.add(obj);
            }
        }
        return vals;
    }

    public LinkedList<obj_interface_favourable> getPopularOfType(int type, String group) {
        LinkedList<obj_interface_favourable> vals = new LinkedList<>();
        for (obj_interface_favourable obj : POPULAR.get(group)) {
            if (obj != null && obj.favGetType() == type) {
                vals.add(obj);
            }
        }
        return vals;
    }

    /**
     * All three network_callback methods of this class have empty bodies.
     */
    @Override
    public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester activity) {

    }

    @Override
    public void networkError(int unique, String error) {

    }

    @Override
    public void networkObjectReturned(int unique, Object object, int identifier) {

    }
}
