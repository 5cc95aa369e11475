package kr.co.callalin.npaccount.eve;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Eve's own preferences: the day ("yyyyMMdd", UTC) on which each placement was set to
 * "do not show today".
 */
public class NXPEvePrefCtl {
    private static final String PREFERENCE_NAME = "nxp_eve";
    private static final String KEY_TODAY_DISABLED_DATE = "todayDisabledDate_";

    private final SharedPreferences preferences;

    private NXPEvePrefCtl(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light view over the application's preference file (the platform caches the file itself).
     */
    public static NXPEvePrefCtl getInstance(Context context) {
        return new NXPEvePrefCtl(context);
    }

    public String getEveTodayDisabledDate(String placementID) {
        return preferences.getString(KEY_TODAY_DISABLED_DATE + placementID, "");
    }

    public void setEveTodayDisabledDate(String placementID, String date) {
        preferences.edit().putString(KEY_TODAY_DISABLED_DATE + placementID, date).apply();
    }
}
