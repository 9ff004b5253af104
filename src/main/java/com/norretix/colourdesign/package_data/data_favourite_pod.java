/*
 * Wraps one add or remove of a favourite as a single-use request that DataStore's user favourites
 * carry out, with this pod as the network callback. A caller builds it with initAdd or initRemove,
 * may attach a listener and extras, then invokes call. The reply decides whether the listener's
 * onSuccess receives the extras map on the activity's UI thread or onFailure is called. After a
 * reply is handled, cleanup nulls the fields, so the pod cannot be called again.
 */
package com.norretix.colourdesign.package_data;

import android.app.Activity;

import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_favourite_pod implements network_callback {

    public interface favourite_listener {
        void onSuccess(HashMap<String, Object> map);
        void onFailure();
    }

    private obj_interface_favourable mFavourable;
    /**
     * Extras handed back unchanged to onSuccess; stays null if addExtra was never called, and
     * onSuccess then receives null.
     */
    private HashMap<String, Object>  mBundle;
    /**
     * Used only to post success callbacks to the UI thread.
     */
    private Activity                 mAct;
    private favourite_action         mType;
    private String                   mGroup;
    private favourite_listener       mListener;

    private data_favourite_pod() {}

    public static data_favourite_pod initAdd(Activity act, obj_interface_favourable favourable, String group){
        data_favourite_pod pod = new data_favourite_pod();
        pod.mAct        = act;
        pod.mFavourable = favourable;
        pod.mType       = favourite_action.FAVOURITE_ADD;
        pod.mGroup      = group;
        return pod;
    }

    public static data_favourite_pod initRemove(Activity act, obj_interface_favourable favourable, String group){
        data_favourite_pod pod = new data_favourite_pod();
        pod.mAct        = act;
        pod.mFavourable = favourable;
        pod.mType       = favourite_action.FAVOURITE_REMOVE;
        pod.mGroup      = group;
        return pod;
    }

    public void setListener(favourite_listener l){
        mListener = l;
    }

    public void addExtra(String key, Object extra){
        if(mBundle == null) mBundle = new HashMap<String, Object>();
        mBundle.put(key, extra);
    }

    /**
     * mType must be set: after cleanup it is null, and switching on a null enum throws
     * NullPointerException.
     */
    public void call(){
        switch (mType){
            case FAVOURITE_ADD:
                DataStore.get().getUserFavourites().addFavouritePod(mFavourable, mGroup, this);
                break;
            case FAVOURITE_REMOVE:
                DataStore.get().getUserFavourites().removeFavouritePod(mFavourable, mGroup, this);
                break;
        }
    }

    private void cleanup(){
        mBundle    = null;
        mType      = null;
        mListener  = null;
        mFavourable = null;
        mGroup     = null;
    }

    @Override
    public void networkObjectReturned(int code, Object obj, int additionalDataType) {
        // Code -100 carries a Boolean rather than JSON: only Boolean.TRUE with a listener leads to
        // success, and any other value returns without notifying anyone or cleaning up.
        if(code == -100) {
            if(obj == Boolean.TRUE) {
                if (mListener != null) {
                    mAct.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    // onSuccess reads mBundle before cleanup nulls it, so the
                                    // order inside run matters.
                                    mListener.onSuccess(mBundle);
                                    cleanup();
                                }
                            }
                    );
                }
            }
            return;
        }

        try {
            JSONObject jsonObject = (JSONObject) obj;
            // Success needs both the top-level status and the status of the first element of data
            // to be true; a missing key or an empty array throws JSONException and ends in the
            // failure path below.
            if (jsonObject.getBoolean("status")) {
                JSONArray array = jsonObject.getJSONArray("data");
                if(array.getJSONObject(0).getBoolean("status")){
                    if (mListener != null) {
                        mAct.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        mListener.onSuccess(mBundle);
                                        cleanup();
                                    }
                                }
                        );
                    }
                } else {
                    // Failure callbacks run on the thread that delivered the reply, unlike
                    // success, which is posted to the UI thread.
                    if (mListener != null) {
                        mListener.onFailure();
                        cleanup();
                    }
                }
            } else {
                if (mListener != null) mListener.onFailure();
                cleanup();
            }
        } catch(Exception e){
            e.printStackTrace();
            if (mListener != null) mListener.onFailure();
            cleanup();
        }
    }

    @Override
    public void errorCodeReturned(network_error_codes code, network_activity_requester requester) {
        // Transport errors only report failure; the fields are left in place.
        if (mListener != null) mListener.onFailure();
    }

    @Override
    public void networkError(int code, String data) {
        if (mListener != null) mListener.onFailure();
    }

    private enum favourite_action {
        FAVOURITE_ADD,
        FAVOURITE_REMOVE;
    }
}
