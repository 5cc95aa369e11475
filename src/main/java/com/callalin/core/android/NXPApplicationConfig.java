/*
 * Supplies the configuration values that NXToyApplicationInfoUtil can resolve from a Context. Each
 * implemented getter asks the stored context holder for the application context at call time,
 * hands it to the utility and returns that result unchanged. The class is abstract and implements
 * only part of NXPApplicationConfigInterface. Getters such as the service key and ID, server URLs,
 * store type and notification settings must come from a subclass. A subclass receives the context
 * holder through the constructor and reaches it, or the application context, through the two
 * protected accessors.
 */
package com.callalin.core.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.util.NXToyApplicationInfoUtil;

public abstract class NXPApplicationConfig implements NXPApplicationConfigInterface {
    /**
     * Left out when the object goes through Java serialization. It is the only route to a Context,
     * and the getters fetch the context through it on every call rather than keeping one.
     */
    private transient NXPContextInterface contextInterface;

    public NXPApplicationConfig(@NonNull NXPContextInterface contextInterface) {
        this.contextInterface = contextInterface;
    }

    /**
     * Nothing is cached: each call asks the holder again, so the result follows the holder's
     * current Context, including null where the holder's implementation allows it.
     */
    protected Context getApplicationContext() {
        return contextInterface.getApplicationContext();
    }

    protected NXPContextInterface getContextInterface() {
        return contextInterface;
    }

    @Override
    @NonNull
    public String getGoogleWebClientId() {
        return NXToyApplicationInfoUtil.getGoogleWebClientId(getApplicationContext());
    }

    @Override
    @NonNull
    public String getGoogleClientId() {
        return NXToyApplicationInfoUtil.getGoogleClientId(getApplicationContext());
    }

    @Override
    @NonNull
    public String getGoogleRedirectUrl() {
        return NXToyApplicationInfoUtil.getGoogleRedirectUrl(getApplicationContext());
    }

    @Override
    @NonNull
    public String getGoogleGameAppId() {
        return NXToyApplicationInfoUtil.getGoogleGameAppId(getApplicationContext());
    }

    @Override
    @NonNull
    public String getAnalyticsServiceID() {
        return NXToyApplicationInfoUtil.getAnalyticsServiceID(getApplicationContext());
    }

    @Override
    @NonNull
    public String getAnalyticsRegionHost() {
        return NXToyApplicationInfoUtil.getAnalyticsRegionHost(getApplicationContext());
    }

    /**
     * data key
     * <p>
     * 제외시켜야 하는 필드 명 ( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeExclude() {
        // Null, rather than an empty array, is an allowed answer when no such list is set, so
        // callers must check before iterating.
        return NXToyApplicationInfoUtil.getNxLogFieldFilterTypeExclude(getApplicationContext());
    }

    /**
     * data key
     * <p>
     * 해시 처리 필드 명 ( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeHashing() {
        return NXToyApplicationInfoUtil.getNxLogFieldFilterTypeHashing(getApplicationContext());
    }

    /**
     * data key
     * <p>
     * 마스킹 처리 필드 명( prefix 제외 )
     */
    @Override
    @Nullable
    public String[] getNxLogFieldFilterTypeMasking() {
        return NXToyApplicationInfoUtil.getNxLogFieldFilterTypeMasking(getApplicationContext());
    }

    @Override
    @NonNull
    public String getAmazonApiKey() {
        return NXToyApplicationInfoUtil.getAmazonApiKey(getApplicationContext());
    }

    @Override
    @NonNull
    public String getAmazonGameId() {
        return NXToyApplicationInfoUtil.getAmazonGameId(getApplicationContext());
    }

    @Override
    @NonNull
    public String getAmazonClientId() {
        return NXToyApplicationInfoUtil.getAmazonClientId(getApplicationContext());
    }

    @Override
    @NonNull
    public String getGameId() {
        return NXToyApplicationInfoUtil.getGameID(getApplicationContext());
    }

    @Override
    public boolean isSupportSnsConnectWithGuest() {
        return NXToyApplicationInfoUtil.canSnsConnectWithGuest(getApplicationContext());
    }

    @Override
    public boolean getNexonEventKeysDebugMode() {
        return NXToyApplicationInfoUtil.getNexonEventKeysDebugMode(getApplicationContext());
    }
}
