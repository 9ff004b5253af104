/*
 * Wraps a JSONObject so that reads by key do not throw: a missing key, or a value that cannot be
 * read as the requested type, yields a fixed default instead. The defaults are false, an empty
 * string, -1, an empty object and an empty array.
 */
package com.norretix.colourdesign.package_network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class json_object_wrapper
{
    private JSONObject obj_parent;
    private Boolean mDefReturnBool    = false;
    private String  mDefReturnString  = "";
    private Integer mDefReturnInteger = -1;
    private JSONObject mDefReturnJsonObject;
    private JSONArray mDefReturnJsonArray;

    public json_object_wrapper(JSONObject obj)
    {
        this.obj_parent = obj;
        try
        {
            // The same default object and array instances are returned on every miss, so a caller
            // that changes one also changes what later misses return.
            this.mDefReturnJsonObject = new JSONObject("{}");
            this.mDefReturnJsonArray = new JSONArray("[]");
        }
        catch (JSONException e){e.printStackTrace();}
    }

    public JSONObject getParentJSONObject(){return this.obj_parent;}

    public Boolean getBool(String key)
    {
        try
        {
            // has() checks presence. getBoolean also accepts the strings "true" and "false", and
            // any other value falls through to the catch and returns false.
            if(this.obj_parent.has(key))
                return this.obj_parent.getBoolean(key);
            else
                return this.mDefReturnBool;
        }
        catch (JSONException e){return this.mDefReturnBool;}
    }

    public String getString(String key)
    {
        try
        {
            // getString turns non-string values such as numbers into text, so the empty string
            // mostly means the key was absent.
            if(this.obj_parent.has(key))
                return this.obj_parent.getString(key);
            else
                return this.mDefReturnString;
        }
        catch (JSONException e){return this.mDefReturnString;}
    }

    public Integer getInteger(String key)
    {
        try
        {
            // getInt truncates numbers such as 3.7 to 3. A missing key or a non-numeric value
            // returns -1, which cannot be told apart from a stored -1.
            if(this.obj_parent.has(key))
                return this.obj_parent.getInt(key);
            else
                return this.mDefReturnInteger;
        }
        catch (JSONException e){return this.mDefReturnInteger;}
    }

    public JSONObject getJsonObject(String key)
    {
        try
        {
            if(this.obj_parent.has(key))
                return this.obj_parent.getJSONObject(key);
            else
                return this.mDefReturnJsonObject;
        }
        catch (JSONException e){return this.mDefReturnJsonObject;}
    }


    public JSONArray getJsonArray(String key)
    {
        try
        {
            if(this.obj_parent.has(key))
                return this.obj_parent.getJSONArray(key);
            else
                return this.mDefReturnJsonArray;
        }
        catch (JSONException e){return this.mDefReturnJsonArray;}
    }
}
