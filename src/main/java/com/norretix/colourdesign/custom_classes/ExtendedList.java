/*
 * ArrayList that can hand out an independent copy of itself.
 */
package com.norretix.colourdesign.custom_classes;

import java.util.ArrayList;
import java.util.Collection;

public class ExtendedList<E> extends ArrayList<E>
{
    public ExtendedList(Collection<? extends E> c)
    {
        super(c);
    }

    /**
     * The copy constructor makes a shallow copy: the new list can be changed separately, but its
     * elements are the same objects.
     */
    public ExtendedList<E> getAsValue()
    {
        return new ExtendedList<>(this);
    }
}
