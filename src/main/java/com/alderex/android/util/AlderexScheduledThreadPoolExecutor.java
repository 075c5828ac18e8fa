package com.alderex.android.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A scheduled executor that does not swallow a task's exception: it goes to the running thread's
 * uncaught-exception handler, as it would on a plain thread. A stock executor would keep it in the
 * task's Future and silently stop a periodic task.
 */
public class AlderexScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public AlderexScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable thrown) {
        super.afterExecute(runnable, thrown);
        if (thrown == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            try {
                ((Future<?>) runnable).get();
            } catch (CancellationException e) {
                return;
            } catch (ExecutionException e) {
                thrown = e.getCause();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (thrown != null) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, thrown);
        }
    }
}
