package kr.co.callalin.npaccount.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Told when a platform window has been closed.
 */
public interface NPCloseListener {
    void onClose(NXToyResult result);
}
