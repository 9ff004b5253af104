/*
 * Keeps a count and two flags and round-trips them as JSON: toString writes count, pressed and
 * left with the booleans as 1 or 0, and construct reads those keys back.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import org.json.JSONException;
import org.json.JSONObject;

public class obj_badge_cache {

    public int mCount = 0;
    public boolean mPressed = false;
    public boolean mLeft = false;

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("{\"count\":");
        out.append(mCount);
        out.append(", \"pressed\":");
        out.append(mPressed ? 1 : 0);
        out.append(", \"left\":");
        out.append(mLeft ? 1 : 0);
        out.append("}");
        return out.toString();
    }

    public void construct(JSONObject o) throws JSONException {
        // A null object keeps the current values.
        if (o == null) {
            return;
        }
        mCount = o.getInt("count");
        mPressed = o.getInt("pressed") == 1;
        mLeft = o.getInt("left") == 1;
    }

}
