/*
 * Gives the whole process one configuration object: a lazily created singleton that implements
 * NXPApplicationConfigInterface by forwarding each call to a single delegate. initialize picks the
 * delegate, preferring a config stored in NXPToyApplicationPreferences and otherwise building
 * NXPDefaultApplicationConfig on the given context holder. setApplicationConfig swaps the delegate
 * later and keeps the stored copy in step. Getters do not null-check the delegate, so initialize
 * or setApplicationConfig must run first. getInstance(true) turns the uninitialized state into an
 * exception that points at the application class declared in the manifest.
 */
package com.callalin.core.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.preference.NXPToyApplicationPreferences;

/**
 * Application Level Manager For Toy
 *
 * @see com.callalin.core.android.NXPToyApplication
 * @see com.callalin.core.android.NXPToyMultidexApplication
 */
public class NXPApplicationConfigManager implements NXPApplicationConfigInterface {
    /**
     * Holder class: the instance is built when getInstance first touches this class, and JVM class
     * initialization ensures it is built only once, even under concurrent first calls.
     */
    private static class Singleton {
        private static final NXPApplicationConfigManager instance = new NXPApplicationConfigManager();
    }

    public static NXPApplicationConfigManager getInstance() {
        return Singleton.instance;
    }

    /**
     * With false this behaves like getInstance(). With true, a manager whose delegate was never
     * set is reported by the exception instead of being returned.
     */
    public static NXPApplicationConfigManager getInstance(boolean toyInitialized) throws IllegalArgumentException {
        NXPApplicationConfigManager manager = NXPApplicationConfigManager.getInstance();
        if (toyInitialized && manager.applicationConfigInterface == null) {
            throw new IllegalArgumentException("Check the Application's name in AndroidManifest.xml. Set the android:name=\"com.callalin.core.android.NXPToyApplication\" or android:name=\"com.callalin.core.android.NXPToyMultidexApplication\" under the application tag.");
        }
        return manager;
    }

    private NXPApplicationConfigManager() {
    }

    /**
     * NXPApplicationManager calls this during onCreate, after initializing the preferences,
     * because the lookup below reads them.
     */
    public void initialize(@NonNull NXPContextInterface contextInterface) {
        // A config stored by an earlier setApplicationConfig call wins over the default, so a
        // custom config carries over into this initialization.
        applicationConfigInterface = NXPToyApplicationPreferences.getInstance().getApplicationConfig();
        if (applicationConfigInterface == null) {
            applicationConfigInterface = new NXPDefaultApplicationConfig(contextInterface);
        }
    }

    /**
     * Single delegate behind every getter. It is null until initialize or setApplicationConfig
     * assigns it, which is the state getInstance(true) checks.
     */
    private NXPApplicationConfigInterface applicationConfigInterface;

    @Override
    @NonNull
    public String getGoogleWebClientId() {
        // Each getter from here on forwards to the delegate and returns its answer untouched,
        // adding no defaults, caching or null checks. The nullability annotations restate the
        // interface contract rather than enforcing it.
        return applicationConfigInterface.getGoogleWebClientId();
    }

    @Override
    @NonNull
    public String getGoogleClientId() {
        return applicationConfigInterface.getGoogleClientId();
    }

    @Override
    @NonNull
    public String getGoogleRedirectUrl() {
        return applicationConfigInterface.getGoogleRedirectUrl();
    }

    @Override
    @NonNull
    public String getGoogleGameAppId() {
        return applicationConfigInterface.getGoogleGameAppId();
    }

    @Override
    @NonNull
    public String getServiceKey() {
        return applicationConfigInterface.getServiceKey();
    }

    @Override
    @NonNull
    public String getServiceId() {
        return applicationConfigInterface.getServiceId();
    }

    @Override
    @NonNull
    public String getAnalyticsServiceID() {
        return applicationConfigInterface.getAnalyticsServiceID();
    }

    @Override
    @NonNull
    public String getAnalyticsRegionHost() {
        return applicationConfigInterface.getAnalyticsRegionHost();
    }

    /**
     * data key
     * <p>
     * 제외시켜야 하는 필드 명 ( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeExclude() {
        // Passed through as is: a null from the delegate reaches the caller as null, not as an
        // empty array.
        return applicationConfigInterface.getNxLogFieldFilterTypeExclude();
    }

    /**
     * Data Key
     * <p>
     * 해시 처리 필드 명 ( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeHashing() {
        return applicationConfigInterface.getNxLogFieldFilterTypeHashing();
    }

    /**
     * Data key
     * <p>
     * 마스킹 처리 필드 명( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeMasking() {
        return applicationConfigInterface.getNxLogFieldFilterTypeMasking();
    }

    @Override
    @NonNull
    public String getAmazonApiKey() {
        return applicationConfigInterface.getAmazonApiKey();
    }

    @Override
    @NonNull
    public String getAmazonClientId() {
        return applicationConfigInterface.getAmazonClientId();
    }

    @Override
    @NonNull
    public String getAmazonGameId() {
        return applicationConfigInterface.getAmazonGameId();
    }

    @Override
    @NonNull
    public String getLineLoginChannelId() {
        return applicationConfigInterface.getLineLoginChannelId();
    }

    @Override
    public int getPushVersion() {
        return applicationConfigInterface.getPushVersion();
    }

    @Override
    @NonNull
    public String getServerURL(@NonNull NXPApplicationConfigInterface.ServerType serverType) {
        // The mapping from each ServerType to an address belongs to the delegate; the enum value
        // is handed on unchanged.
        return applicationConfigInterface.getServerURL(serverType);
    }

    @Override
    @NonNull
    public String getBoaraApiKey() {
        return applicationConfigInterface.getBoaraApiKey();
    }

    @Override
    @NonNull
    public String getBoaraSenderIdPrefix() {
        return applicationConfigInterface.getBoaraSenderIdPrefix();
    }

    @Override
    @NonNull
    public String getStoreType() {
        return applicationConfigInterface.getStoreType();
    }

    @Override
    public boolean getGuestLoginAlertEnabled() {
        return applicationConfigInterface.getGuestLoginAlertEnabled();
    }

    @Override
    public boolean getStoreDebugEnabled() {
        return applicationConfigInterface.getStoreDebugEnabled();
    }

    @Override
    public boolean isSupportSnsConnectWithGuest() {
        return applicationConfigInterface.isSupportSnsConnectWithGuest();
    }

    @Override
    public boolean getCrashlyticsEnabled() {
        return applicationConfigInterface.getCrashlyticsEnabled();
    }

    @Override
    public boolean getFirebaseEnabled() {
        return applicationConfigInterface.getFirebaseEnabled();
    }

    @Override
    public int getNotificationIconResource() {
        return applicationConfigInterface.getNotificationIconResource();
    }

    @Override
    public int getNotificationColor() {
        return applicationConfigInterface.getNotificationColor();
    }

    @Override
    public String getNotificationGroupSummary() {
        return applicationConfigInterface.getNotificationGroupSummary();
    }

    @Override
    @NonNull
    public String getClientId() {
        return applicationConfigInterface.getClientId();
    }

    @Override
    @NonNull
    public String getGameId() {
        return applicationConfigInterface.getGameId();
    }

    @Override
    @Nullable
    public Object getTag() {
        // Returns the delegate's tag, so replacing the config through setApplicationConfig also
        // replaces the tag.
        return applicationConfigInterface.getTag();
    }

    @Override
    public boolean getNexonAccountWithdrawalEnabled() {
        return applicationConfigInterface.getNexonAccountWithdrawalEnabled();
    }

    @Override
    public boolean getLogoutPopupEnabled() {
        return applicationConfigInterface.getLogoutPopupEnabled();
    }

    @Override
    public boolean getLoginHistoryButtonRightAlignEnabled() {
        return applicationConfigInterface.getLoginHistoryButtonRightAlignEnabled();
    }

    @Override
    public boolean getWebViewTimerEnabled() {
        return applicationConfigInterface.getWebViewTimerEnabled();
    }

    /**
     * @param appConfig 기본 구현 설정 시, {@code Null}로 설정
     */
    public void setApplicationConfig(@Nullable final NXPApplicationConfigInterface appConfig) {
        // Null means going back to the default: a fresh NXPDefaultApplicationConfig with the
        // process-wide NXPApplicationManager as context holder. The stored copy is removed so the
        // next initialize also ends up with the default.
        if (appConfig == null) {
            this.applicationConfigInterface = new NXPDefaultApplicationConfig(NXPApplicationManager.getInstance());
            NXPToyApplicationPreferences.getInstance().removeApplicationConfig();
        } else {
            // The given object becomes the delegate immediately and is also stored, so initialize
            // reads it back first instead of creating the default.
            this.applicationConfigInterface = appConfig;
            NXPToyApplicationPreferences.getInstance().setApplicationConfig(appConfig);
        }
    }

    @Override
    public boolean getNexonEventKeysDebugMode() {
        return applicationConfigInterface.getNexonEventKeysDebugMode();
    }

}
