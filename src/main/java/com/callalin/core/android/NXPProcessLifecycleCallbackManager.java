package com.callalin.core.android;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.callalin.core.util.NXActivityUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observes the process lifecycle (ProcessLifecycleOwner) from class load on and passes resume and
 * pause on to the observers added here. Observers may remove themselves while an event is dispatched.
 */
public class NXPProcessLifecycleCallbackManager implements DefaultLifecycleObserver {
    private static class Singleton {
        private static final NXPProcessLifecycleCallbackManager instance = new NXPProcessLifecycleCallbackManager();
    }

    public static NXPProcessLifecycleCallbackManager getInstance() {
        return Singleton.instance;
    }

    static {
        // Lifecycle observers must be added on the main thread.
        NXActivityUtil.runOnUiThread(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(getInstance()));
    }

    private final List<NXPProcessLifecycleObserver> observers = new CopyOnWriteArrayList<>();

    private NXPProcessLifecycleCallbackManager() {
    }

    public void addProcessLifecycleObserver(NXPProcessLifecycleObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        for (NXPProcessLifecycleObserver observer : observers) {
            observer.onResume();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        for (NXPProcessLifecycleObserver observer : observers) {
            observer.onPause();
        }
    }
}
