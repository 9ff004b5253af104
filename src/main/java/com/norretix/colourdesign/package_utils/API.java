/*
 * Reads command responses shaped as a JSON object with a boolean "status" and a "data" array of
 * command objects, each with its own "status" and "data" object. Every failed step gives a neutral
 * value, an empty JSONObject or false, rather than null or an exception.
 */
package com.norretix.colourdesign.package_utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class API {
    public static boolean getCmdStatus(JSONObject cmd) {
        // A missing "status" key counts as failure.
        return cmd.optBoolean("status", false);
    }

    /**
     * Returns an empty object when index i is out of range, when the command's status is false, or
     * when it has no "data" object, so callers never receive null.
     */
    public static JSONObject getCmdData(JSONArray cmdList, int i) {
        JSONObject cmd = cmdList.optJSONObject(i);
        if (cmd == null) {
            return new JSONObject();
        }

        if (!API.getCmdStatus(cmd)) {
            return new JSONObject();
        }

        JSONObject data = cmd.optJSONObject("data");
        if (data == null) {
            return new JSONObject();
        }

        return data;
    }

    //get first data in cmd list
    public static JSONObject getFirstData(JSONObject result) {
        // Both the outer result and its first command must report status true before any data is
        // returned.
        if (!API.getCmdStatus(result)) {
            return new JSONObject();
        }

        JSONArray cmdList = result.optJSONArray("data");
        if (cmdList == null) {
            return new JSONObject();
        }
        return API.getCmdData(cmdList, 0);
    }

    //return first status in cmd list
    public static boolean getFirstStatus(JSONObject result) {
        // Example: {"status":true,"data":[{"status":false}]} returns false, because the outer
        // status passes but the first command's status fails.
        if (!API.getCmdStatus(result)) {
            return false;
        }

        JSONArray cmdList = result.optJSONArray("data");
        if (cmdList == null) {
            return false;
        }

        JSONObject cmd = cmdList.optJSONObject(0);
        if (cmd == null) {
            return false;
        }

        return API.getCmdStatus(cmd);
    }

}
