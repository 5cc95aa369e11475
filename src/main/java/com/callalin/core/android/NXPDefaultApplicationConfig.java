/*
 * Answers every config getter by reading one named setting through the application context of the
 * NXPContextInterface given to the constructor. Three private helpers turn a setting into text, a
 * boolean or an int, and each getter is a single call to one of them with its setting name.
 */
package com.callalin.core.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.util.NXToyApplicationInfoUtil;

/**
 * The config in force unless the app sets its own: every getter reads the manifest setting
 * com.callalin.toy.{getter name without "get"}, server URLs com.callalin.toy.server.{ServerType}.
 */
public class NXPDefaultApplicationConfig extends NXPApplicationConfig {
    public NXPDefaultApplicationConfig(@NonNull NXPContextInterface contextInterface) {
        super(contextInterface);
    }

    /**
     * What comes back for a missing setting is decided by NXToyApplicationInfoUtil.getString.
     */
    private String string(String name) {
        return NXToyApplicationInfoUtil.getString(getApplicationContext(), name);
    }

    private boolean bool(String name) {
        return NXToyApplicationInfoUtil.getBoolean(getApplicationContext(), name);
    }

    /**
     * Parses the text as a decimal int; text like "12a", a value outside int range, or null text
     * all give 0, since Integer.parseInt throws NumberFormatException for each of them.
     */
    private int integer(String name) {
        try {
            return Integer.parseInt(string(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    @NonNull
    public String getServiceKey() {
        return string("ServiceKey");
    }

    @Override
    @NonNull
    public String getServiceId() {
        return string("ServiceId");
    }

    @Override
    @NonNull
    public String getLineLoginChannelId() {
        return string("LineLoginChannelId");
    }

    @Override
    public int getPushVersion() {
        return integer("PushVersion");
    }

    @Override
    @NonNull
    public String getServerURL(@NonNull ServerType serverType) {
        // The key comes from the enum constant's name, e.g. ServerType.Community reads
        // "server.Community", so renaming a constant changes which setting is read.
        return string("server." + serverType.name());
    }

    @Override
    @NonNull
    public String getBoaraApiKey() {
        return string("BoaraApiKey");
    }

    @Override
    @NonNull
    public String getBoaraSenderIdPrefix() {
        return string("BoaraSenderIdPrefix");
    }

    @Override
    public String getStoreType() {
        return string("StoreType");
    }

    @Override
    public boolean getGuestLoginAlertEnabled() {
        return bool("GuestLoginAlertEnabled");
    }

    @Override
    public boolean getStoreDebugEnabled() {
        return bool("StoreDebugEnabled");
    }

    @Override
    public boolean getCrashlyticsEnabled() {
        return bool("CrashlyticsEnabled");
    }

    @Override
    public boolean getFirebaseEnabled() {
        return bool("FirebaseEnabled");
    }

    @Override
    public int getNotificationIconResource() {
        // Resource ids and colors must be stored as decimal text to parse; anything else makes
        // this return 0.
        return integer("NotificationIconResource");
    }

    @Override
    public int getNotificationColor() {
        return integer("NotificationColor");
    }

    @Override
    public String getNotificationGroupSummary() {
        return string("NotificationGroupSummary");
    }

    @Override
    @NonNull
    public String getClientId() {
        return string("ClientId");
    }

    /**
     * The Tag setting, or null when it is not set.
     */
    @Override
    @Nullable
    public Object getTag() {
        // Reads the raw value through getMetaData instead of the string helper, so callers get an
        // Object and must check its type.
        return NXToyApplicationInfoUtil.getMetaData(getApplicationContext(), "Tag");
    }

    @Override
    public boolean getNexonAccountWithdrawalEnabled() {
        return bool("NexonAccountWithdrawalEnabled");
    }

    @Override
    public boolean getLogoutPopupEnabled() {
        return bool("LogoutPopupEnabled");
    }

    @Override
    public boolean getLoginHistoryButtonRightAlignEnabled() {
        return bool("LoginHistoryButtonRightAlignEnabled");
    }

    @Override
    public boolean getWebViewTimerEnabled() {
        return bool("WebViewTimerEnabled");
    }
}
