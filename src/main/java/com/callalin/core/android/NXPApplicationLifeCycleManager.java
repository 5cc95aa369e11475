/*
 * Keeps one process-wide list of listeners told when the Application is created; other singletons,
 * such as NXPActivityLifecycleCallbackManager, add themselves from static initializers.
 */
package com.callalin.core.android;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered callbacks that the Application was created.
 */
public class NXPApplicationLifeCycleManager {
    public interface ApplicationLifecycleCallbacks {
        void onCreateApplication(Application application);
    }

    private static class Singleton {
        private static final NXPApplicationLifeCycleManager instance = new NXPApplicationLifeCycleManager();
    }

    public static NXPApplicationLifeCycleManager getInstance() {
        return Singleton.instance;
    }

    private final List<ApplicationLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();

    private NXPApplicationLifeCycleManager() {
    }

    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
        // No duplicate check here: a callback added twice runs twice. One added after
        // onCreateApplication has run is not called for that past event.
        callbacks.add(callback);
    }

    /**
     * Fires every registered callback, in registration order.
     */
    public void onCreateApplication(Application application) {
        for (ApplicationLifecycleCallbacks callback : callbacks) {
            callback.onCreateApplication(application);
        }
    }
}
