package kr.co.callalin.npaccount.setting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.toylog.ToyLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK options. The first options come from the manifest setting
 * com.callalin.toy.NgsmEnabled; setOptions replaces them and tells every listener.
 */
public class NPOptionManager {
    private static final String KEY_NGSM_ENABLED = "com.callalin.toy.NgsmEnabled";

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
        if (options == null) {
            options = new NPOptions(readManifestFlag(KEY_NGSM_ENABLED));
        }
        return options;
    }

    public void setOptions(@NonNull NPOptions newOptions) {
        synchronized (this) {
            options = newOptions;
        }
        for (OptionChangeListener listener : listeners) {
            listener.onOptionChanged(newOptions);
        }
    }

    public void addOptionChangeListener(@NonNull OptionChangeListener listener) {
        listeners.add(listener);
    }

    private static boolean readManifestFlag(String key) {
        Context context = NXPApplicationManager.getInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            ToyLog.e("options not readable: " + e.getMessage());
            return false;
        }
    }
}
