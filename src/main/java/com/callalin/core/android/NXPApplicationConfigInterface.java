/*
 * Declares the configuration values an app supplies: client identifiers and keys for third-party
 * services, one server address per ServerType, and field lists for log filtering. It also covers
 * feature switches for login, logout, push, notifications and crash reporting.
 * NXPApplicationConfigManager implements it by forwarding to a chosen delegate, and
 * NXPApplicationConfig is an abstract partial implementation backed by NXToyApplicationInfoUtil.
 */
package com.callalin.core.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Application Level Config를 제공하는 Interface(For toy)
 */
public interface NXPApplicationConfigInterface {

    @NonNull
    String getGoogleWebClientId();

    @NonNull
    String getGoogleClientId();

    @NonNull
    String getGoogleRedirectUrl();

    @NonNull
    String getGoogleGameAppId();

    @NonNull
    String getServiceKey();

    @NonNull
    String getServiceId();

    @NonNull
    String getAnalyticsServiceID();

    @NonNull
    String getAnalyticsRegionHost();

    /**
     * data key
     * <p>
     * 제외시켜야 하는 필드 명 ( prefix 제외 )
     */
    @Nullable
    String[] getNxLogFieldFilterTypeExclude();

    /**
     * data key
     * <p>
     * 해시 처리 필드 명 ( prefix 제외 )
     */
    @Nullable
    String[] getNxLogFieldFilterTypeHashing();

    /**
     * data key
     * <p>
     * 마스킹 처리 필드 명( prefix 제외 )
     */
    @Nullable
    String[] getNxLogFieldFilterTypeMasking();

    @NonNull
    String getAmazonApiKey();

    @NonNull
    String getAmazonClientId();

    @NonNull
    String getAmazonGameId();

    @NonNull
    String getLineLoginChannelId();

    int getPushVersion();

    /**
     * Keys for getServerURL. Each constant names one server address an implementation can be asked
     * for, and the non-null contract of getServerURL covers every constant.
     */
    enum ServerType {
        Bolt,
        Push,
        Store,
        Page,
        WebShop,
        StoreVerify,
        Community,
        Arena,
        NexonJapan,
        GameStamp,
        NexonCustomerCenter,
        BoaraServer,
        InSign,
        TrustedDevice
    }

    @NonNull
    String getServerURL(@NonNull ServerType serverType);

    @NonNull
    String getBoaraApiKey();

    @NonNull
    String getBoaraSenderIdPrefix();

    /**
     * Carries no nullability annotation here, unlike the neighbouring string getters.
     */
    String getStoreType();

    boolean getGuestLoginAlertEnabled();

    boolean getStoreDebugEnabled();

    boolean isSupportSnsConnectWithGuest();

    boolean getCrashlyticsEnabled();

    boolean getFirebaseEnabled();

    int getNotificationIconResource();

    int getNotificationColor();

    String getNotificationGroupSummary();

    @NonNull
    String getClientId();

    @NonNull
    String getGameId();

    /**
     * Untyped slot for any object an implementation wants to attach; the manager passes it through
     * unchanged.
     */
    @Nullable
    Object getTag();

    boolean getNexonAccountWithdrawalEnabled();

    boolean getLogoutPopupEnabled();

    boolean getLoginHistoryButtonRightAlignEnabled();

    boolean getWebViewTimerEnabled();

    boolean getNexonEventKeysDebugMode();
}
