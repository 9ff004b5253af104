/*
 * Four levels whose ordinals, 0 for LOW up to 3 for IMMEDIATE, are what PriorityFutureTask
 * compares.
 */
package com.norretix.colourdesign.package_multithreading;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE;
}
