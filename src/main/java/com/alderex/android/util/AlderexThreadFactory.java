package com.alderex.android.util;

import android.app.Activity;

import java.util.concurrent.ThreadFactory;

/**
 * Threads named after the activity that runs them. They set no handler of their own, so an
 * uncaught exception reaches the default handler the activity installed.
 */
public class AlderexThreadFactory implements ThreadFactory {
    private final String name;

    public AlderexThreadFactory(Activity activity) {
        name = activity.getClass().getSimpleName() + "-worker";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
