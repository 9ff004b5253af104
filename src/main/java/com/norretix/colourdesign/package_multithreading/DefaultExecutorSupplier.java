/*
 * Supplies one shared holder of three executors: two PriorityThreadPoolExecutor pools and a
 * main-thread executor. Both pools use a fixed thread count of twice the processor count, an
 * unbounded LinkedBlockingQueue and one factory built with Process.THREAD_PRIORITY_BACKGROUND.
 * Callers reach the holder through getInstance and pick a pool by method.
 */
package com.norretix.colourdesign.package_multithreading;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DefaultExecutorSupplier {
    public static final int __CORE_COUNT = Runtime.getRuntime().availableProcessors();

    private static DefaultExecutorSupplier vInstance;
    private final PriorityThreadPoolExecutor vBackgroundTaskPool;
    private final PriorityThreadPoolExecutor vLightweightBackgroundTaskPool;
    private final Executor vMainThreadExecutor;

    /**
     * Builds the holder only when the field is still null and otherwise returns the stored
     * instance.
     */
    public static DefaultExecutorSupplier getInstance() {
        if (vInstance == null) {
            synchronized (DefaultExecutorSupplier.class) {
                vInstance = new DefaultExecutorSupplier();
            }
        }
        return vInstance;
    }

    private DefaultExecutorSupplier() {

        ThreadFactory backgroundTaskThreadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
        // Core and maximum sizes are equal, so with 4 processors the pool keeps 8 threads and any
        // further tasks wait in the unbounded queue instead of adding threads; the 15-second
        // keep-alive only affects threads above the core size, and there are none.
        vBackgroundTaskPool = new PriorityThreadPoolExecutor(
                __CORE_COUNT * 2,
                __CORE_COUNT * 2,
                15L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                backgroundTaskThreadFactory);

        // Same settings as the background pool and the same factory instance, but separate threads
        // and a separate queue.
        vLightweightBackgroundTaskPool = new PriorityThreadPoolExecutor(
                __CORE_COUNT * 2,
                __CORE_COUNT * 2,
                15L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                backgroundTaskThreadFactory);

        vMainThreadExecutor = new MainThreadExecutor();
    }

    public PriorityThreadPoolExecutor forBackgroundTasks() {
        return vBackgroundTaskPool;
    }

    public PriorityThreadPoolExecutor forLightweightBackgroundTasks() {
        return vLightweightBackgroundTaskPool;
    }

    public Executor forMainThreadTasks() {
        return vMainThreadExecutor;
    }
}
