/*
 * ThreadFactory whose threads set their own process priority to the constructor's value before
 * running the task. The priority is set inside the new thread because setThreadPriority applies to
 * the calling thread.
 */
package com.norretix.colourdesign.package_multithreading;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {
    private final int vThreadPriority;

    public PriorityThreadFactory(int threadPriority) {
        vThreadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(vThreadPriority);
                runnable.run();
            }
        });
    }
}
