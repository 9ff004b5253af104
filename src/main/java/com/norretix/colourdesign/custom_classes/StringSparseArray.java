/*
 * HashMap keyed by strings, whose int helpers use the decimal text, so putAsInt(7, v) and get("7",
 * fb) hit the same entry. A key present with a null value returns null, not the fallback.
 */
package com.norretix.colourdesign.custom_classes;

import java.util.HashMap;

public class StringSparseArray<V> extends HashMap<String, V> {

    public void putAsInt(int key, V value){
        put(""+key, value);
    }

    public V get(String name, V fallback){
        if (!this.containsKey(name))
            return fallback;
        else
            return get(name);
    }

    public V get(int name, V fallback){
        if (!this.containsKey(""+name))
            return fallback;
        else
            return get(""+name);
    }

}
