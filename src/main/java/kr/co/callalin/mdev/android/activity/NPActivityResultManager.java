package kr.co.callalin.mdev.android.activity;

import android.content.Intent;

import com.callalin.core.toylog.ToyLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes activity results to the callback registered for their request code. A later
 * registration for the same code replaces the earlier one.
 */
public class NPActivityResultManager {
    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static class Singleton {
        private static final NPActivityResultManager instance = new NPActivityResultManager();
    }

    public static NPActivityResultManager getInstance() {
        return Singleton.instance;
    }

    private final Map<Integer, ActivityResultCallback> callbacks = new ConcurrentHashMap<>();

    private NPActivityResultManager() {
    }

    public void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Gives the result to the callback registered for its request code, if any.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            ToyLog.d("no activity result callback for requestCode:" + requestCode);
            return;
        }
        callback.onActivityResult(requestCode, resultCode, data);
    }
}
