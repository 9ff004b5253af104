/*
 * Holds three values of independent generic types in public fields, which callers read either
 * directly or through matching getters.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

public class tri_container<Object1, Object2, Object3> {
    public Object1 mObj1;
    public Object2 mObj2;
    public Object3 mObj3;

    public tri_container(Object1 o1, Object2 o2, Object3 o3) {
        mObj1 = o1;
        mObj2 = o2;
        mObj3 = o3;
    }
    /**
     * Leaves all three fields null so that callers can assign them directly later.
     */
    public tri_container() {

    }

    public Object1 getObject1() {return mObj1;}
    public Object2 getObject2() {return mObj2;}
    public Object3 getObject3() {return mObj3;}

}
