package kr.co.callalin.mdev.android.util;

import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.toylog.ToyLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising ID, read off the main thread and cached in the common preferences, where the
 * SDK reads it back.
 */
public final class NXAdsUtil {

    public interface AdvertisingIdListener {
        /**
         * @param advertisingId the ID, or null when it cannot be read
         */
        void onResult(String advertisingId);
    }

    private NXAdsUtil() {
    }

    /**
     * Reads and caches the advertising ID on a background thread; the listener (may be null) gets
     * the result on that thread.
     */
    public static void getAdvertisingIdAfterCaching(Context context, AdvertisingIdListener listener) {
        final Context appContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            String id = null;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                id = info.isLimitAdTrackingEnabled() ? null : info.getId();
                NXToyCommonPreferenceController.getInstance().setAdvertisingId(id);
            } catch (Exception e) {
                ToyLog.d("getAdvertisingIdAfterCaching failed: " + e);
            }
            if (listener != null) {
                listener.onResult(id);
            }
        }, "NXAdsUtil");
        thread.setDaemon(true);
        thread.start();
    }
}
