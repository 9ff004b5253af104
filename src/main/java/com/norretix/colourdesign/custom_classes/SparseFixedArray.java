/*
 * Maps an integer start key to an int array; putting the same key again replaces the earlier
 * array, and fetch returns null for an unknown key.
 */
package com.norretix.colourdesign.custom_classes;

import java.util.HashMap;

public class SparseFixedArray {

    private HashMap<Integer, int[]> Mapping;
    private Integer pos;

    public SparseFixedArray(){
        pos = null;
        Mapping = new HashMap<>();
    }

    public void put(int start, int[] message){
        Mapping.put(start, message);
    }

    public int[] fetch(int startKey){
        return Mapping.get(startKey);
    }

    public void clear(){
        Mapping.clear();
        pos = null;
    }
}
