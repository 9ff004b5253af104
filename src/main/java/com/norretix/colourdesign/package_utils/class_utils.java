/*
 * Drains an iterator into an insertion-ordered set. A repeated element keeps its first position,
 * and an exhausted iterator yields an empty set.
 */
package com.norretix.colourdesign.package_utils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_utils {

    // keeps the iterator's order (JSON key order)
    public static <T> Set<T> convertIteratorToSet(Iterator<T> it) {
        Set<T> result = new LinkedHashSet<>();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }
}
