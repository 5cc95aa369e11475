package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * Result callback of an auth plugin call: an error code (0 on success), a message and extra values.
 */
public interface NPAuthListener {
    void onResult(int code, String message, Bundle extra);
}
