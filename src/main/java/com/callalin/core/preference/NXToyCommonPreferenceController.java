/*
 * Process-wide store of device-level SDK values. initialize keeps the application context, opens
 * the preference file and, in one committed edit, fills in only the keys not yet present, so later
 * calls keep the first run's values. Other methods read or write that file, read the current
 * Locale or Build, or read manifest settings through NXToyApplicationInfoUtil with the saved
 * context. Only getLocale, getCountry and getDeviceModel work without initialize having run.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.callalin.core.util.NXToyApplicationInfoUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * The SDK's device-wide settings in SharedPreferences. The two device UUIDs and the initial
 * country are made once, on the first initialize, and kept.
 */
public class NXToyCommonPreferenceController {
    private static final String PREFERENCE_NAME = "NXToyCommonPreferences";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_UUID2 = "uuid2";
    private static final String KEY_INITIAL_COUNTRY = "initialCountry";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_ADVERTISING_ID = "advertisingId";
    private static final String KEY_PURCHASE_HISTORIES = "purchaseHistories_";
    private static final String KEY_USE_BAN_DIALOG = "useBanDialog";
    private static final String KEY_REGION_CHANGE_ALERT_SHOWN = "regionChangeAlertShown";
    private static final String KEY_LAST_ACCESS_COMMUNITY_ID = "lastAccessCommunityId";

    private static class Singleton {
        private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();
    }

    public static NXToyCommonPreferenceController getInstance() {
        return Singleton.instance;
    }

    private Context applicationContext;
    private SharedPreferences preferences;

    private NXToyCommonPreferenceController() {
    }

    public void initialize(Context context) {
        // Holds the application context instead of the one passed in, so a passed Activity is not
        // kept alive by this singleton.
        applicationContext = context.getApplicationContext();
        preferences = applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each contains check keeps the first value: after a locale change from JP to KR, a second
        // initialize still leaves initial country JP.
        if (!preferences.contains(KEY_UUID)) {
            editor.putString(KEY_UUID, UUID.randomUUID().toString());
        }
        if (!preferences.contains(KEY_UUID2)) {
            editor.putString(KEY_UUID2, UUID.randomUUID().toString());
        }
        if (!preferences.contains(KEY_INITIAL_COUNTRY)) {
            editor.putString(KEY_INITIAL_COUNTRY, Locale.getDefault().getCountry());
        }
        // commit writes to disk before initialize returns, unlike the apply calls in the setters
        // below.
        editor.commit();
    }

    /**
     * Null before initialize.
     */
    public SharedPreferences getPreference() {
        return preferences;
    }

    public String getUUID() {
        // After initialize this key always exists, so the null default appears only before
        // initialize.
        return preferences.getString(KEY_UUID, null);
    }

    public String getUUID2() {
        return preferences.getString(KEY_UUID2, null);
    }

    /**
     * The device's locale, e.g. "ja_JP".
     */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The device's country, e.g. "JP".
     */
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The device's country when the SDK first ran here.
     */
    public String getInitialCountry() {
        // Empty string rather than null when the key is absent.
        return preferences.getString(KEY_INITIAL_COUNTRY, "");
    }

    public void setAppId(String appId) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(KEY_APP_ID, appId).apply();
    }

    public String getAdvertisingId() {
        return preferences.getString(KEY_ADVERTISING_ID, null);
    }

    public void setAdvertisingId(String advertisingId) {
        preferences.edit().putString(KEY_ADVERTISING_ID, advertisingId).apply();
    }

    public int getPurchaseHistories(String npsnKey) {
        // Counts are kept per npsnKey: "123" is stored under purchaseHistories_123, and a key
        // never set reads 0.
        return preferences.getInt(KEY_PURCHASE_HISTORIES + npsnKey, 0);
    }

    public void setPurchaseHistories(String npsnKey, int count) {
        preferences.edit().putInt(KEY_PURCHASE_HISTORIES + npsnKey, count).apply();
    }

    public boolean useBanDialog() {
        // Nothing in this class writes this key, so it reads true unless it is set elsewhere in
        // the same file.
        return preferences.getBoolean(KEY_USE_BAN_DIALOG, true);
    }

    public String getEveDomain() {
        // Reads a manifest setting, not this preference file; it uses the context saved by
        // initialize.
        return NXToyApplicationInfoUtil.getString(applicationContext, "EveDomain");
    }

    public String getServiceClientId() {
        return NXToyApplicationInfoUtil.getString(applicationContext, "ClientId");
    }

    public boolean isRegionChangeAlertShown() {
        // The flag reads false until set, and again after removeRegionChangeAlertShown deletes it.
        return preferences.getBoolean(KEY_REGION_CHANGE_ALERT_SHOWN, false);
    }

    public void setRegionChangeAlertShown() {
        preferences.edit().putBoolean(KEY_REGION_CHANGE_ALERT_SHOWN, true).apply();
    }

    public void removeRegionChangeAlertShown() {
        preferences.edit().remove(KEY_REGION_CHANGE_ALERT_SHOWN).apply();
    }

    public long getLastAccessCommunityId() {
        // 0 when never set or after removeLastAccessCommunityId.
        return preferences.getLong(KEY_LAST_ACCESS_COMMUNITY_ID, 0);
    }

    public void setLastAccessCommunityId(long communityId) {
        preferences.edit().putLong(KEY_LAST_ACCESS_COMMUNITY_ID, communityId).apply();
    }

    public void removeLastAccessCommunityId() {
        preferences.edit().remove(KEY_LAST_ACCESS_COMMUNITY_ID).apply();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
