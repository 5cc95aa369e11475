package com.callalin.core.util;

import android.content.Context;

import com.callalin.core.android.NXPDeviceListener;
import com.google.android.gms.appset.AppSet;

/**
 * Device identifiers from Play services.
 */
public final class NXPDeviceUtil {
    private static final int ERROR_CODE_APP_SET_ID = -1;

    private NXPDeviceUtil() {
    }

    /**
     * Asks Play services for the app set ID; the listener hears the scope and ID, or the failure.
     */
    public static void processGetAppSetId(Context context, NXPDeviceListener listener) {
        AppSet.getClient(context).getAppSetIdInfo()
                .addOnSuccessListener(info -> listener.onSuccessGetAppSetId(info.getScope(), info.getId()))
                .addOnFailureListener(e -> listener.onFailureGetAppSetId(ERROR_CODE_APP_SET_ID, e.toString()));
    }
}
