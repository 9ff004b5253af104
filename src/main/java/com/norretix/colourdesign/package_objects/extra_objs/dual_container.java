/*
 * Holds two values of independent generic types in public fields, which callers read either
 * directly or through the two getters.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

public class dual_container<Object1, Object2> {

    public Object1 mObj1;
    public Object2 mObj2;

    public dual_container(Object1 o1, Object2 o2) {
        mObj1 = o1;
        mObj2 = o2;
    }
    /**
     * Leaves both fields null so that callers can assign them directly later.
     */
    public dual_container() {

    }

    public Object1 getObject1() {return mObj1;}
    public Object2 getObject2() {return mObj2;}

}
