package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on one click and swallows any further click that follows within
 * SWALLOW_INTERVAL_MS (double taps on buttons that start a request or open a dialog).
 */
public abstract class NXClickListener implements View.OnClickListener {
    private static final long SWALLOW_INTERVAL_MS = 600;

    private long lastClickTime = -1;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < SWALLOW_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSwallowClick(view);
    }

    protected abstract void onSwallowClick(View view);
}
