/*
 * Keeps a per-country JSON file of the user's projects in step with a server, making blocking HTTP
 * calls on the calling thread. start builds the cache paths, then get_projects_from_server posts a
 * projectGetAllDetails command carrying the stored modSince value and passes the response to an
 * anonymous server_callback, which runs inspect_data and reports to the caller's
 * aggressive_callback. inspect_data merges server and cached projects and queues every project or
 * image whose record lacks a "created" field. It refetches those in batched requests through
 * repair_projects and repair_images, rewrites the cache file and advances the stored modSince. The
 * static CACHE_FILE_PATH is shared by all of these steps, so initialise_cache must run before
 * anything reads it.
 */
package com.norretix.colourdesign.package_cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norretix.colourdesign.custom_classes.Pair;
import com.norretix.colourdesign.custom_classes.post_payload;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aggressive_cache {

    /**
     * Directory under the app's files dir, one per manifest country id, ending in a slash; set
     * only by initialise_cache.
     */
    private static String CACHE_PATH;
    /**
     * Null until start has run; each later start overwrites it with the path for the manifest's
     * current country.
     */
    public static String CACHE_FILE_PATH;

    /**
     * Outcome of start: on_error receives "Status Failure", "Exception on server_data inspection",
     * or an empty string when the first fetch got no payload.
     */
    public interface aggressive_callback {
        void on_success();
        void on_error(String reason);
    }

    /**
     * Static-only holder; the throw also stops reflective construction.
     */
    private aggressive_cache() { throw new AssertionError(); }

    /**
     * Because the paths include the current country id, switching country gives a separate cache;
     * seeding "[]" lets inspect_data always parse the file as a JSONArray.
     */
    private static void initialise_cache(Context context) {
        CACHE_PATH = context.getFilesDir() + "/online_projects/"
                + DataStore.get().getManifestStore().getCurrentManifest().getCountryId() + "/";
        CACHE_FILE_PATH = CACHE_PATH + "online_projects.json";

        File cache_dir = new File(CACHE_PATH);
        if (!cache_dir.exists()) {
            cache_dir.mkdirs();
        }

        if (!new File(CACHE_FILE_PATH).exists()) {
            file_utils.writeToFile(CACHE_FILE_PATH, "[]");
        }
    }

    /**
     * Everything, including the callback, runs before start returns, on the caller's thread; since
     * request_data does network I/O, callers on Android need a background thread.
     */
    public static void start(Context context, final aggressive_callback callback) {
        initialise_cache(context);
        // context_n_callback carries the Context and the caller's callback through to the
        // server_callback methods.
        get_projects_from_server(new context_n_callback(context, callback), new server_callback() {
            @Override
            public void data_fetched(server_data response) {
                // never used
            }

            @Override
            public void data_delivered(context_n_callback contextncallback, server_data response) {
                try {
                    // inspect_data returns false only when the server's status is false; missing
                    // keys, and a repair request with no payload, throw JSONException and end up
                    // in the catch below.
                    if (inspect_data(contextncallback, response)) {
                        contextncallback.aggressive_callback.on_success();
                    } else {
                        contextncallback.aggressive_callback.on_error("Status Failure");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    contextncallback.aggressive_callback.on_error("Exception on server_data inspection");
                }
            }

            @Override
            public void data_error(context_n_callback contextncallback, String reason) {
                // The reason given by get_projects_from_server is dropped here, so the caller sees
                // an empty string.
                contextncallback.aggressive_callback.on_error("");
            }
        });
    }

    /**
     * Expects a payload shaped like {"status":true,"data":[{"projects":[...],"modSince":"..."}]}
     * and reads only the first element of data; returns true once the merged cache is written.
     */
    private static boolean inspect_data(context_n_callback contextncallback, server_data response) throws JSONException {

        JSONObject retreived_data = new JSONObject(response.payload);
        if (!retreived_data.getBoolean("status")) {
            return false;
        }

        final JSONObject data0 = retreived_data.getJSONArray("data").getJSONObject(0);

        JSONArray projects = data0.getJSONArray("projects");
        final JSONArray Local_Projects = new JSONArray(file_utils.readFromFileAlt(CACHE_FILE_PATH));
        final JSONArray Merged_Projects = new JSONArray();

        ArrayList<Pair<String, String>> images_to_repair = new ArrayList<>();
        ArrayList<String> projects_to_repair = new ArrayList<>();

        // Only projects listed by the server are visited, so a project present only in the cached
        // file is not carried into Merged_Projects and disappears when the file is rewritten.
        for (int x=0;x<projects.length();x++) {
            JSONObject online_project = projects.getJSONObject(x);
            JSONObject local_project = get_local_project(Local_Projects, online_project.getString("id"));

            // A server record with "created" is treated as complete and always replaces the cached
            // one.
            if (online_project.has("created")) { // project exists online & likely needs updating/cached
                if (local_project == null) {
                    Merged_Projects.put(online_project);
                    // A new project has no cached images to fall back on, so every image of it
                    // without "created" is queued.
                    panic_check(online_project.getString("id"), online_project.getJSONArray("images"), new JSONArray(), images_to_repair);
                } else {
                    JSONArray local_images = local_project.getJSONArray("images");
                    JSONArray online_images = online_project.getJSONArray("images");
                    // inspect_images chooses, per image, between the server copy, the cached copy,
                    // or the repair queue.
                    online_project.put("images", inspect_images(local_project.getString("id"), online_images, local_images, images_to_repair));
                    Merged_Projects.put(online_project);
                }
            } else if (local_project != null) { // project isn't on server but local cache contains the project
                if (local_project.has("created")) {
                    // Images are checked against the server stub's image list, with the cached
                    // images as fallback.
                    panic_check(local_project.getString("id"), online_project.getJSONArray("images"), local_project.getJSONArray("images"), images_to_repair);
                    Merged_Projects.put(local_project);
                } else {
                    // Both copies are stubs, so the whole project is refetched.
                    projects_to_repair.add(local_project.getString("id"));
                }
            } else {
                // A stub the cache has never seen is refetched as well.
                projects_to_repair.add(online_project.getString("id"));
            }
        }

        // Projects are repaired first so that repair_images, which only patches projects already
        // in the merged array, can also find projects appended here.
        repair_projects(Merged_Projects, projects_to_repair);
        repair_images(Merged_Projects, images_to_repair);
        // Reached only if both repairs finish without throwing; otherwise the previous cache file
        // stays as it was.
        file_utils.writeToFile(CACHE_FILE_PATH, Merged_Projects.toString());

        // Both values go through Long.parseLong, so they must be decimal digit strings; for
        // example stored "100" and server "250" give 250 > 100 and "250" is saved, while an older
        // server value leaves the stored one alone.
        modtime_object local_modtime = modtime_object.retreive(contextncallback.context);
        modtime_object online_modtime = modtime_object.initWithData(data0.getString("modSince"));
        if (online_modtime.numeric_modtime > local_modtime.numeric_modtime) {
            store_modsince(contextncallback.context, online_modtime.modtime);
        }

        return true;
    }

    /**
     * Sends one POST holding an indexed command per id (ids "a","b" give keys cmds[0][...] and
     * cmds[1][...]) and reads back a "data" array; each returned project replaces the entry with
     * the same id, or is appended if none matches.
     */
    private static void repair_projects(JSONArray projects, ArrayList<String> project_ids) throws JSONException {
        if (project_ids.isEmpty()) {
            return;
        }

        int counter = 0;
        post_payload p = new post_payload();
        for (String id : project_ids) {
            p.add("cmds[" + counter + "][cmd]", "projectGetDetails");
            p.add("cmds[" + counter + "][params][projectID]", id);
            // The numeric flags and modSince "0" are the same for every command; only projectID
            // differs.
            p.add("cmds[" + counter + "][params][stub]", 1);
            p.add("cmds[" + counter + "][params][shoppingList]", 1);
            p.add("cmds[" + counter + "][params][modSince]", "0");
            p.add("cmds[" + counter + "][params][c]", DataStore.get().getManifestStore().getCurrentManifest().getCountryId());
            p.add("cmds[" + counter + "][params][lang_id]", DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());
            p.add("cmds[" + counter + "][params][rev]", DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev());
            p.add("cmds[" + counter + "][params][d]", DataStore.get().getCacheManager().getCachedDeviceId());
            p.add("cmds[" + counter + "][params][u]", DataStore.get().getUserSession().getData()[0]);
            p.add("cmds[" + counter + "][params][l_key]", DataStore.get().getUserSession().getData()[1]);
            p.add("cmds[" + counter + "][params][l_token]", DataStore.get().getUserSession().getData()[2]);
            counter++;
        }
        // request_data returns a null payload on a non-200 reply or any exception before the body
        // is read; that is turned into a JSONException so inspect_data's caller reports an error.
        server_data serverData = request_data(DataStore.get().getCurrentUrl(), p.toString());
        if (serverData.payload == null) {
            throw new JSONException("Null Return");
        }
        JSONArray received_projects = new JSONObject(serverData.payload).getJSONArray("data");
        for (int x=0;x<received_projects.length();x++) {
            JSONObject received_project = received_projects.getJSONObject(x);
            int index = -1;
            // The scan has no break, so if several entries share an id the last one is replaced.
            for (int i=0;i<projects.length();i++) {
                if (projects.getJSONObject(i).getString("id").equals(received_project.getString("id"))) {
                    index = i;
                }
            }

            if (index != -1) {
                projects.put(index, received_project);
            } else {
                projects.put(received_project);
            }
        }
    }

    /**
     * Command keys take the form key_<projectId>_<counter>; the counter keeps them unique when one
     * project has several images, and the response's "data" object uses the same keys.
     */
    private static void repair_images(JSONArray merged_projects, ArrayList<Pair<String, String>> images) throws JSONException {
        if (images.isEmpty()) {
            return;
        }

        int counter = 0;
        post_payload p = new post_payload();
        for (Pair<String, String> image : images) {
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][cmd]", "projectImageGetDetails");
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][projectID]", image.getFirst());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][imageID]", image.getSecond());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][stub]", 1);
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][thumb]", 0);
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][c]", DataStore.get().getManifestStore().getCurrentManifest().getCountryId());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][lang_id]", DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][rev]", DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][d]", DataStore.get().getCacheManager().getCachedDeviceId());
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][u]", DataStore.get().getUserSession().getData()[0]);
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][l_key]", DataStore.get().getUserSession().getData()[1]);
            p.add("cmds[key_" + image.getFirst() + "_" + counter + "][params][l_token]", DataStore.get().getUserSession().getData()[2]);
            counter++;
        }

        server_data serverData = request_data(DataStore.get().getCurrentUrl(), p.toString());
        if (serverData.payload == null) {
            throw new JSONException("Null Return");
        }
        JSONObject received_data = new JSONObject(serverData.payload).getJSONObject("data");

        for (Iterator<String> iter = received_data.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // Recovers the project id from the key: "key_42_3" splits to ["key","42","3"] and
            // gives "42", so this lookup needs project ids without underscores.
            String project_id = key.split("_")[1];
            JSONObject image_object = received_data.getJSONObject(key);

            int index = -1;
            for (int x=0;x<merged_projects.length();x++) {
                JSONObject project = merged_projects.getJSONObject(x);
                if (project.getString("id").equals(project_id)) {

                    // The first image with the returned image's id is replaced; if none matches
                    // the image is appended, which is how queued stub images, left out by
                    // inspect_images, get back into the project.
                    for (int y=0;y<project.getJSONArray("images").length();y++) {
                        if (project.getJSONArray("images").getJSONObject(y).getString("id").equals(image_object.getString("id"))) {
                            index = y;
                            break;
                        }
                    }

                    if (index != -1) {
                        project.getJSONArray("images").put(index, image_object);
                    } else {
                        project.getJSONArray("images").put(image_object);
                    }
                }
            }

            Log.e("", "");
        }

        Log.e("", "");
    }

    /**
     * Queues a (projectId, imageId) pair for each server image that lacks "created" and has no
     * cached copy or only a stub cached copy; images with "created" are skipped, and a JSON error
     * stops the scan, keeping whatever was queued so far.
     */
    private static void panic_check(String project_id, JSONArray online_images, JSONArray local_images, ArrayList<Pair<String, String>> list) {
        try {
            for (int x=0;x<online_images.length();x++) {

                JSONObject online_image = online_images.getJSONObject(x);
                JSONObject local_image = get_local_project(local_images, online_image.getString("id"));

                if (!online_image.has("created")) {
                    if (local_image == null) {
                        list.add(new Pair<>(project_id, online_image.getString("id"))); // add to panic list, it's not in cache or on server?
                    } else {
                        if (!local_image.has("created")) {
                            list.add(new Pair<>(project_id, local_image.getString("id"))); // add to panic list, it's not in cache or on server?
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by "id" returning the first match; it is used for images as well as projects,
     * and returns null on no match or on an element without an id.
     */
    private static JSONObject get_local_project(JSONArray cache_data, String project_id) {
        try {
            for (int x=0;x<cache_data.length();x++) {
                if (cache_data.getJSONObject(x).getString("id").equals(project_id)) {
                    return cache_data.getJSONObject(x);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a fresh image list from the server's images only, so images known only to the cache
     * are dropped; queued stub images are left out here and added back later by repair_images.
     */
    private static JSONArray inspect_images(String project_id, JSONArray online_images, JSONArray local_images, ArrayList<Pair<String, String>> panic_list) {
        JSONArray good_images = new JSONArray();
        try {
            for (int x=0;x<online_images.length();x++) {

                JSONObject online_image = online_images.getJSONObject(x);
                JSONObject local_image = get_local_project(local_images, online_image.getString("id"));

                if (online_image.has("created")) {
                    if (local_image == null) {
                        good_images.put(online_image);
                    } else {
                        // When a complete server copy replaces a cached one, the derived files for
                        // that image are deleted below.
                        good_images.put(online_image);

                        // File names join a prefix, the project id and the image id: project "7",
                        // image "12" gives mask_7_12.json, with unmod_, full_ and thumb_ .jpg
                        // siblings.
                        File mask = new File(DataStore.get().getCacheManager().imageCachePath + "mask_" + project_id + "_" + local_image.getString("id") + ".json");
                        File unmod = new File(DataStore.get().getCacheManager().imageCachePath + "unmod_" + project_id + "_" + local_image.getString("id") + ".jpg");
                        File full = new File(DataStore.get().getCacheManager().imageCachePath + "full_" + project_id + "_" + local_image.getString("id") + ".jpg");
                        File thumb = new File(DataStore.get().getCacheManager().imageCachePath + "thumb_" + project_id + "_" + local_image.getString("id") + ".jpg");

                        if (mask.exists()) {
                            file_utils.deleteDirectory(mask);
                        }
                        if (unmod.exists()) {
                            file_utils.deleteDirectory(unmod);
                        }
                        if (thumb.exists()) {
                            file_utils.deleteDirectory(thumb);
                        }
                        if (full.exists()) {
                            file_utils.deleteDirectory(full);
                        }
                    }
                } else {
                    if (local_image == null) {
                        panic_list.add(new Pair<>(project_id, online_image.getString("id"))); // add to panic list, it's not in cache or on server?
                    } else {
                        // A stub from the server falls back to a complete cached copy; otherwise
                        // the image joins the repair queue.
                        if (local_image.has("created")) {
                            good_images.put(local_image);
                        } else {
                            panic_list.add(new Pair<>(project_id, local_image.getString("id"))); // add to panic list, it's not in cache or on server?
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return good_images;
    }

    /**
     * Writes to the "mod_time" preferences file under "modtime"; apply() saves in the background,
     * and the method always returns true.
     */
    private static boolean store_modsince(Context context, String modtime) {
        SharedPreferences preferences = context.getSharedPreferences("mod_time", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("modtime", modtime).apply();
        return true;
    }

    private static String retreive_modsince(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mod_time", Context.MODE_PRIVATE);
        // The "0" default lets modtime_object.retreive parse a number before any sync has stored a
        // value.
        return preferences.getString("modtime", "0");
    }

    /**
     * Calls the supplier synchronously with the parsed result; entries 0, 1 and 2 of the session
     * data become u, l_key and l_token.
     */
    private static void get_projects_from_server(context_n_callback contextncallback, server_callback supplier) {
        String modsince = retreive_modsince(contextncallback.context);

        post_payload p = new post_payload();
        p.add("cmd", "projectGetAllDetails");
        p.add("stub", "1");
        // projectGroup, stub and shoppingList are fixed values; only modSince and the manifest or
        // session fields vary between calls.
        p.add("projectGroup", "ie");
        p.add("shoppingList", "1");
        p.add("modSince", modsince);
        p.add("c", DataStore.get().getManifestStore().getCurrentManifest().getCountryId());
        p.add("lang_id", DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());
        p.add("rev", DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev());
        p.add("d", DataStore.get().getCacheManager().getCachedDeviceId());
        p.add("u", DataStore.get().getUserSession().getData()[0]);
        p.add("l_key", DataStore.get().getUserSession().getData()[1]);
        p.add("l_token", DataStore.get().getUserSession().getData()[2]);

        server_data serverData = request_data(DataStore.get().getCurrentUrl(), p.toString());
        if (serverData.payload != null) {
            supplier.data_delivered(contextncallback, serverData);
        } else {
            supplier.data_error(contextncallback, "Null Return");
        }
        Log.e("[ Cache Artillery ]", "Shell Fetched");
    }

    /**
     * Never returns null: payload stays null on a non-200 status or on any exception, and a
     * failure while writing the body is logged and the request carries on.
     */
    private static server_data request_data(String Url, String payload) {
        server_data data = new server_data();
        try {
            //connect
            HttpURLConnection urlConn;
            URL url = new URL(Url);

            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            // Once this header is set explicitly, HttpURLConnection does not decompress the reply
            // itself, so the body is unwrapped by hand below according to Content-Encoding.
            urlConn.setRequestProperty("Accept-Encoding","gzip, deflate");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            try {
                DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

                printout.write(payload.getBytes("UTF-8"));

                printout.flush();
                printout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 90*100 is 9000 milliseconds.
            urlConn.setConnectTimeout(90*100); //set timeout
            urlConn.connect();

            //Content
            if (urlConn.getResponseCode() == 200) {
                InputStream raw = urlConn.getInputStream();
                String encoding = urlConn.getContentEncoding();
                if ("gzip".equalsIgnoreCase(encoding)) {
                    raw = new GZIPInputStream(raw);
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    raw = new InflaterInputStream(raw);
                }
                BufferedInputStream in = new BufferedInputStream(raw);
                // InputStreamReader without a charset uses the platform default to decode the
                // body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine drops line terminators, so the payload is the body's lines joined with
                // nothing between them, which still parses as JSON.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                data.payload = result.toString();
                urlConn.disconnect();
                return data;
            } else {
                Log.e("[ HTTP POST HANDLER ]", "Unsuccessful Connection");
                data.payload = null;
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Only data_delivered and data_error are called in this class; data_fetched is marked
     * deprecated.
     */
    private interface server_callback {
        @Deprecated
        void data_fetched(server_data response);
        void data_delivered(context_n_callback contextncallback, server_data response);
        void data_error(context_n_callback contextncallback, String reason);
    }

    /**
     * Bundles the Context needed for preference access with the caller's callback so both travel
     * through the server_callback.
     */
    private static class context_n_callback {
        private Context context;
        private aggressive_callback aggressive_callback;

        public context_n_callback(Context context, aggressive_callback aggressive_callback) {
            this.context = context;
            this.aggressive_callback = aggressive_callback;
        }
    }

    /**
     * A null payload is the failure signal checked by every caller of request_data.
     */
    private static class server_data {
        public String payload;
    }

    /**
     * Holds a modSince value both as the string that gets stored and as a long used for
     * comparison; Long.parseLong throws NumberFormatException on non-numeric text.
     */
    private static class modtime_object {
        private String modtime;
        private long numeric_modtime;

        public static modtime_object retreive(Context context) {
            modtime_object data = new modtime_object();
            data.modtime = retreive_modsince(context);
            data.numeric_modtime = Long.parseLong(data.modtime);
            return data;
        }

        public static modtime_object initWithData(String data) {
            modtime_object data_object = new modtime_object();
            data_object.modtime = data;
            data_object.numeric_modtime = Long.parseLong(data);
            return data_object;
        }
    }

    public interface repair_callback {
        void on_success();
        void on_error();
    }

}
