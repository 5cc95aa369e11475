package com.callalin.core.util;

import android.content.Context;

import com.callalin.core.android.NXPDeviceListener;
import com.callalin.core.toylog.ToyLog;
import com.google.android.gms.appset.AppSet;

/**
 * Device identifiers from Play services.
 */
public final class NXPDeviceUtil {
    public static final int ERROR_CODE_APP_SET_ID = -1;

    private NXPDeviceUtil() {
    }

    /**
     * Asks Play services for the app set ID; the listener hears the scope and ID, or the failure.
     */
    public static void processGetAppSetId(Context context, NXPDeviceListener listener) {
        if (context == null || listener == null) {
            ToyLog.d("processGetAppSetId: context or listener is null");
            return;
        }
        try {
            AppSet.getClient(context).getAppSetIdInfo()
                    .addOnSuccessListener(info -> listener.onSuccessGetAppSetId(info.getScope(), info.getId()))
                    .addOnFailureListener(e -> listener.onFailureGetAppSetId(ERROR_CODE_APP_SET_ID, e.toString()));
        } catch (RuntimeException e) {
            listener.onFailureGetAppSetId(ERROR_CODE_APP_SET_ID, e.toString());
        }
    }
}
