/*
 * Checks the configuration manager under Robolectric in three areas: every getter against the
 * manifest defaults, a game config that survives an application restart, and the guard in
 * getInstance(true). restartApplication stands in for a restart by attaching a fresh
 * NXPToyApplication to the running base context and calling onCreate. Config then has to come back
 * from what was stored before, not from objects held in memory.
 */
package com.callalin.core.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import com.callalin.core.android.NXPApplicationConfigInterface.ServerType;
import com.callalin.core.preference.NXToyCommonPreferenceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The SDK configuration: defaults from the manifest settings, and a custom config kept across a
 * restart of the application.
 */
@RunWith(RobolectricTestRunner.class)
public class NXPApplicationConfigManagerTest {

    /** A game's own config: one value of its own, the rest from the defaults. */
    public static class GameConfig extends NXPDefaultApplicationConfig {
        /**
         * Only the service ID is overridden; every other getter falls through to the defaults.
         */
        private String serviceId;

        public GameConfig(NXPContextInterface contextInterface) {
            super(contextInterface);
        }

        GameConfig(NXPContextInterface contextInterface, String serviceId) {
            super(contextInterface);
            this.serviceId = serviceId;
        }

        @Override
        public String getServiceId() {
            return serviceId;
        }
    }

    /** A new Application in the same data dir, started as Android starts it. */
    private static void restartApplication() {
        Application running = RuntimeEnvironment.getApplication();
        NXPToyApplication fresh = new NXPToyApplication();
        // attach is not public, so reflection calls it with the running app's base context. The
        // fresh app therefore shares the same data.
        ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
                ClassParameter.from(Context.class, running.getBaseContext()));
        // onCreate is called after attach, the order Android itself uses.
        fresh.onCreate();
    }

    @Test
    public void everyGetterAnswersFromManifestSettings() {
        // getInstance(true) succeeds here because a config is in place; the third test covers the
        // case where none is.
        NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance(true);
        assertEquals("talesm-web.apps.example", config.getGoogleWebClientId());
        assertEquals("talesm-android.apps.example", config.getGoogleClientId());
        assertEquals("http://127.0.0.1:18480/google/redirect", config.getGoogleRedirectUrl());
        assertEquals("778899", config.getGoogleGameAppId());
        assertEquals("talesm-jp-service-key", config.getServiceKey());
        assertEquals("2468", config.getServiceId());
        assertEquals("1357", config.getAnalyticsServiceID());
        assertEquals("http://127.0.0.1:18480/nxlog", config.getAnalyticsRegionHost());
        // The filter lists come back as empty arrays, not null.
        assertArrayEquals(new String[0], config.getNxLogFieldFilterTypeExclude());
        assertArrayEquals(new String[0], config.getNxLogFieldFilterTypeHashing());
        assertArrayEquals(new String[0], config.getNxLogFieldFilterTypeMasking());
        // Keys left unset read as empty strings.
        assertEquals("", config.getAmazonApiKey());
        assertEquals("", config.getAmazonClientId());
        assertEquals("", config.getAmazonGameId());
        assertEquals("talesm-line-channel", config.getLineLoginChannelId());
        assertEquals(2, config.getPushVersion());
        // One path per ServerType, in ordinal order. store appears twice, so two types share one
        // URL.
        String[] paths = {"toy", "push", "store", "page", "webshop", "store", "community", "arena", "japan",
                "stamp", "cs", "boara", "insign", "page/trusted-device"};
        for (ServerType type : ServerType.values()) {
            // Each constant is paired with the path at its ordinal, so adding or reordering
            // ServerType constants breaks this table.
            assertEquals("http://127.0.0.1:18480/" + paths[type.ordinal()], config.getServerURL(type));
        }
        assertEquals("talesm-boara-key", config.getBoaraApiKey());
        assertEquals("talesm_", config.getBoaraSenderIdPrefix());
        assertEquals("google", config.getStoreType());
        assertTrue(config.getGuestLoginAlertEnabled());
        assertFalse(config.getStoreDebugEnabled());
        assertTrue(config.isSupportSnsConnectWithGuest());
        assertFalse(config.getCrashlyticsEnabled());
        assertTrue(config.getFirebaseEnabled());
        // With no icon resource configured, the getter returns 0.
        assertEquals(0, config.getNotificationIconResource());
        // The expected colour is compared as the ARGB int that parseColor gives.
        assertEquals(Color.parseColor("#FF336699"), config.getNotificationColor());
        assertEquals("talesm-notices", config.getNotificationGroupSummary());
        assertEquals("talesm-jp-client", config.getClientId());
        assertEquals("talesm", config.getGameId());
        // Tag is the only getter expected to be null.
        assertNull(config.getTag());
        assertTrue(config.getNexonAccountWithdrawalEnabled());
        assertTrue(config.getLogoutPopupEnabled());
        assertFalse(config.getLoginHistoryButtonRightAlignEnabled());
        assertTrue(config.getWebViewTimerEnabled());
        assertTrue(config.getNexonEventKeysDebugMode());
    }

    @Test
    public void customConfigSurvivesRestartAndNullRestoresDefaults() {
        NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance();
        // Captured before the restart so it can be compared afterwards.
        String uuid = NXToyCommonPreferenceController.getInstance().getUUID();

        config.setApplicationConfig(new GameConfig(NXPApplicationManager.getInstance(), "9999"));
        restartApplication();
        // The manager held from before the restart now answers from the restored game config.
        assertEquals("9999", config.getServiceId());
        // Read back from preferences, it answers the other getters through its context holder.
        assertEquals("talesm", config.getGameId());
        // Bolt maps to the toy path, which in the first test's table is the path at ordinal 0.
        assertEquals("http://127.0.0.1:18480/toy", config.getServerURL(ServerType.Bolt));
        // The device UUID is made once and kept.
        assertEquals(uuid, NXToyCommonPreferenceController.getInstance().getUUID());

        // Null drops the custom config. The defaults apply at once and again after a restart.
        config.setApplicationConfig(null);
        assertEquals("2468", config.getServiceId());
        restartApplication();
        assertEquals("2468", config.getServiceId());
    }

    @Test
    public void getInstanceTrueThrowsWhileNoConfigIsInPlace() {
        NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance();
        assertSame(config, NXPApplicationConfigManager.getInstance(true));
        // Saved here and restored in finally, so later tests in the same process see the config
        // again.
        Object inPlace = ReflectionHelpers.getField(config, "applicationConfigInterface");
        ReflectionHelpers.setField(config, "applicationConfigInterface", null);
        try {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> NXPApplicationConfigManager.getInstance(true));
            // The error message names the application class that was expected.
            assertTrue(error.getMessage().contains("com.callalin.core.android.NXPToyApplication"));
            // false skips the check and returns the same instance even when no config is in place.
            assertSame(config, NXPApplicationConfigManager.getInstance(false));
        } finally {
            ReflectionHelpers.setField(config, "applicationConfigInterface", inPlace);
        }
    }
}
