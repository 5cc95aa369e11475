/*
 * Tracks the Application for the library and runs its start-up in two steps that the Application
 * forwards. First, onAttachBaseContext records an optional base context, sets up the logcat logger
 * and force-loads optional classes. Then onCreate records the Application, initializes
 * preferences, configuration, common preferences and the session manager in that order, and
 * notifies the lifecycle manager. As a singleton implementing NXPContextInterface, it hands out
 * these contexts to other components. Both are held through weak references, so the getters can
 * return null, logging the reason at debug level.
 */
package com.callalin.core.android;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.preference.NXPToyApplicationPreferences;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class NXPApplicationManager implements NXPContextInterface {
    private static class Singleton {
        private static final NXPApplicationManager instance = new NXPApplicationManager();
    }

    public static NXPApplicationManager getInstance() {
        return Singleton.instance;
    }

    /**
     * Set in onCreate; held weakly so this singleton does not keep the Application alive.
     */
    private WeakReference<Application> weakApplication;
    private WeakReference<Context> weakBaseContext;

    private NXPApplicationManager() {
    }

    /**
     * Passes no base context, so a base context stored by an earlier two-argument call stays in
     * place.
     */
    public void onAttachBaseContext(@NonNull Application app) {
        onAttachBaseContext(app, null);
    }

    public void onAttachBaseContext(@NonNull Application app, @Nullable Context baseContext) {
        ToyLog.d("onAttachBaseContext(). baseContext: " + baseContext);

        // A null argument leaves any earlier reference untouched rather than clearing it.
        if (baseContext != null) {
            this.weakBaseContext = new WeakReference<>(baseContext);
        }

        // Context 를 이용하는 ToyLog.
        ToyLog.setupLogcatLogger(app.getPackageManager());

        loadClasses();
    }

    public void onCreate(@NonNull Application app) {
        ToyLog.d("application onCreate()");
        // The reference is replaced only when no Application was recorded, the old one was
        // collected, or a different one arrives. Initialization below runs on every call
        // regardless.
        if (this.weakApplication == null || this.weakApplication.get() != app) {
            if (this.weakApplication != null) {
                this.weakApplication.clear();
            }

            this.weakApplication = new WeakReference<>(app);
        }
        initialize(app);
        NXPApplicationLifeCycleManager.getInstance().onCreateApplication(app);
    }

    private void initialize(Application app) {
        Context applicationContext = app.getApplicationContext();
        // Preferences come first because the config manager's initialize reads a stored config
        // from them. The config manager gets this object as its context holder.
        NXPToyApplicationPreferences.getInstance().initialize(applicationContext);
        NXPApplicationConfigManager.getInstance().initialize(this);
        NXToyCommonPreferenceController.getInstance().initialize(applicationContext);
        NXToySessionManager.getInstance().initialize(applicationContext);
    }

    // Loads optional classes by name so their static initializers run; missing ones are only logged.
    private void loadClasses() {
        List<String> classes = Arrays.asList(
                // Test Helper
                "com.callalin.platform.test_support.NXPTestHelper",
                // Log Helper
                "kr.co.callalin.npaccount.stats.NXLog",
                // Event Keys
                "kr.co.callalin.npaccount.eventkeys.NXPEventKeys",
                // Lifecycle callbacks
                NXPActivityLifecycleCallbackManager.class.getName(),
                NXPProcessLifecycleCallbackManager.class.getName(),

                "com.callalin.platform.nxads.NXAdsWrapper",
                "kr.co.callalin.npaccount.security.NXPNgsm",
                // Billing
                "com.callalin.platform.store.billing.OutOfAppPurchasesProcessor"
        );

        // Catching Exception covers a class absent from the build. An Error thrown by
        // Class.forName, such as one from a failing static initializer, is not caught here.
        for (String className : classes) {
            try {
                Class.forName(className);
            } catch (Exception e) {
                ToyLog.d("failed loadClasses. className:" + className + ", exceptionMessage:" + e.getMessage());
            }
        }
    }

    @Nullable
    public Application getApplication() {
        // Null until onCreate has run, and null again once the weakly held Application has been
        // collected.
        if (this.weakApplication == null) {
            ToyLog.dd("weakApplication is null in getApplication()");
            return null;
        }

        return this.weakApplication.get();
    }

    @Override
    @Nullable
    public Context getApplicationContext() {
        Application app = getApplication();
        if (app == null) {
            ToyLog.dd("application is null in getApplicationContext()");
            return null;
        }

        Context applicationContext = app.getApplicationContext();
        if (applicationContext == null) {
            ToyLog.dd("applicationContext is null in getApplicationContext()");
        }

        return applicationContext;
    }

    @Override
    @Nullable
    public Context getBaseContext() {
        ToyLog.dd("getBaseContext()");
        if (this.weakBaseContext == null) {
            ToyLog.dd("baseContext is null in getBaseContext()");
            return null;
        }

        Context baseContext = this.weakBaseContext.get();
        if (baseContext == null) {
            ToyLog.dd("baseContext is null in getBaseContext()");
        }

        return baseContext;
    }
}
