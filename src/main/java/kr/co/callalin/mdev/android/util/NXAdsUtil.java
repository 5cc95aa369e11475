package kr.co.callalin.mdev.android.util;

import android.content.Context;

import com.callalin.core.toylog.ToyLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising ID, read once off the main thread and kept for the process.
 */
public final class NXAdsUtil {

    public interface AdvertisingIdListener {
        /**
         * @param advertisingId the ID, or null when it cannot be read
         */
        void onResult(String advertisingId);
    }

    private static volatile String cachedAdvertisingId;

    private NXAdsUtil() {
    }

    /**
     * Reads and caches the advertising ID on a background thread; the listener (may be null) gets
     * the result on that thread, or at once when it is already cached.
     */
    public static void getAdvertisingIdAfterCaching(Context context, AdvertisingIdListener listener) {
        if (cachedAdvertisingId != null) {
            if (listener != null) {
                listener.onResult(cachedAdvertisingId);
            }
            return;
        }
        final Context appContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            String id = null;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                id = info.isLimitAdTrackingEnabled() ? null : info.getId();
                cachedAdvertisingId = id;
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
