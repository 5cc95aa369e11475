/*
 * Wraps the native Ngsm library so that calls into it happen only when the native library is
 * loaded and the Ngsm option is enabled. Building the singleton probes the native library. The
 * static initializer registers onApplicationCreated, which seeds the enabled flag from the current
 * options, tracks later option changes and forwards process resume and pause to Ngsm. initialize
 * and run either skip the library or call it, and in both cases finish the caller's callback on
 * the UI thread.
 */
package kr.co.callalin.npaccount.security;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.android.NXPProcessLifecycleCallbackManager;
import com.callalin.core.android.NXPProcessLifecycleObserver;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.ngsm.Ngsm;

import kr.co.callalin.npaccount.listener.AsyncEmptyCallback;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.setting.NPOptions;

/**
 * NXPNgsm.java
 * Ngsm(nexon game security module) 통합 로직이 포함 되어 있음.
 * <p>
 * 1. initialize()에서 getInst().ngsmInit() 호출
 * 2. run()에서 getInst().ngsmRun() 호출
 * 3. 프로세스의 onResume(), onPause()에서 각각 getInst().ngsmResume(), getInst().ngsmPause() 호출
 * <p>
 */
public class NXPNgsm {
    /**
     * Holder idiom: the instance is built on first use, and building it runs the constructor's
     * native library probe.
     */
    @NonNull
    public static NXPNgsm getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        @NonNull
        private static final NXPNgsm INSTANCE = new NXPNgsm();
    }

    static {
        // Runs once when the class is initialized, and getInstance here builds the singleton, so
        // the native library probe happens at that moment.
        NXPApplicationLifeCycleManager.getInstance().addApplicationLifecycleCallbacks(NXPNgsm.getInstance()::onApplicationCreated);
    }

    private void onApplicationCreated(@NonNull final Application application) {
        // Without the native library, neither the option listener nor the process observer is
        // registered and enabled stays false, so every other entry point takes its skip path.
        if (hasLibrary == false)
            return;

        final NPOptionManager optionManager = NPOptionManager.getInstance();
        final NPOptions init = optionManager.getOptions();
        // Seeds enabled from the current options. Until this runs, enabled is false and initialize
        // and run both complete at once.
        enabled = init.isNgsmEnabled();
        optionManager.addOptionChangeListener(this::onUpdateOption);
        NXPProcessLifecycleCallbackManager.getInstance().addProcessLifecycleObserver(processLifecycleObserver);
    }

    /**
     * enabled is checked on every event instead of unregistering the observer, so switching the
     * option at runtime starts or stops forwarding immediately.
     */
    private final NXPProcessLifecycleObserver processLifecycleObserver = new NXPProcessLifecycleObserver() {
        @Override
        public void onResume() {
            if (enabled == false)
                return;

            ToyLog.dd("ngsmResume");
            Ngsm.getInst().ngsmResume();
        }

        @Override
        public void onPause() {
            if (enabled == false)
                return;

            ToyLog.dd("ngsmPause");
            Ngsm.getInst().ngsmPause();
        }
    };

    private void onUpdateOption(@NonNull final NPOptions newValue) {
        ToyLog.dd("onUpdateOption :" + newValue);
        enabled = newValue.isNgsmEnabled();
    }

    private boolean hasLibrary;
    private boolean enabled;

    private NXPNgsm() {
        // getNativeVersion is the first native call, so a missing native library surfaces here as
        // UnsatisfiedLinkError and not later in initialize or run.
        try {
            ToyLog.dd("ngsm native version:" + Ngsm.getInst().getNativeVersion());
            hasLibrary = true;
        } catch (final UnsatisfiedLinkError e) {
            ToyLog.d("libngsm.so file not found");
            hasLibrary = false;
        }
    }

    public void initialize(@NonNull final Activity activity, final int serviceId, @NonNull final AsyncEmptyCallback callback) {
        // The skip path still completes the callback on the UI thread, so callers continue the
        // same way whether or not Ngsm runs.
        if(hasLibrary == false || enabled == false) {
            ToyLog.dd("ngsm hasLibrary:" + hasLibrary + ", enabled:" + enabled);
            activity.runOnUiThread(callback::onComplete);
            return;
        }

        final String version = Ngsm.getInst().getNativeVersion();
        final String text = "initialize ngsm. native version:" + version;
        ToyLog.it(NXToyIntegrationTestCode.UseNGSM, text);

        // The response and message are only logged, so a failed init still reaches onComplete and
        // the caller cannot tell the difference.
        Ngsm.getInst().ngsmInit(activity, serviceId, result -> {
            ToyLog.d("ngsmInit completed. response:" + result.getResponse() + ", message:" + result.getMessage());
            // mainThread에서 실행 필요
            activity.runOnUiThread(callback::onComplete);
        });
    }

    public void run(
            @NonNull final String npaCode,
            @NonNull final String npsn,
            @NonNull final AsyncEmptyCallback callback
    ) {
        // No Activity is passed here, so the UI-thread hop goes through NXActivityUtil instead of
        // activity.runOnUiThread.
        if(hasLibrary == false || enabled == false) {
            ToyLog.dd("ngsm hasLibrary:" + hasLibrary + ", enabled:" + enabled);
            NXActivityUtil.runOnUiThread(callback::onComplete);
            return;
        }

        ToyLog.d("ngsmRun");
        Ngsm.getInst().ngsmRun(npaCode, npsn, result -> {
            ToyLog.d("ngsmRun completed. response:" + result.getResponse() + ", message:" + result.getMessage());
            NXActivityUtil.runOnUiThread(callback::onComplete);
        });
    }
}
