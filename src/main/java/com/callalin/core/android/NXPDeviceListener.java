package com.callalin.core.android;

/**
 * Result of the app set ID lookup (NXPDeviceUtil.processGetAppSetId), called on the main thread.
 */
public interface NXPDeviceListener {
    void onSuccessGetAppSetId(int scope, String appSetId);

    void onFailureGetAppSetId(int code, String message);
}
