package com.callalin.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told when the session changes to another user or to none (onChange), or when the same user's
 * session is renewed (onUpdate).
 */
public interface NXPToySessionObserver {
    void onChange(@Nullable NXToySession session);

    void onUpdate(@NonNull NXToySession session);
}
