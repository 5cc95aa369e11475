/*
 * Keeps one process-wide NPOptions and passes changes on to listeners. getOptions builds the first
 * value lazily from the NgsmEnabled setting; setOptions swaps in a new value under the lock, then
 * calls each listener with it.
 */
package kr.co.callalin.npaccount.setting;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.util.NXToyApplicationInfoUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK options. The first options come from the manifest setting
 * com.callalin.toy.NgsmEnabled; setOptions replaces them and tells every listener.
 */
public class NPOptionManager {
    private static class Singleton {
        private static final NPOptionManager instance = new NPOptionManager();
    }

    public static NPOptionManager getInstance() {
        return Singleton.instance;
    }

    public interface OptionChangeListener {
        void onOptionChanged(@NonNull NPOptions options);
    }

    private final List<OptionChangeListener> listeners = new CopyOnWriteArrayList<>();
    private NPOptions options;

    private NPOptionManager() {
    }

    @NonNull
    public synchronized NPOptions getOptions() {
        // Built on the first read, so the application context must be available by then; later
        // reads return the same object until setOptions replaces it.
        if (options == null) {
            options = new NPOptions(NXToyApplicationInfoUtil.getBoolean(
                    NXPApplicationManager.getInstance().getApplicationContext(), "NgsmEnabled"));
        }
        return options;
    }

    public void setOptions(@NonNull NPOptions newOptions) {
        synchronized (this) {
            options = newOptions;
        }
        // Listeners run outside the lock, on the caller's thread; the copy-on-write list lets
        // listeners be added during this loop, but those miss this change.
        for (OptionChangeListener listener : listeners) {
            listener.onOptionChanged(newOptions);
        }
    }

    public void addOptionChangeListener(@NonNull OptionChangeListener listener) {
        listeners.add(listener);
    }
}
