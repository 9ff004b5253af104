/*
 * Client for the app's content server, where each request is a POST body of key=value pairs
 * starting with a "cmd=" command and each reply is JSON. Callback-style requests go through run(),
 * which can answer from a cache file, parses the reply, sends known error codes to
 * network_error_code_handler, passes other replies to the callback, and reports to a group
 * callback when one is attached. Asset downloads go through asset(), which fetches base64 data
 * once, writes the decoded bytes under the image cache path, and reads them from disk afterwards.
 * context() adds language, country, revision, device and session parameters. Most task classes
 * start in their constructor; the project-image tasks need fetch().
 */
package com.norretix.colourdesign.package_network;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_interfaces.bitmap_key_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class cms_calls
{
    /**
     * Static, so all cms_calls instances share one pair of values; in this class they are only
     * written.
     */
    private static double mLat, mLng;

    public interface fetched
    {
        void returned();
    }

    public interface fetched_data
    {
        void returned(JSONObject object);
    }

    // INSTANCE CALLS
    public void getManifest(String url, final network_callback cb)
    {
        // "/api.php" is appended unless the URL already has it. Flags false, false, false leave
        // out lang_id, c and rev, while device and session are still added because a missing
        // fourth flag counts as on. The reply is cached in manifest.json and read from that file
        // only when no network is available.
        new networkAsyncUniversal(0, false, false, false).execute(new dual_container(url.contains("/api.php") ? url : url + "/api.php", "cmd=getManifest"), new dual_container(new network_callback()
        {
            @Override
            public void networkObjectReturned(int key, Object obj, int type)
            {
                // When the reply has a "data" array, its first element is passed on; otherwise the
                // whole object is passed.
                JSONArray data = ((JSONObject) obj).optJSONArray("data");
                cb.networkObjectReturned(key, data == null ? obj : data.optJSONObject(0), type);
            }

            @Override
            public void networkError(int key, String message) { cb.networkError(key, message); }

            @Override
            public void errorCodeReturned(network_error_codes code, network_activity_requester requester) { cb.errorCodeReturned(code, requester); }
        }, 0), new dual_container(DataStore.get().getCacheManager().startupCachePath + "manifest.json", !DataStore.get().isNetworkAvailable()));
    }

    public void ping() { send("cmd=ping", null, 0); }

    public void removeAllFavourites(String group, network_callback cb) { send("cmd=userRemoveAllFavourites&group=" + group, cb, 0); }

    public void toggleFavourite(boolean currentlyFavourite, String type, String id, String group, network_callback cb)
    {
        // For example, currentlyFavourite true, type "c", id "12" and group "i" give
        // "cmd=userRemoveFavourite&type=c&id=12&group=i".
        send((currentlyFavourite ? "cmd=userRemoveFavourite" : "cmd=userAddFavourite") + "&type=" + type + "&id=" + id + "&group=" + group, cb, 0);
    }

    public void sendToDealer(int projectIdx, int imageIdx, String name, String email, String phone, String message, network_callback cb)
    {
        // projectIdx indexes the store's id-and-name list, where getObject1 is the project id, and
        // imageIdx indexes that project's images. An index out of range throws here on the
        // caller's thread, before anything is sent.
        String id = DataStore.get().getProjectStore().getProjectIdsAndNames().get(projectIdx).getObject1();
        send("cmd=projectSendToDealer&projectID=" + id + "&imageID=" + DataStore.get().getProjectStore().getProjectById(id).mImages.get(imageIdx).mId + "&name=" + name + "&email=" + email + "&phone=" + phone + "&message=" + message, cb, 0);
    }

    public void sendToDealerGroup(int projectIdx, int imageIdx, String name, String email, String phone, String message, network_callback cb)
    {
        // The group variant sends the same command with no imageID.
        send("cmd=projectSendToDealer&projectID=" + DataStore.get().getProjectStore().getProjectIdsAndNames().get(projectIdx).getObject1() + "&name=" + name + "&email=" + email + "&phone=" + phone + "&message=" + message, cb, 0);
    }

    public void setLocation(double lat, double lng)
    {
        mLat = lat;
        mLng = lng;
    }

    // DISK READERS
    public static Bitmap getTextureImage(String colourId)
    {
        // Disk only: returns null when the "tex_orig_<id>.jpg" file that getOrigImage writes is
        // missing or cannot be decoded.
        return BitmapFactory.decodeFile(DataStore.get().getCacheManager().imageCachePath + "tex_orig_" + colourId + ".jpg");
    }

    public static Bitmap getStaticFromDisk(String staticImageId, String group)
    {
        // The group-specific "user_<id>_<group>.jpg" is tried first, then the plain
        // "user_<id>.jpg" that getStaticImage downloads.
        Bitmap bmp = BitmapFactory.decodeFile(DataStore.get().getCacheManager().imageCachePath + "user_" + staticImageId + "_" + group + ".jpg");
        return bmp != null ? bmp : BitmapFactory.decodeFile(DataStore.get().getCacheManager().imageCachePath + "user_" + staticImageId + ".jpg");
    }

    public static HS3Render.HS3_texture getMipmapFromDisk(String colourId)
    {
        // Reads the file mipmap() writes; a missing or unreadable file is logged and gives null.
        try { return HS3Render.HS3_loadMipmapFromByteArray(readBytes(DataStore.get().getCacheManager().imageCachePath + "tex_mip_" + colourId + ".bin")); }
        catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); return null; }
    }

    // TRANSPORT
    public static class networkAsyncUniversal extends AsyncTask<dual_container, Integer, Boolean>
    {
        private int mType;
        private boolean[] mFlags;

        /**
         * Flag indexes as context() reads them: 0 lang_id, 1 country, 2 revision, 3 device and
         * session. Missing flags count as on.
         */
        public networkAsyncUniversal(int returnType, boolean... flags)
        {
            mType = returnType;
            mFlags = flags;
        }

        /**
         * Runs run() on the AsyncTask worker thread, so callbacks fire there, not on the main
         * thread.
         */
        @Override
        protected Boolean doInBackground(dual_container... p) { return run(mType, mFlags, p); }
    }

    public static class networkUniversal
    {
        private int mType;
        private boolean[] mFlags;

        public networkUniversal(int returnType, boolean... flags)
        {
            mType = returnType;
            mFlags = flags;
        }

        /**
         * Same work as the async variant, but run() executes on the calling thread and its result
         * is returned directly.
         */
        public Boolean execute(dual_container... p) { return run(mType, mFlags, p); }
    }

    // p[0] (url, body), p[1] (callback, key), p[2] (cache file, answer from cache), p[3] (group key, group) added by http_async_group
    private static Boolean run(int type, boolean[] flags, dual_container... p)
    {
        // p[1] and p[2] must be present; the callback may be null. A cache path that is null,
        // empty or the text "null" turns caching off, which is how send() disables it.
        network_callback cb = (network_callback) p[1].getObject1();
        int key = (Integer) p[1].getObject2();
        String cache = (String) p[2].getObject1();
        boolean caching = cache != null && !cache.isEmpty() && !cache.equals("null");
        boolean ok = false;
        try
        {
            String reply = null;
            // The cache file answers only when p[2]'s flag is true and the file exists; otherwise,
            // or if reading gives null, the request goes to the network.
            if (caching && (Boolean) p[2].getObject2() && new File(cache).exists())
                reply = file_utils.readFromFile(cache);
            if (reply == null)
                reply = new http_post_handler().getPostData((String) p[0].getObject1(), context((String) p[0].getObject2(), flags));

            JSONObject json = null;
            // A reply that is not a JSON object leaves json null and is passed as raw text to
            // networkError.
            try { json = new JSONObject(reply); } catch (Exception e) { }

            if (json == null)
            {
                if (cb != null) cb.networkError(key, "" + reply);
            }
            else if (errorCode(json) != -1)
            {
                // Known error codes go to network_error_code_handler with the callback, instead of
                // the object going to networkObjectReturned.
                if (cb != null) new network_error_code_handler(errorCode(json), cb);
            }
            else
            {
                // The cache is written only when the top-level status is true. A failed reply
                // whose error_id is not a known code also ends up here and is passed on as a
                // normal object.
                if (caching && json.optBoolean("status")) file_utils.writeToFile(cache, reply);
                if (cb != null) cb.networkObjectReturned(key, json, type);
                ok = true;
            }
        }
        catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }

        // A group callback from p[3] is told exactly once, with its group key, whether the request
        // succeeded or not.
        if (p.length > 3)
        {
            if (ok) ((group_callback) p[3].getObject2()).taskCompleted((String) p[3].getObject1());
            else ((group_callback) p[3].getObject2()).taskError((String) p[3].getObject1());
        }
        return ok;
    }

    // flags: append lang_id, c, rev, device + session; a missing flag counts as true, keys already in the body are kept
    private static String context(String body, boolean[] flags)
    {
        DataStore ds = DataStore.get();
        obj_country manifest = ds.getManifestStore().getCurrentManifest();
        // Each add() keeps a key already present in the body, so a caller's own lang_id, c or rev
        // wins.
        if (on(flags, 0) && ds.getManifestStore().getCurrentLanguage() != null) body = add(body, "lang_id", ds.getManifestStore().getCurrentLanguage().getLanguageId());
        if (on(flags, 1) && manifest != null) body = add(body, "c", manifest.getCountryId());
        if (on(flags, 2) && manifest != null) body = add(body, "rev", manifest.getCurrentRev());
        // A cached device id of -1 means none is known, so "d" is left out.
        if (on(flags, 3) && ds.getCacheManager().getCachedDeviceId() != -1) body = add(body, "d", "" + ds.getCacheManager().getCachedDeviceId());
        if (on(flags, 3) && ds.getUserSession().isUserLoggedIn())
        {
            String[] session = ds.getUserSession().getData();
            // Session data order: [0] user as "u", [1] "l_key", [2] "l_token".
            body = add(add(add(body, "u", session[0]), "l_key", session[1]), "l_token", session[2]);
        }
        return body;
    }

    /**
     * For example, flags {false, false, false} with i = 3 is past the end, so the flag counts as
     * on.
     */
    private static boolean on(boolean[] flags, int i) { return flags.length <= i || flags[i]; }

    /**
     * The leading "&" lets the first key match too: body "cmd=ping&c=5" with key "c" is checked as
     * "&cmd=ping&c=5", which contains "&c=", so it is returned unchanged.
     */
    private static String add(String body, String key, String value) { return ("&" + body).contains("&" + key + "=") ? body : body + "&" + key + "=" + value; }

    // a failed command with a known error_id, else -1
    private static int errorCode(JSONObject json)
    {
        JSONArray data = json.optJSONArray("data");
        JSONObject first = data == null ? null : data.optJSONObject(0);
        // A reply counts as success when the top-level status is true and the first data element
        // is absent or has no false status.
        if (json.optBoolean("status") && (first == null || first.optBoolean("status", true)))
            return -1;
        JSONObject inner = first == null ? null : first.optJSONObject("data");
        // error_id is taken from data[0].data when present, otherwise from the top level; a
        // missing id becomes -1.
        int code = inner != null && inner.has("error_id") ? inner.optInt("error_id", -1) : json.optInt("error_id", -1);
        // Only ids listed in network_error_codes are returned; any other id also gives -1.
        for (network_error_codes known : network_error_codes.values())
            if (known.mErrorCode == code) return code;
        return -1;
    }

    private static void send(String body, network_callback cb, int key)
    {
        // Fire-and-forget style: return type 0, no flags so every context parameter is added, and
        // "null" as the cache path so nothing is cached.
        new networkAsyncUniversal(0).execute(new dual_container(DataStore.get().getCurrentUrl(), body), new dual_container(cb, key), new dual_container("null", false));
    }

    private static JSONObject call(String url, String body) throws Exception
    {
        // Synchronous and on the caller's thread; a reply that is not a JSON object throws.
        return new JSONObject(new http_post_handler().getPostData(url, context(body, new boolean[0])));
    }

    // base64 asset from data[0].data.base64, read from path when already there
    private static byte[] asset(String body, String path) throws Exception
    {
        // Only the file's existence is checked, so once written it is reused without contacting
        // the server. If any step of the download or decoding throws, nothing is written.
        if (!new File(path).exists())
        {
            JSONObject json = call(DataStore.get().getCurrentUrl(), body);
            byte[] decoded = Base64.decode(json.getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("base64"), Base64.DEFAULT);
            FileOutputStream out = new FileOutputStream(path);
            out.write(decoded);
            out.close();
        }
        return readBytes(path);
    }

    private static byte[] readBytes(String path) throws Exception
    {
        File file = new File(path);
        // The whole file is read into one array sized from its length.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    private static byte[] mipmap(String colourId) throws Exception
    {
        // "by" carries the memory type's quality value, and the result is cached as
        // "tex_mip_<id>.bin", the file getMipmapFromDisk reads.
        return asset("cmd=getPrivAsset&by=" + DataStore.get().getMemoryType().getImageQuarterValue() + "&type=colours_mipfile&b64=1&id=" + colourId, DataStore.get().getCacheManager().imageCachePath + "tex_mip_" + colourId + ".bin");
    }

    private static void listImage(global_static_vars.view_holder holder, bitmap_list_callback cb, String assetPath)
    {
        try
        {
            // The cache name flattens the asset path, for example "a/b.jpg" becomes
            // "list_a_b.jpg".
            byte[] bytes = asset(String.format(Locale.ENGLISH, image_fetch.GET_IMAGE, DataStore.get().getMemoryType().getImageQuarterValue(), assetPath), DataStore.get().getCacheManager().imageCachePath + "list_" + assetPath.replace('/', '_').replace('\\', '_'));
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The memory type's sample size scales the bitmap down while decoding.
            o.inSampleSize = DataStore.get().getMemoryType().getSampleSize();
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // The holder's loader image gets the bitmap before the callback does. On any failure
            // neither is called.
            if (holder != null && holder.mLoaderImage != null) holder.mLoaderImage.setSource(bmp);
            cb.bitmapReceived(holder, bmp);
        }
        catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
    }

    // IMAGES
    public static class getListProductImage extends AsyncTask<Void, Void, Void>
    {
        private global_static_vars.view_holder mHolder;
        private bitmap_list_callback mCallback;
        private String mPath;

        public getListProductImage(Resources res, int position, global_static_vars.view_holder holder, bitmap_list_callback cb, String assetPath, boolean promo)
        {
            mHolder = holder;
            mCallback = cb;
            mPath = assetPath;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // Runs on the worker thread, so bitmapReceived is called off the main thread.
            listImage(mHolder, mCallback, mPath);
            return null;
        }
    }

    public static class getListProductImageNonAsync
    {
        private global_static_vars.view_holder mHolder;
        private bitmap_list_callback mCallback;
        private String mPath;

        public getListProductImageNonAsync(Resources res, int position, global_static_vars.view_holder holder, bitmap_list_callback cb, String assetPath, boolean promo)
        {
            mHolder = holder;
            mCallback = cb;
            mPath = assetPath;
        }

        /**
         * Does the same work on the caller's thread, without a worker.
         */
        public void post() { listImage(mHolder, mCallback, mPath); }
    }

    public static class getOrigImage extends AsyncTask<Void, Void, Void>
    {
        /**
         * The key's runtime type chooses the callback: an Integer key uses bitmap_callback, a
         * String key uses bitmap_key_callback.
         */
        private Object mKey;
        private Object mCallback;
        private String mId;

        public getOrigImage(int key, bitmap_callback cb, String colourId)
        {
            mKey = key;
            mCallback = cb;
            mId = colourId;
            execute();
        }

        public getOrigImage(String key, bitmap_key_callback cb, String colourId)
        {
            mKey = key;
            mCallback = cb;
            mId = colourId;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            try
            {
                // Caches the original texture as "tex_orig_<id>.jpg", the same file
                // getTextureImage reads.
                byte[] bytes = asset("cmd=getPrivAsset&by=" + DataStore.get().getMemoryType().getImageQuarterValue() + "&type=colours_origfile&b64=1&id=" + mId, DataStore.get().getCacheManager().imageCachePath + "tex_orig_" + mId + ".jpg");
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (mKey instanceof Integer) ((bitmap_callback) mCallback).bitmapReceived((Integer) mKey, bmp);
                else ((bitmap_key_callback) mCallback).bitmap_returned((String) mKey, bmp);
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    public static class getHS3 extends AsyncTask<Void, Void, Void>
    {
        private int mKey;
        private hs3_callback mCallback;
        private String mId;

        public getHS3(int key, hs3_callback cb, String libraryImageId)
        {
            mKey = key;
            mCallback = cb;
            mId = libraryImageId;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            HS3Render.HS3 hs3 = null;
            try
            {
                // The HS3 path comes from the library image store; if the lookup or the download
                // fails, the catch below turns it into a download error.
                String path = DataStore.get().getLibraryImageStore().getLibImageById(mId).getHS3Path();
                byte[] bytes = asset("cmd=getImage&by=" + DataStore.get().getMemoryType().getHS3QuarterValue() + "&type=hs3&b64=1&asset_path=" + path, DataStore.get().getCacheManager().imageCachePath + "list_" + path.replace('/', '_').replace('\\', '_'));
                hs3 = new HS3Render.HS3();
                HS3Render.HS3_load(new ByteArrayInputStream(bytes), hs3);
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); hs3 = null; }

            // Exactly one of the two callbacks is called for each run.
            if (hs3 != null) mCallback.HS3Received(mKey, hs3);
            else mCallback.HS3DownloadError(mKey);
            return null;
        }
    }

    public static class getMipmap extends AsyncTask<Void, Void, Void>
    {
        private int mKey;
        private mipmap_callback mCallback;
        private String mId;

        public getMipmap(int key, mipmap_callback cb, String colourId)
        {
            mKey = key;
            mCallback = cb;
            mId = colourId;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // On failure the error is logged and mipMapFetched is not called.
            try { mCallback.mipMapFetched(mKey, mipmap(mId), mId); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    public static class getGroupMipmap extends AsyncTask<Void, Void, Void>
    {
        private int mKey;
        private mipmap_callback mCallback;
        private LinkedList<String> mIds;

        public getGroupMipmap(int key, mipmap_callback cb, LinkedList<String> colourIds)
        {
            mKey = key;
            mCallback = cb;
            mIds = colourIds;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            LinkedList<byte[]> list = new LinkedList<>();
            for (String id : mIds)
            {
                byte[] bytes = null;
                try { bytes = mipmap(id); }
                catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
                // A failed id adds null, so the list stays aligned with mIds; for ids [a, b, c]
                // with b failing, the result is [bytes, null, bytes].
                list.add(bytes);
            }
            mCallback.mipMapsFetched(mKey, list);
            return null;
        }
    }

    public static class getSplashImage extends AsyncTask<Void, Void, Void>
    {
        private String mUrl, mPath, mName;

        public getSplashImage(String mainUrl, String splashImgPath, String splashImgName)
        {
            // Same "/api.php" rule as getManifest.
            mUrl = mainUrl.contains("/api.php") ? mainUrl : mainUrl + "/api.php";
            mPath = splashImgPath;
            mName = splashImgName;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            try
            {
                JSONObject json = call(mUrl, String.format(Locale.ENGLISH, image_fetch.GET_IMAGE, DataStore.get().getMemoryType().getImageQuarterValue(), mPath));
                JSONArray data = json.optJSONArray("data");
                // Stores the first "data" element as JSON text, or the whole reply when there is
                // no data array.
                DataStore.get().getCacheManager().cacheSplashImage(mName, (data == null ? json : data.getJSONObject(0)).toString());
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    // USER
    public static class getUserInfo
    {
        public getUserInfo(final network_callback cb)
        {
            // an error code (e.g. an expired session) is reported as a network error so the splash screen goes on
            send("cmd=userGetInfo", new network_callback()
            {
                @Override
                public void networkObjectReturned(int key, Object obj, int type) { cb.networkObjectReturned(key, obj, type); }

                @Override
                public void networkError(int key, String message) { cb.networkError(key, message); }

                @Override
                public void errorCodeReturned(network_error_codes code, network_activity_requester requester) { cb.networkError(global_static_vars.GET_USER_INFO, "" + code); }
            }, global_static_vars.GET_USER_INFO);
        }
    }

    public static class getUserFavourites extends AsyncTask<Void, Void, JSONObject>
    {
        private it_done mCallback;

        public getUserFavourites() { execute(); }

        public getUserFavourites(it_done cb)
        {
            mCallback = cb;
            execute();
        }

        @Override
        protected JSONObject doInBackground(Void... v)
        {
            // Runs on the worker thread and gives null on failure, which onPostExecute skips.
            try { return call(DataStore.get().getCurrentUrl(), "cmd=userGetFavourites"); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }

        // built on the main thread: the favourites lists back the adapters of the screens showing them
        @Override
        protected void onPostExecute(JSONObject favourites)
        {
            try { if (favourites != null) DataStore.get().buildFavouritesFromJson(favourites); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            // The callback fires even when the fetch or the build failed.
            if (mCallback != null) mCallback.it_done();
        }
    }

    public static class getPopular extends AsyncTask<Void, Void, Void>
    {
        public getPopular() { execute(); }

        @Override
        protected Void doInBackground(Void... v)
        {
            // Unlike the favourites, the popular list is built on the worker thread.
            try { DataStore.get().buildPopFavouritesFromJson(call(DataStore.get().getCurrentUrl(), "cmd=getPopularFavourites")); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    public static class qr_codes
    {
        /**
         * Sent with no callback, so the reply is not handled in this class.
         */
        public qr_codes(Activity act) { send("cmd=getQRCodes", null, 0); }
    }

    public static class uploadStaticImage extends AsyncTask<Void, Void, Void>
    {
        private String mGroup;
        private Bitmap mPhoto;
        private it_done mCallback;

        public uploadStaticImage(Activity act, int key, String group, Bitmap photo, it_done cb)
        {
            mGroup = group;
            mPhoto = photo;
            mCallback = cb;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // Favourites are reloaded after the upload attempt whether or not it succeeded, and
            // mCallback is passed on so it fires after that reload.
            try { call(DataStore.get().getCurrentUrl(), "cmd=userUploadStaticImage&group=" + mGroup + "&b64_2x=1&image=" + bitmap_utils.double_b64(mPhoto)); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            new getUserFavourites(mCallback);
            return null;
        }
    }

    public static class removeStaticImage
    {
        public removeStaticImage(String staticImageId)
        {
            // Both cached copies are deleted: the plain file and the one for the current group.
            // The server is told only when a user is logged in, with no callback.
            new File(DataStore.get().getCacheManager().imageCachePath + "user_" + staticImageId + ".jpg").delete();
            new File(DataStore.get().getCacheManager().imageCachePath + "user_" + staticImageId + "_" + DataStore.get().gSetLastGroup() + ".jpg").delete();
            if (DataStore.get().getUserSession().isUserLoggedIn()) send("cmd=userDeleteStaticImage&id=" + staticImageId, null, 0);
        }
    }

    public static class getStaticImage extends AsyncTask<Void, Void, Void>
    {
        private String mId, mGroup;
        private bitmap_list_callback mCallback;
        private global_static_vars.view_holder mHolder;

        public getStaticImage(String id, String group, bitmap_list_callback cb, global_static_vars.view_holder holder, int position)
        {
            mId = id;
            mGroup = group;
            mCallback = cb;
            mHolder = holder;
            execute();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // Disk first; the network is used only when nothing is cached and a user is logged in,
            // and the download is saved as the plain "user_<id>.jpg". The callback always runs,
            // possibly with null.
            Bitmap bmp = getStaticFromDisk(mId, mGroup);
            try
            {
                if (bmp == null && DataStore.get().getUserSession().isUserLoggedIn())
                {
                    byte[] bytes = asset("cmd=userGetStaticImage&id=" + mId + "&b64=1", DataStore.get().getCacheManager().imageCachePath + "user_" + mId + ".jpg");
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            mCallback.bitmapReceived(mHolder, bmp);
            return null;
        }
    }

    public static class deleteAccount
    {
        public deleteAccount(network_callback cb) { send("cmd=userDelete", cb, 0); }
    }

    public static class socialToggle
    {
        // fb: (token), apple: ("", id token, sub)
        public socialToggle(network_callback cb, String network, boolean connect, String... tokens)
        {
            String body = (connect ? "cmd=userSocialConnect" : "cmd=userSocialDisconnect") + "&network=" + network;
            // One token is sent as token; with two or more, the second is sent as token and a
            // third as token_secret. For example ("", idToken, sub) gives token=idToken and
            // token_secret=sub.
            if (tokens != null && tokens.length > 0) body += "&token=" + tokens[tokens.length > 1 ? 1 : 0];
            if (tokens != null && tokens.length > 2) body += "&token_secret=" + tokens[2];
            send(body, cb, 0);
        }
    }

    // PROJECTS
    private static JSONObject imageDetails(String projectId, String imageId) throws Exception
    {
        return call(DataStore.get().getCurrentUrl(), "cmd=projectImageGetDetails&projectID=" + projectId + "&imageID=" + imageId + "&stub=0&thumb=0");
    }

    public static class getProjectHs3 extends AsyncTask<Void, Void, Void>
    {
        private String mProjectId, mImageId, mPath;
        private fetched mCallback;

        public getProjectHs3(String projectId, String imageId, String hs3Path, fetched cb)
        {
            mProjectId = projectId;
            mImageId = imageId;
            mPath = hs3Path;
            mCallback = cb;
        }

        public void fetch() { execute(); }

        @Override
        protected Void doInBackground(Void... v)
        {
            try
            {
                // Writes the "hs3" string of the first data element to mPath; the callback runs
                // only if the request and the write succeed.
                file_utils.writeToFile(mPath, imageDetails(mProjectId, mImageId).getJSONArray("data").getJSONObject(0).getString("hs3"));
                mCallback.returned();
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    public static class projectImageGetDetails extends AsyncTask<Void, Void, Void>
    {
        private String mProjectId, mImageId;
        private obj_project.obj_project_img mImage;
        private fetched mCallback;

        public projectImageGetDetails(String projectId, String imageId, obj_project.obj_project_img img, fetched cb)
        {
            mProjectId = projectId;
            mImageId = imageId;
            mImage = img;
            mCallback = cb;
        }

        public void fetch() { execute(); }

        @Override
        protected Void doInBackground(Void... v)
        {
            try
            {
                // Writes the decoded "jpg" to the image's unmodified path and the mask wrapped as
                // {"mask": ...} to its mask path, then fills the mask fields from arrays "0" and
                // "1". The callback runs only when every step succeeds; a failure partway can
                // leave the earlier files already written.
                JSONObject image = imageDetails(mProjectId, mImageId).getJSONArray("data").getJSONObject(0);
                JSONObject mask = image.getJSONObject("imageData").getJSONObject("mask");
                byte[] decoded = Base64.decode(image.getString("jpg"), Base64.DEFAULT);
                FileOutputStream out = new FileOutputStream(mImage.mUnmoddedPath);
                out.write(decoded);
                out.close();
                file_utils.writeToFile(mImage.mMaskDataPath, new JSONObject().put("mask", mask).toString());
                mImage.mask_width = mask.getInt("width");
                mImage.mask_height = mask.getInt("height");
                mImage.mask_headers = array_utils.convertJsonToInt(mask.getJSONArray("0"));
                mImage.mask_lengths = array_utils.convertJsonToInt(mask.getJSONArray("1"));
                mCallback.returned();
            }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            return null;
        }
    }

    public static class projectImageGetDetailsAndReturn extends AsyncTask<Void, Void, Void>
    {
        private String mProjectId, mImageId;
        private fetched_data mCallback;

        public projectImageGetDetailsAndReturn(String projectId, String imageId, obj_project.obj_project_img img, fetched_data cb)
        {
            mProjectId = projectId;
            mImageId = imageId;
            mCallback = cb;
        }

        public void fetch() { execute(); }

        @Override
        protected Void doInBackground(Void... v)
        {
            JSONObject json = null;
            try { json = imageDetails(mProjectId, mImageId); }
            catch (Exception e) { Log.e("[ CMS CALLS ]", "" + e.getMessage()); }
            // The callback always runs, with null when the request failed.
            mCallback.returned(json);
            return null;
        }
    }
}
