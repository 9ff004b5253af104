/*
 * Holds an ordered, growable list of arbitrary objects that callers fill with add and read back by
 * position, either as a raw Object or cast to a requested class.
 */
package com.norretix.colourdesign.custom_classes;

import java.util.ArrayList;

public class Tuple {

    private ArrayList<Object> mTupleObjects;

    private Tuple() {
        mTupleObjects = new ArrayList<>();
    }

    private Tuple(int capacity) {
        mTupleObjects = new ArrayList<>(capacity);
    }

    public static Tuple getTupleOfSize(int capacity) {
        return new Tuple(capacity);
    }

    public static Tuple getTuple() {
        return new Tuple();
    }

    public void add(Object data) {
        mTupleObjects.add(data);
    }

    public void set(int index, Object data) {
        mTupleObjects.set(index, data);
    }

    public Object get(int index) {
        return mTupleObjects.get(index);
    }

    public String getClassNameAt(int index) {
        return mTupleObjects.get(index).getClass().getName();
    }

    /**
     * Returns null both when the element is not of type cls, after printing the stack trace, and
     * when the element itself is null.
     */
    public <E> E get(int index, Class<E> cls) {
        try {
            return cls.cast(mTupleObjects.get(index));
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            return null;
        }
    }

    public void clear() {
        mTupleObjects.clear();
    }

    public Object[] getAsArray() {
        Object[] mArray = new Object[mTupleObjects.size()];
        mTupleObjects.toArray(mArray);
        return mArray;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        Tuple mTuple = new Tuple();
        // ArrayList.clone copies the list but not its elements, so both tuples share the same
        // objects.
        mTuple.mTupleObjects = (ArrayList<Object>) mTupleObjects.clone();
        return mTuple;
    }

    @Override
    public String toString() {
        String represent = "{ ";
        int delineateExtents = 0;
        for (Object object : mTupleObjects) {
            // Every element except the last is followed by a comma, and the last one closes the
            // brace, so a String followed by an Integer gives { String, Integer }.
            if (delineateExtents != mTupleObjects.size() - 1) {
                represent += object.getClass().getSimpleName() + ", ";
            } else {
                represent += object.getClass().getSimpleName() + " }";
            }
            delineateExtents++;
        }
        return represent;
    }

}
