/*
 * Logs the list's new size at error level whenever an item is added through the single-argument
 * add.
 */
package com.norretix.colourdesign.custom_classes;

import android.util.Log;

import java.util.ArrayList;

public class LoudArrayList<E> extends ArrayList<E> {

    @Override
    public boolean add(E item) {
        Log.e("[ ARRAYLIST ]", "item added, new length: " + (this.size() + 1));
        return super.add(item);
    }
}
