/*
 * Puts a bitmap into a list item's image views on the UI thread, provided the holder still points
 * at the same library image. execute posts a task that checks the image id at the holder's
 * position in the current group against the holder's group value. If they match, it sets the
 * loader image view when there is one, and otherwise the main image view. The reload callback runs
 * after the loader image is set if reload is true, or when the holder has gone null by run time.
 * Every reference is dropped afterwards.
 */
package com.norretix.colourdesign.custom_classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_interfaces.reload_required;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;

/**
 * Passes updated UI components back to main thread
 */
public class UIPasser {
    private Activity ACTIVITY;
    private global_static_vars.view_holder HOLDER;
    private Bitmap BITMAP;
    /**
     * Read inside the posted task, so setting it after execute but before the task runs still
     * counts.
     */
    public boolean reload = false;
    private reload_required mCallback;

    public UIPasser(Activity a, global_static_vars.view_holder h, Bitmap b){
        ACTIVITY = a;
        HOLDER = h;
        BITMAP = b;
    }

    public void setCallback(reload_required rel){
        mCallback = rel;
    }


    /**
     * Updates UI
     * If a loading image view is set, show the given image in it, otherwise in the main image view
     */
    public void execute(){
        try {
            if (HOLDER != null) {
                // The update happens later on the UI thread, so the holder is checked again inside
                // the task.
                ACTIVITY.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (HOLDER != null) {
                                // If the holder's position now holds an image with another id,
                                // nothing is shown. A position past the list end throws
                                // IndexOutOfBoundsException, which the catch below swallows.
                                if (((obj_library_image) DataStore.get().getLibraryImageGroupStore().getCurrentGroup().getLibImages().get(HOLDER.mPosition)).getId().equals(HOLDER.mGroup)) {
                                    if (HOLDER.mLoaderImage != null) {
                                        HOLDER.mLoaderImage.setImageBitmap(BITMAP);
                                        // mCallback is called without a null check, so setCallback
                                        // must run before reload is set.
                                        if (reload)
                                            mCallback.reload();
                                    } else {
                                        HOLDER.mImage.setImageBitmap(BITMAP);
                                    }
                                }
                            } else {
                                Log.e("UIPASSER", "NULL HOLDER");
                                mCallback.reload();
                            }
                        }catch(IndexOutOfBoundsException e){

                        }

                        // Nulling the fields lets the activity, views and bitmap be collected, and
                        // a later execute then takes the null-holder branch.
                        ACTIVITY = null;
                        HOLDER = null;
                        BITMAP = null;
                        mCallback = null;
                    }
                });
            } else {
                ACTIVITY = null;
                HOLDER = null;
                BITMAP = null;
                mCallback = null;
            }
        }catch(IndexOutOfBoundsException e){
            ACTIVITY = null;
            HOLDER = null;
            BITMAP = null;
            mCallback = null;
        }
    }
}
