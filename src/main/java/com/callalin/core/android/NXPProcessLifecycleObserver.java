package com.callalin.core.android;

/**
 * Told when the whole app comes to the foreground (onResume) or goes to the background (onPause).
 */
public interface NXPProcessLifecycleObserver {
    void onResume();

    void onPause();
}
