/*
 * Integer bounds checks, with ends included or, in the static form, optionally excluded.
 */
package com.norretix.colourdesign.custom_classes;

public class Range {
    public int min, max;
    public Range(int min, int max){
        this.min = min; this.max = max;
    }
    /**
     * Both ends count: Range(2, 5) accepts 2 and 5.
     */
    public boolean within(int value){
        return (value >= min && value <= max);
    }
    public static boolean within(int range_min, int range_max, int check_value, boolean include_ends){
        if (include_ends) return !(check_value < range_min || check_value > range_max);
        // With ends excluded, within(2, 5, 2, false) is false and within(2, 5, 3, false) is true.
        return !(check_value <= range_min || check_value >= range_max);
    }
}
