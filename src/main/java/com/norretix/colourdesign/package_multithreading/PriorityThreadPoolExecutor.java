/*
 * Extends ThreadPoolExecutor so that tasks given to submit can be cancelled together. submit wraps
 * each task in a PriorityFutureTask, records it in a set created on first use under the executor's
 * lock, and then passes it to execute. afterExecute drops the task from the set once a worker has
 * run it, and cancelAllTasks cancels every task still recorded. The wrapper orders tasks by their
 * runnable's Priority.
 */
package com.norretix.colourdesign.package_multithreading;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private HashSet<PriorityFutureTask> vActiveTasks;

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // The cast requires a PriorityRunnable, so passing any other Runnable throws
        // ClassCastException before anything is recorded.
        PriorityFutureTask futureTask = new PriorityFutureTask((PriorityRunnable) task);
        synchronized (this) {
            if (vActiveTasks == null) {
                vActiveTasks = new HashSet<>();
            }
            // The task is recorded before execute, so it can already be cancelled while it waits
            // in the queue.
            vActiveTasks.add(futureTask);
        }
        execute(futureTask);
        return futureTask;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        synchronized (this) {
            // r is the same wrapper object that submit passed to execute, and FutureTask keeps
            // Object identity equality, so the lookup finds the entry added in submit.
            if (vActiveTasks.contains(r)) {
                vActiveTasks.remove(r);
            }
        }

        super.afterExecute(r, t);
    }

    public synchronized void cancelAllTasks() {
        // nothing has been submitted yet
        if (vActiveTasks == null) {
            return;
        }
        for (PriorityFutureTask task: vActiveTasks) {
            // cancel(true) interrupts a running task, and a queued task does nothing when a worker
            // reaches it; entries stay in the set until afterExecute removes them.
            task.cancel(true);
        }
    }

    private static final class PriorityFutureTask extends FutureTask<PriorityRunnable> implements Comparable<PriorityFutureTask> {

        private final PriorityRunnable vPriorityRunnable;

        public PriorityFutureTask(PriorityRunnable priorityRunnable) {
            // A null result means the future yields null once the runnable has finished.
            super(priorityRunnable, null);
            vPriorityRunnable = priorityRunnable;
        }

        @Override
        public int compareTo(PriorityFutureTask other) {
            // Despite the names, otherPriority holds this task's priority and thisPriority holds
            // the other task's priority.
            Priority otherPriority = vPriorityRunnable.getPriority();
            Priority thisPriority = other.vPriorityRunnable.getPriority();

            // Returns the other ordinal minus this one, so a HIGH task (2) compared with a LOW
            // task (0) gives 0 - 2 = -2 and sorts ahead of it.
            return thisPriority.ordinal() - otherPriority.ordinal();
        }
    }

}
