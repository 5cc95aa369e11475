package com.callalin.core.util;

import android.content.Context;
import android.widget.Toast;

public final class NXToastUtil {
    private NXToastUtil() {
    }

    /**
     * Shows the text on the main thread; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1).
     */
    public static void show(Context context, String text, int duration) {
        NXActivityUtil.runOnUiThread(() -> Toast.makeText(context, text, duration).show());
    }
}
