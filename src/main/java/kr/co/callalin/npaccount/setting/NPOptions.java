package kr.co.callalin.npaccount.setting;

import androidx.annotation.NonNull;

/**
 * SDK options in force. Immutable: a change is a new NPOptions handed to NPOptionManager.
 */
public class NPOptions {
    private final boolean ngsmEnabled;

    public NPOptions(boolean ngsmEnabled) {
        this.ngsmEnabled = ngsmEnabled;
    }

    public boolean isNgsmEnabled() {
        return ngsmEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "NPOptions{ngsmEnabled=" + ngsmEnabled + "}";
    }
}
