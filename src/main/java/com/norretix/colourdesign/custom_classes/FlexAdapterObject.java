/*
 * Holds one key and one value in public mutable fields, set by the constructor.
 */
package com.norretix.colourdesign.custom_classes;

public class FlexAdapterObject<key, value>
{
    public key mKey;
    public value mValue;

    public FlexAdapterObject(key k, value v)
    {
        mKey = k;
        mValue = v;
    }
}
