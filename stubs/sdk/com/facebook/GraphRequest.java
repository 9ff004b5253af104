// Stand-in for the Facebook SDK's GraphRequest: /me answers from the signed-in test account, on the main thread, without any host.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Parameters are ignored in this stub, unlike the Facebook SDK, where they (such as fields)
     * shape the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.getUserId());
                    if (accessToken.email != null && !accessToken.email.isEmpty())
                        me.put("email", accessToken.email);
                    me.putOpt("name", accessToken.name);
                } catch (JSONException ignored) {
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
