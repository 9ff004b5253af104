/*
 * Runnable base that carries a fixed Priority; its own run does nothing, so subclasses must
 * override run to supply the work.
 */
package com.norretix.colourdesign.package_multithreading;

public class PriorityRunnable implements Runnable {
    private final Priority vPriority;

    public PriorityRunnable(Priority priority) {
        vPriority = priority;
    }

    public Priority getPriority() {
        return vPriority;
    }

    @Override
    public void run() {
    }

}
