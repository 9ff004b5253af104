/*
 * Executor that runs each task on the main thread by posting it to a Handler on the main looper;
 * execute returns without waiting.
 */
package com.norretix.colourdesign.package_multithreading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler vHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable runnable) {
        vHandler.post(runnable);
    }
}
