/*
 * Holds two values of independent types, set once at construction and read through getFirst and
 * getSecond.
 */
package com.norretix.colourdesign.custom_classes;

public class Pair<V1, V2> {

    private V1 vObjectOne;
    private V2 vObjectTwo;

    public Pair(V1 vObjectOne, V2 vObjectTwo) {
        this.vObjectOne = vObjectOne;
        this.vObjectTwo = vObjectTwo;
    }

    public V1 getFirst(){
        return vObjectOne;
    }

    public V2 getSecond(){
        return vObjectTwo;
    }
}
