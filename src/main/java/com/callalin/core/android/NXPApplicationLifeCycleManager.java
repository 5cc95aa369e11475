package com.callalin.core.android;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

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

    private final List<ApplicationLifecycleCallbacks> callbacks = new ArrayList<>();

    private NXPApplicationLifeCycleManager() {
    }

    public synchronized void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Fires every registered callback once, in registration order.
     */
    public void onCreateApplication(Application application) {
        List<ApplicationLifecycleCallbacks> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(callbacks);
        }
        for (ApplicationLifecycleCallbacks callback : snapshot) {
            callback.onCreateApplication(application);
        }
    }
}
