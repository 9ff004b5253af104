/*
 * Loads a bitmap from a local file cache or, when that file is missing, from a server command that
 * returns the image as Base64 inside JSON, then hands it to whichever receiver was configured.
 * Callers configure an instance through Builder(), the chained setters and create(), then call
 * post() or postNonAsync(). Both of those check the cache file first. Server replies arrive in
 * networkObjectReturned, which decodes the image and writes it to disk so later fetches read the
 * file; project images also get a 512-pixel thumbnail file. It then optionally shrinks the image
 * and delivers it. Each delivery and error path clears the holder, view and callback references
 * afterwards.
 */
package com.norretix.colourdesign.package_network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class image_fetch implements network_callback
{
    /**
     * Fresh instance that the chained setters configure and that create() returns, so the object
     * used to call those setters only acts as a builder.
     */
    private image_fetch    mBuilderObject;
    private global_static_vars.view_holder   mHolder;
    private View           mView;
    private bitmap_list_callback           mCallback;
    private bitmap_callback           mKeyCallback;
    private String         mCommandList;
    private String         mFilepath;
    private String         mThumbpath;
    private File           mFile;
    private File           mThumbfile;
    private Point          mSize;
    /**
     * Both %s slots are filled by setCommands, first with the memory type's quarter value and then
     * with the asset path.
     */
    public static final String GET_IMAGE          = "cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s";
    /**
     * The project ID and then the image ID are filled in by setProjectImageCommands. Replies for
     * this type also produce a thumbnail file.
     */
    public static final String GET_PROJECT_IMAGE  = "cmd=projectImageGetThumb&projectID=%s&imageID=%s&b64=1";
    /**
     * networkObjectReturned compares this with GET_PROJECT_IMAGE using equals, to decide whether
     * to build a thumbnail and which bitmap to deliver.
     */
    private String         mType         = GET_IMAGE;
    /**
     * Matched against the holder's position or the view's tag before delivery. A value of -1
     * matches any holder, and in the async paths any view as well.
     */
    private int            mPosition;
    /**
     * Passed back to mKeyCallback, which is used only when there is no holder, no view and no list
     * callback.
     */
    private int            mKey;
    public  String         mFetchId = "";
    /**
     * Set to true as soon as a cached file starts decoding or a server reply arrives, before it is
     * known whether that succeeds.
     */
    public boolean         alreadyReturned = false;
    /**
     * For project images, true makes receivers get the full bitmap (as a mutable copy) instead of
     * the 512-pixel thumbnail.
     */
    public boolean         dontGiveMeThumb = false;
    //BUILDER
    public image_fetch Builder()
    {
        // The setters below write into this new object rather than into the object they are called
        // on.
        mBuilderObject = new image_fetch();
        return this;
    }
    public global_static_vars.view_holder getHolder(){return this.mHolder;}
    /**
     * Unlike the builder setters, these write straight onto this instance, so they act on an
     * object already returned by create().
     */
    public void setStaticHolder(global_static_vars.view_holder obj){this.mHolder = obj;}
    public void setStaticCallback(bitmap_list_callback bl){this.mCallback = bl;}
    public void setStaticPosition(int pos){this.mPosition = pos;}
    //BUILDER OBJECT SETTERS
    public image_fetch setType(String cmdtype){ mBuilderObject.mType = cmdtype; return this;}
    public image_fetch setView(View view){mBuilderObject.mView = view; return this;}
    public image_fetch setNoThumb(boolean value) { mBuilderObject.dontGiveMeThumb = value; return this;}
    public image_fetch setPosition(int pos){mBuilderObject.mPosition = pos; return this;}
    public image_fetch setKey(int key){mBuilderObject.mKey = key; return this;}
    public image_fetch addHolder(global_static_vars.view_holder holder){mBuilderObject.mHolder = holder; return this;}
    public image_fetch setCallback(bitmap_list_callback call){mBuilderObject.mCallback = call; return this;}
    public image_fetch setKeyCallback(bitmap_callback call){mBuilderObject.mKeyCallback = call; return this;}
    public void setDirectCallback(bitmap_list_callback call){mCallback = call;}
    public image_fetch setCommands(String assetpath)
    {
        mBuilderObject.mCommandList = String.format(Locale.ENGLISH, mBuilderObject.mType, DataStore.get().getMemoryType().getImageQuarterValue(), assetpath);
        return this;
    }
    public image_fetch setProjectImageCommands(String... params)
    {
        // params fill the format slots in order, so for GET_PROJECT_IMAGE pass the project ID
        // first and then the image ID.
        mBuilderObject.mCommandList = String.format(Locale.ENGLISH, mBuilderObject.mType, params);
        return this;
    }
    public image_fetch setFilepath(String filepath)
    {
        mBuilderObject.mFilepath = filepath;
        // post and postNonAsync test this File for existence, so a filepath must be set before
        // firing. The server reply is also written to this path.
        mBuilderObject.mFile = new File(filepath);
        return this;
    }
    public image_fetch setThumbpath(String thumbpath)
    {
        mBuilderObject.mThumbpath = thumbpath;
        // Needed for GET_PROJECT_IMAGE, whose reply writes its thumbnail to this path.
        mBuilderObject.mThumbfile = new File(thumbpath);
        return this;
    }
    /**
     * Only x is read: images wider than x are scaled down to width x, with the height kept in
     * proportion.
     */
    public image_fetch setSize(int x, int y){mBuilderObject.mSize = new Point(x,y); return this;}
    public image_fetch create(){return this.mBuilderObject;}
    /* FIRE  */
    public void postNonAsync() // NON ASYNC
    {
        // A cached file skips the network. Otherwise the reply is written to mFilepath, so the
        // next fetch for the same path reads from disk.
        if(!this.mFile.exists())
        {
            // The command string built by setCommands or setProjectImageCommands goes with the
            // current URL. This object and the value 0 travel in the second container.
            dual_container domain_cmd = new dual_container(DataStore.get().getCurrentUrl(), this.mCommandList);
            dual_container netcall    = new dual_container(this, 0);
            dual_container seccode    = new dual_container("null", false);
            cms_calls.networkUniversal netcaller = new cms_calls.networkUniversal(0,true,true,true,true);
            netcaller.execute(domain_cmd,netcall,seccode);
        }
        else
        {
            // Decodes and delivers on the calling thread before returning.
            new image_fetch.ReturnImageNonAsync().execute();
        }
    }

    /**
     * Same steps as ReturnImage but without AsyncTask, so decoding and delivery both happen on the
     * calling thread.
     */
    private class ReturnImageNonAsync
    {
        public void execute(Object... objects)
        {
            Bitmap  single = null;
            try
            {
                image_fetch.this.alreadyReturned = true;
                single = BitmapFactory.decodeFile(image_fetch.this.mFilepath);
                try
                {
                    if(image_fetch.this.mSize != null)
                    {
                        // Only shrinks. For example, 2000x1000 with mSize.x 500 gives ratio 0.5
                        // and a 500x250 bitmap, while narrower images keep their size.
                        if(single.getWidth() > image_fetch.this.mSize.x)
                        {
                            double ratio = ((double) single.getHeight() / single.getWidth());
                            // Skips scaling when a target side would be 0. For example, a 1000x1
                            // image scaled to width 500 would get height (int)0.5 = 0.
                            if(image_fetch.this.mSize.x > 0 && (int)(image_fetch.this.mSize.x * ratio) > 0 )
                            {
                                single = Bitmap.createScaledBitmap(single, image_fetch.this.mSize.x, (int)(image_fetch.this.mSize.x * ratio), false);
                            }
                        }
                    }
                }
                catch (Exception ex){ex.printStackTrace();}
                // The inner catch swallows scaling failures, including a null decode result
                // reaching getWidth, so whatever single holds, possibly null, is still delivered.
                onPostExecute(single);
                return;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Reached only when the outer block throws, in which case receivers get null.
            onPostExecute(null);
        }

        public void onPostExecute(Bitmap result)
        {
            global_static_vars.view_holder obj = image_fetch.this.mHolder;
            if(image_fetch.this.mHolder != null){
                // The loader image gets the bitmap even when the position check below fails.
                if(image_fetch.this.mHolder.mLoaderImage != null)image_fetch.this.mHolder.mLoaderImage.setSource(result);
                // A holder that now carries a different position gets no callback, unless the
                // request used -1.
                if(image_fetch.this.mPosition == image_fetch.this.mHolder.mPosition || image_fetch.this.mPosition == -1)
                {
                    if(image_fetch.this.mCallback != null)
                        image_fetch.this.mCallback.bitmapReceived(image_fetch.this.mHolder,result);
                }
            }
            else
            {
                // With neither holder nor view, the list callback takes precedence over the key
                // callback, and at most one of them is called.
                if(image_fetch.this.mView == null)
                {
                    if(image_fetch.this.mCallback == null)
                    {
                        if(image_fetch.this.mKeyCallback != null)
                            image_fetch.this.mKeyCallback.bitmapReceived(image_fetch.this.mKey,result);
                    }
                    else
                    {
                        image_fetch.this.mCallback.bitmapReceived(null,result);
                    }
                }
                else if(image_fetch.this.mPosition == (int)image_fetch.this.mView.getTag())
                {
                    // Delivers only while the view's tag, cast to int, still equals the requested
                    // position. Unlike ReturnImage, this path has no -1 wildcard.
                    image_fetch.this.mCallback.bitmapReceived(null,result);
                }
            }
            // Dropping the references after delivery means this object keeps no views or
            // callbacks, and any later delivery finds no receiver.
            image_fetch.this.mCallback = null;
            image_fetch.this.mHolder = null;
            image_fetch.this.mKeyCallback = null;
            image_fetch.this.mView = null;
        }
    }

    public void post() //ASYNC
    {
        if(!this.mFile.exists())
        {
            dual_container domain_cmd = new dual_container(DataStore.get().getCurrentUrl(), this.mCommandList);
            dual_container netcall    = new dual_container(this, 0);
            dual_container seccode    = new dual_container("null", false);
            cms_calls.networkAsyncUniversal netcaller = new cms_calls.networkAsyncUniversal(0,true,true,true,true);
            netcaller.execute(domain_cmd,netcall,seccode);
        }
        else
        {
            new image_fetch.ReturnImage().execute();
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, where
     * views may be touched.
     */
    private class ReturnImage extends AsyncTask<Object, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Object... objects)
        {
            Bitmap  single = null;
            try
            {
                image_fetch.this.alreadyReturned = true;
                single = BitmapFactory.decodeFile(image_fetch.this.mFilepath);
                try
                {
                    if(image_fetch.this.mSize != null)
                    {
                        if(single.getWidth() > image_fetch.this.mSize.x)
                        {
                            double ratio = ((double) single.getHeight() / single.getWidth());
                            if(image_fetch.this.mSize.x > 0 && (int)(image_fetch.this.mSize.x * ratio) > 0 )
                            {
                                single = Bitmap.createScaledBitmap(single, image_fetch.this.mSize.x, (int)(image_fetch.this.mSize.x * ratio), false);
                            }
                        }
                    }
                }
                catch (Exception ex){ex.printStackTrace();}

            }
            catch (Exception ex){ex.printStackTrace(); return null;}
            // null when decoding threw outside the scaling block. A scaling failure instead
            // returns the unscaled, or null, bitmap.
            return single;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            global_static_vars.view_holder obj = image_fetch.this.mHolder;
            if(image_fetch.this.mHolder != null){
                if(image_fetch.this.mHolder.mLoaderImage != null)image_fetch.this.mHolder.mLoaderImage.setSource(result);
                if(image_fetch.this.mPosition == image_fetch.this.mHolder.mPosition || image_fetch.this.mPosition == -1)
                {
                    if(image_fetch.this.mCallback != null)
                        image_fetch.this.mCallback.bitmapReceived(image_fetch.this.mHolder,result);
                }
            }
            else
            {
                if(image_fetch.this.mView == null)
                {
                    if(image_fetch.this.mCallback == null)
                    {
                        if(image_fetch.this.mKeyCallback != null)
                            image_fetch.this.mKeyCallback.bitmapReceived(image_fetch.this.mKey,result);
                    }
                    else{ image_fetch.this.mCallback.bitmapReceived(null,result); }

                }
                else if(image_fetch.this.mPosition == (int)image_fetch.this.mView.getTag())
                {
                    image_fetch.this.mCallback.bitmapReceived(null,result);
                }
                else if(image_fetch.this.mPosition == -1)
                {
                    // -1 delivers whatever the view's tag is.
                    image_fetch.this.mCallback.bitmapReceived(null,result);
                }
            }
            image_fetch.this.mCallback = null;
            image_fetch.this.mHolder = null;
            image_fetch.this.mKeyCallback = null;
            image_fetch.this.mView = null;
        }
    }

    // NETWORK CALLBACK SECTION
    @Override
    public void networkObjectReturned(int key, Object obj, int type)
    {
        // Set before parsing, so it is true even when the reply turns out to be malformed.
        this.alreadyReturned = true;
        try
        {
            JSONObject dataobj = (JSONObject)obj;
            // Expects the shape {data:[{data:{base64:...}}]}. A missing key throws, which jumps to
            // the catch and leaves every receiver uncalled.
            JSONArray  pages = dataobj.getJSONArray("data");
            JSONObject base64_extract = pages.getJSONObject(0).getJSONObject("data");
            String base64_value = base64_extract.getString("base64");
            byte[] decoded = Base64.decode(base64_value, Base64.DEFAULT);
            Bitmap singleBitmap = null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 2, for example, halves each side while decoding, so a 2000x1000
            // image decodes to 1000x500.
            o.inSampleSize = DataStore.get().getMemoryType().getSampleSize();
            singleBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length,o);
            if(singleBitmap == null) throw new Exception("Image data could not be decoded");
            // Saves the decoded, possibly subsampled image as a quality-100 JPEG at the cache
            // path, so later post calls find it and skip the network.
            FileOutputStream out = new FileOutputStream(image_fetch.this.mFilepath);
            try { singleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); }
            finally { out.close(); }
            Log.e("[SMALLER COMPRESSED]", image_fetch.this.mFilepath);

            Bitmap  thumbBitmap = null;
            // The thumbnail fits a 512x512 box and keeps the aspect ratio. 2048x1024 gives
            // 512x256, 1000x2000 gives 256x512, and a square image goes through the else branch to
            // 512x512.
            if (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE))
            {
                int width_boundary  = 512;
                int height_boundary = 512;
                if(singleBitmap.getWidth() > singleBitmap.getHeight())
                {
                    // SCALE BY WIDTH
                    height_boundary = (int) (height_boundary / (singleBitmap.getWidth() / (double)singleBitmap.getHeight()));
                }
                else
                {
                    // SCALE BY HEIGHT
                    width_boundary = (int) (width_boundary / (singleBitmap.getHeight() / (double)singleBitmap.getWidth()));
                }
                thumbBitmap = Bitmap.createScaledBitmap(singleBitmap, width_boundary, height_boundary, false);
                // Written to mThumbpath, so setThumbpath is required for this type.
                FileOutputStream thumbOut = new FileOutputStream(image_fetch.this.mThumbpath);
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                thumbOut.close();
            }

            // Same width-only shrink as the cached path, applied after saving, so the file keeps
            // the larger image.
            if(this.mSize != null)
            {
                if(singleBitmap.getWidth() > mSize.x)
                {
                    double ratio = ((double) singleBitmap.getHeight() / singleBitmap.getWidth());
                    if(mSize.x > 0 && (int)(mSize.x * ratio)>0 )
                    {
                        singleBitmap = Bitmap.createScaledBitmap(singleBitmap, mSize.x, (int)(mSize.x * ratio), false);
                    }
                }
            }
            // copy with true yields a mutable ARGB_8888 bitmap for receivers of the full project
            // image.
            if (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && image_fetch.this.dontGiveMeThumb)
            {
                //COPY BITMAP
                singleBitmap = singleBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            //DISPLAY AS APPROPRIATE
            global_static_vars.view_holder holder = image_fetch.this.mHolder;
            // The loader image always gets the full bitmap. Callbacks get the thumbnail for
            // project images unless dontGiveMeThumb is set.
            if(image_fetch.this.mHolder != null){
                if(image_fetch.this.mHolder.mLoaderImage != null)image_fetch.this.mHolder.mLoaderImage.setSource(singleBitmap);
                if(image_fetch.this.mPosition == image_fetch.this.mHolder.mPosition || image_fetch.this.mPosition == -1)
                {
                    if(image_fetch.this.mCallback != null)
                        image_fetch.this.mCallback.bitmapReceived(image_fetch.this.mHolder,
                                (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && !image_fetch.this.dontGiveMeThumb)
                                        ?
                                        thumbBitmap
                                        :
                                        singleBitmap);
                }
            }
            else
            {
                if(image_fetch.this.mView == null)
                {
                    if(image_fetch.this.mCallback == null)
                    {
                        if(image_fetch.this.mKeyCallback != null)
                            image_fetch.this.mKeyCallback.bitmapReceived(image_fetch.this.mKey,
                                    (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && !image_fetch.this.dontGiveMeThumb)
                                            ?
                                            thumbBitmap
                                            :
                                            singleBitmap);
                    }
                    else
                    {
                        image_fetch.this.mCallback.bitmapReceived(null,
                                (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && !image_fetch.this.dontGiveMeThumb)
                                        ?
                                        thumbBitmap
                                        :
                                        singleBitmap);
                    }
                }
                else if(image_fetch.this.mPosition == (int)image_fetch.this.mView.getTag())
                {
                    image_fetch.this.mCallback.bitmapReceived(null,
                            (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && !image_fetch.this.dontGiveMeThumb)
                                    ?
                                    thumbBitmap
                                    :
                                    singleBitmap);
                }
                else if(image_fetch.this.mPosition == -1)
                {
                    image_fetch.this.mCallback.bitmapReceived(null,
                            (image_fetch.this.mType.equals(image_fetch.GET_PROJECT_IMAGE) && !image_fetch.this.dontGiveMeThumb)
                                    ?
                                    thumbBitmap
                                    :
                                    singleBitmap);
                }
            }
        }
        catch(Exception ex){ex.printStackTrace();}
        // nullify all
        this.mCallback = null;
        // Runs after the catch as well, so the references are released whether or not parsing and
        // delivery succeeded.
        this.mHolder = null;
        this.mKeyCallback = null;
        this.mView = null;
    }

    @Override
    public void networkError(int key, String errorMessage)
    {
        // No callback is invoked here, so receivers get nothing at all rather than a null bitmap.
        Log.e("[ "+ key + " ]", errorMessage);
        // nullify all
        this.mCallback = null;
        this.mHolder = null;
        this.mKeyCallback = null;
        this.mView = null;
    }

    @Override
    public void errorCodeReturned(network_error_codes network_error_codes, network_activity_requester net_call)
    {
        // Only the error code is logged, and as with networkError no receiver is notified.
        Log.e("[ "+ network_error_codes.mErrorCode + " ]", "Error");
        // nullify all
        this.mCallback = null;
        this.mHolder = null;
        this.mKeyCallback = null;
        this.mView = null;
    }
}
