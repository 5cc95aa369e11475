/*
 * Keeps one process-wide context for other code to read; it is null until setContext runs.
 */
package com.callalin.nexonanalyticssdk.core;

import android.content.Context;

/**
 * Holds the application context the SDK works with; NexonAnalytics.initialize sets it.
 */
public class NxContextManager {
    /**
     * volatile, so a context set on one thread is visible to readers on other threads.
     */
    private volatile Context context;

    private NxContextManager() {
    }

    public static NxContextManager getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Loaded on the first getInstance call, so the instance is created once, lazily, without
     * locks.
     */
    private static class Singleton {
        private static final NxContextManager INSTANCE = new NxContextManager();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
