/*
 * Wraps the analytics SDK singleton so the rest of the app can enqueue logs, set user details and
 * tune common fields through one lazily created NXLog instance. Loading the class registers a
 * callback that runs on application creation, which initializes the SDK from the app config and
 * preferences and then reports a create event. A process lifecycle observer later reports
 * foreground and background transitions through the same send path. Every public operation checks
 * isInitialized first and returns false or null until initialize has succeeded. Most enqueue
 * methods also trigger a one-time restart of the SDK log sender once a restart has been requested.
 */
package kr.co.callalin.npaccount.stats;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.callalin.core.NXToyVersion;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.android.NXPDeviceListener;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXPDeviceUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.nexonanalyticssdk.INxLog;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.nexonanalyticssdk.feature.logfilter.NxLogFieldFilterType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.callalin.mdev.android.util.NXAdsUtil;

public class NXLog {

    /**
     * Keys of the map that reportProcessLifecycleLog serializes to JSON for each lifecycle log.
     */
    private static final String KEY_PROCESS_LIFECYCLE_EVENT = "applicationflowtype";
    private static final String KEY_OS_TYPE = "ostype";

    // ApplicationLifecycleEvent
    private static final String KEY_NXLOG_APP_LIFECYCLE = "Mobile_ApplicationFlow";

    /**
     * Only ON_START and ON_STOP are forwarded; ON_CREATE is reported from onApplicationCreated
     * instead, after initialize, because a log sent before initialization is dropped.
     */
    private static final LifecycleObserver processLifecycleObserver = (LifecycleEventObserver) (lifecycleOwner, event) -> {
        switch (event) {
            case ON_STOP:
            case ON_START:
                NXLog.getInstance().reportProcessLifecycleLog(event);
                break;
            default:
                break;
        }
    };

    /**
     * Period and unit handed to the SDK when the log sender is restarted, so a restart runs the
     * sender every 1 second.
     */
    private final long LOG_SENDER_PERIOD = 1L;
    private final TimeUnit LOG_SENDER_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * A single user info object is mutated in place and handed to the SDK again on each
     * setUserInfo call.
     */
    private final NxUserInfo userInfo;
    private boolean isInitialized;
    /**
     * Guards the sender restart so that, of several callers, only the one that flips this from
     * false to true calls the SDK; it is reset to false if that restart fails.
     */
    private AtomicBoolean restartedLogSender;
    /**
     * Sticky request flag that restartLogSender sets; it is never cleared, so after a request
     * every enqueue checks whether a restart is still pending.
     */
    private boolean needToRestartLogSender;

    static {
        // Runs once when the class is loaded, so the creation callback and the process observer
        // are registered before any instance method is used.
        NXPApplicationLifeCycleManager.getInstance().addApplicationLifecycleCallbacks(application -> {
                    NXLog.onApplicationCreated(application);
                }
        );
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processLifecycleObserver);
    }

    /**
     * Caches the advertising ID and asks for the app set ID, then initializes this wrapper and
     * reports the create event; the order matters because reportProcessLifecycleLog goes through
     * sendNXLog, which refuses to send until isInitialized is true.
     */
    private static void onApplicationCreated(final Application application) {
        ToyLog.dd("NXLog.onApplicationCreated, application:" + application);
        Context context = application.getApplicationContext();

        // Passing null as the listener means the result is only cached here and not used by this
        // class.
        NXAdsUtil.getAdvertisingIdAfterCaching(context, null);

        // The app set ID results are only logged; nothing in this class stores the scope or ID.
        NXPDeviceUtil.processGetAppSetId(context, new NXPDeviceListener() {
            @Override
            public void onSuccessGetAppSetId(int scope, String appSetId) {
                ToyLog.dd("onSuccessGetAppSetId() Scope[" + scope + "], ID[" + appSetId + "]");
            }

            @Override
            public void onFailureGetAppSetId(int code, String message) {
                ToyLog.e("onFailureGetAppSetId() : code[" + code + "], message[" + message + "]");
            }
        });

        NXLog nxLog = NXLog.getInstance();
        nxLog.initialize(application);
        nxLog.reportProcessLifecycleLog(Lifecycle.Event.ON_CREATE);
    }

    public NXLog() {
        this.userInfo = new NxUserInfo();
        this.isInitialized = false;
        this.restartedLogSender = new AtomicBoolean(false);
        this.needToRestartLogSender = false;
    }

    /**
     * NxLog 를 초기화 합니다.
     *
     * @param context
     */
    public void initialize(Application context) {
        NXPApplicationConfigManager applicationConfigManager = NXPApplicationConfigManager.getInstance();

        // Filters are preset before the config checks below, so they are applied even when
        // initialization then fails and returns early.
        applyPresetFilterType();

        String analyticsServiceId = applicationConfigManager.getAnalyticsServiceID();
        String toyServiceId = applicationConfigManager.getServiceId();
        // Session serial numbers are reset to 0 on every initialize call; setUserInfo fills them
        // again from the current session.
        this.userInfo.npsn = 0;
        this.userInfo.nexonSn = 0;

        // If the context or either service ID is missing, isInitialized stays false and every
        // later call in this class is refused.
        if (context == null || NXStringUtil.isNull(analyticsServiceId) || NXStringUtil.isNull(toyServiceId)) {
            ToyLog.d("NXLog : context or analyticsServiceId or toyServiceID is null, NXlog init fail.");
            return;
        }

        NxGameClientInfo nxGameClientInfo = new NxGameClientInfo();

        // serviceId is the analytics service ID, and mid the stored UUID, or "" when no
        // preference is loaded.
        nxGameClientInfo.serviceId = analyticsServiceId;

        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();

        nxGameClientInfo.mid = (preferenceController.getPreference() == null) ? "" : preferenceController.getUUID();

        String analyticsRegionDomain = applicationConfigManager.getAnalyticsRegionHost();
        // The region domain is only overridden when the config gives a non-empty host; otherwise
        // the SDK keeps whatever default its client info holds.
        if (NXStringUtil.isNotEmpty(analyticsRegionDomain)) {
            nxGameClientInfo.regionDomain = analyticsRegionDomain;
        }
        nxGameClientInfo.appLocale = preferenceController.getLocale();
        // The country stored at first launch wins; the current preference country is used only
        // when no initial country has been saved.
        if (NXStringUtil.isNotEmpty(preferenceController.getInitialCountry())) {
            nxGameClientInfo.countryName = preferenceController.getInitialCountry();
        } else {
            nxGameClientInfo.countryName = preferenceController.getCountry();
        }
        nxGameClientInfo.toyVersion = NXToyVersion.VERSION;

        NexonAnalytics.getInstance().initialize(context, nxGameClientInfo);
        ToyLog.d("NXLog : initialized with Toy service ID : "
                + toyServiceId + ", analyticsServiceId :"
                + analyticsServiceId + ", nxlog version : 2.3.15.0");

        // Set last, so that only a run that reaches the SDK initialize call marks the wrapper
        // ready.
        this.isInitialized = true;
    }

    /**
     * Maps ON_CREATE, ON_START and ON_STOP to the flow type strings onCreate, onResume and
     * onPause; any other event leaves the flow type key out and still sends the OS type.
     */
    private void reportProcessLifecycleLog(Lifecycle.Event event) {
        Map<String, String> lc = new HashMap<>();
        switch (event) {
            case ON_CREATE:
                lc.put(KEY_PROCESS_LIFECYCLE_EVENT, "onCreate");
                break;
            case ON_START:
                lc.put(KEY_PROCESS_LIFECYCLE_EVENT, "onResume");
                break;
            case ON_STOP:
                lc.put(KEY_PROCESS_LIFECYCLE_EVENT, "onPause");
                break;
        }
        lc.put(KEY_OS_TYPE, "A");
        this.sendNXLog(KEY_NXLOG_APP_LIFECYCLE, NXJsonUtil.toJsonString(lc));
    }

    /**
     * 해당 펑션로그를 전송합니다.
     *
     * @param type
     * @param logData
     * @return
     */
    public boolean sendFunnel(String type, String logData) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        // Passes false, so this only performs a restart that restartLogSender has already
        // requested and that has not yet succeeded.
        this.restartLogSenderIfNeeded(false);

        // An empty log body is sent as a null map, while a body that fails to parse as JSON makes
        // the call return false without enqueuing.
        if (NXStringUtil.isNull(logData)) {
            return NexonAnalytics.getInstance().enqueueFunnelLog(type, null);
        }
        Map<String, Object> dataMap = this.convertLogDataToMap(logData);
        if (dataMap == null) {
            return false;
        }

        ToyLog.dd("NXLog : enqueueLog " + logData);
        return NexonAnalytics.getInstance().enqueueFunnelLog(type, dataMap);
    }

    /**
     * 해당 펑션로그를 전송합니다.
     *
     * @param type
     * @param logData
     * @return
     */
    public boolean sendNXLog(final String type, final String logData) {
        if (this.isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        this.restartLogSenderIfNeeded(false);

        ToyLog.dd("NXLog.sendNXLog");
        // The return value comes from the SDK enqueue; the JSON body is not parsed here but later,
        // whenever the SDK calls getNxLogBody.
        return NexonAnalytics.getInstance().enqueueNxLog(new INxLog() {
            @Override
            public String getTypeName() {
                return type;
            }

            @Override
            public Map getNxLogBody() {
                // Parsing is deferred to this call, so malformed JSON yields a null body at send
                // time rather than a false return from sendNXLog.
                return NXLog.this.convertLogDataToMap(logData);
            }
        });
    }

    /**
     * 유저정보를 세팅합니다.
     *
     * @param accountNo
     * @param sessionId
     */
    public void setUserInfo(String accountNo, String sessionId) {
        ToyLog.dd("NXLog : setUserInfo.accountNo:" + accountNo + ", sessionId:" + sessionId);
        // Account number and session ID are stored even when the wrapper is not initialized; the
        // overload below then returns early without pushing them to the SDK.
        this.userInfo.accountNo = accountNo;
        this.userInfo.sessionId = sessionId;

        this.setUserInfo();
    }

    /**
     * 유저정보를 세팅합니다.
     *
     */
    public void setUserInfo() {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return;
        }

        // The session supplies the serial numbers, UMK and login type; with no session the user
        // info is cleared instead.
        NXToySession session = NXToySessionManager.getInstance().getSession();
        if (session == null) {
            clearUserInfo();
            return;
        }
        this.userInfo.npsn = session.getNpsn();
        this.userInfo.umk = session.getUMKey();
        this.userInfo.nexonSn = session.getNexonSn();
        this.userInfo.tpaType = session.getType();

        ToyLog.dd("NXLog : userInfo.npsn:" + this.userInfo.npsn
                + ", userInfo.umk:" + this.userInfo.umk
                + ", userInfo.nexonSn:" + this.userInfo.nexonSn
                + ", userInfo.tpaType:" + this.userInfo.tpaType);

        // The same userInfo object carries the account number and session ID set by the other
        // overload, so both sources reach the SDK together.
        NexonAnalytics.getInstance().setUserInfo(this.userInfo);
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        // Adds the first-launch country as a user extra field each time user info is refreshed.
        NXLog.getInstance().setUserExtraInfo("countryname", preferenceController.getInitialCountry());
    }

    /**
     * 유저정보를 삭제합니다.
     */
    public void clearUserInfo() {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return;
        }

        // Only the account number and session ID are nulled here; the SDK is told to drop its user
        // info by passing null.
        this.userInfo.accountNo = null;
        this.userInfo.sessionId = null;
        NexonAnalytics.getInstance().setUserInfo(null);
    }

    public boolean enqueueStageLog(int code, String message) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue StageLog.");
        // Each of these enqueue methods first gives a pending sender restart its chance to run,
        // then returns the SDK's own result.
        this.restartLogSenderIfNeeded(false);
        return NexonAnalytics.getInstance().enqueueStageLog(code, message);
    }

    public boolean enqueueErrorLog(int code, String message) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue ErrorLog.");
        this.restartLogSenderIfNeeded(false);
        return NexonAnalytics.getInstance().enqueueErrorLog(code, message);
    }

    public boolean enqueueLog(String logId, String message) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue Log.");
        this.restartLogSenderIfNeeded(false);

        // Unlike sendFunnel, a null or unparseable message here makes the call return false,
        // because no null-body path exists.
        Map<String, Object> dataMap = this.convertLogDataToMap(message);
        if (dataMap == null) {
            return false;
        }

        return NexonAnalytics.getInstance().enqueueLog(logId, dataMap);
    }

    public boolean enqueueLogOnlyOnce(String logId, String message) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        // Parsing happens before the restart check here, so a message that fails to parse returns
        // false without attempting a pending restart.
        Map<String, Object> dataMap = this.convertLogDataToMap(message);
        if (dataMap == null) {
            return false;
        }
        ToyLog.dd("NXLog enqueue Log only once.");
        this.restartLogSenderIfNeeded(false);
        return NexonAnalytics.getInstance().enqueueLogOnlyOnce(logId, dataMap);
    }

    /**
     * Requests a restart and tries it at once; if the wrapper is not initialized yet, the request
     * stays recorded and the next enqueue after initialization performs it.
     */
    public boolean restartLogSender() {
        return this.restartLogSenderIfNeeded(true);
    }

    /**
     * Example: restartLogSender before initialize sets the flag and returns false; after
     * initialize, the first sendFunnel sees the flag, flips restartedLogSender from false to true
     * and restarts the sender with a 1 second period, and later calls skip the restart and return
     * true.
     */
    private boolean restartLogSenderIfNeeded(boolean needToRestart) {
        if (needToRestart) {
            this.needToRestartLogSender = true;
        }

        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. cannot restart LogSender.");
            return false;
        }

        // getAndSet makes the check and the claim one atomic step, so two concurrent callers
        // cannot both call the SDK restart.
        if (this.needToRestartLogSender && this.restartedLogSender.getAndSet(true) == false) {
            if (!NexonAnalytics.getInstance().restartLogSender(LOG_SENDER_PERIOD, LOG_SENDER_TIME_UNIT)) {
                ToyLog.d("NXLog : failed to restartLogSender.");
                // Releasing the claim after a failure lets the next enqueue or restartLogSender
                // call try again.
                this.restartedLogSender.set(false);
                return false;
            } else {
                ToyLog.dd("NXLog : restartLogSender succeeded.");
            }
        }
        return true;
    }

    public static NXLog getInstance() {
        return NXLog.Singleton.instance;
    }

    /**
     * Holder class: the JVM creates the instance the first time getInstance touches it, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class Singleton {
        static final NXLog instance = new NXLog();
    }

    private Map<String, Object> convertLogDataToMap(String message) {
        try {
            // Gson parses into its default Map type, so JSON numbers come back as Double values;
            // any parse exception is logged and turned into a null return.
            return new Gson().fromJson(message, Map.class);

        } catch (Exception e) {
            ToyLog.d("NXLog convertLogDataToMap exception:" + e);
        }
        return null;
    }

    /**
     * Like the methods below, this forwards straight to the SDK after the initialization check and
     * does not trigger a pending sender restart.
     */
    public boolean setUserExtraInfo(String key, String value) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue setUserExtraInfo.");
        return NexonAnalytics.getInstance().setUserExtraInfo(key, value);
    }

    public boolean sendDevLog(int type, String data) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog must be initialized before setting log level. Failed to set log level.");
            return false;
        }

        ToyLog.dd("NXLog enqueue sendDevLog.");
        return NexonAnalytics.getInstance().enqueueDevLog(type, data);
    }

    public boolean setNexonAnalyticsDevLogLevel(int level) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog should be initialized before setting log level. Failed to set log level.");
            return false;
        }

        return NexonAnalytics.getInstance().setDevLogLevel(level);
    }

    public boolean enqueueSystemInfoLog(Object systemInfo) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue SystemInfoLog.");
        return NexonAnalytics.getInstance().enqueueSystemInfoLog(systemInfo);
    }

    public boolean assignInfoUser(@NonNull String key, @Nullable Object value) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.dd("NXLog enqueue assignInfoUser.");
        return NexonAnalytics.getInstance().assignInfoUser(key, value);
    }

    @Nullable
    public String getCommonField(@NonNull String key) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return null;
        }

        ToyLog.dd("NXLog enqueue getCommonField.");
        return NexonAnalytics.getInstance().getCommonField(key);
    }

    public boolean setCurrentGameState(@Nullable String message) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        // The SDK result is logged together with the state message and then returned unchanged.
        boolean result = NexonAnalytics.getInstance().setCurrGameState(message);
        ToyLog.dd("NXLog enqueue setCurrentGameState. stateMessage : " + message + " success : " + result);
        return result;
    }

    public boolean setExtraCommonField(String key, String value) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        boolean result = NexonAnalytics.getInstance().setExtraCommonField(key, value);
        ToyLog.dd("NXLog setExtraCommonField. key : \"" + key + "\" value : \"" + value + "\" result : " + result);
        return result;
    }

    public boolean removeExtraCommonField(String key) {
        if (this.isInitialized == false) {
            ToyLog.dd("NXLog : NXlog need to init. send fail.");
            return false;
        }

        boolean result = NexonAnalytics.getInstance().removeExtraCommonField(key);
        ToyLog.dd("NXLog removeExtraCommonField. key : \"" + key + "\" result : " + result);
        return result;
    }

    /**
     * Reads the exclude, hashing and masking field lists from the app config and presets each
     * listed key with its filter type on the SDK; HashMap order means the three types may be
     * applied in any order.
     */
    private void applyPresetFilterType() {
        ToyLog.dd("applyPresetFilterType");
        NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance();
        Map<NxLogFieldFilterType, String[]> filterListMap = new HashMap<>();
        filterListMap.put(NxLogFieldFilterType.NxLogFieldFilterTypeExclude, config.getNxLogFieldFilterTypeExclude());
        filterListMap.put(NxLogFieldFilterType.NxLogFieldFilterTypeHashing, config.getNxLogFieldFilterTypeHashing());
        filterListMap.put(NxLogFieldFilterType.NxLogFieldFilterTypeMasking, config.getNxLogFieldFilterTypeMasking());
        for (Map.Entry<NxLogFieldFilterType, String[]> entry : filterListMap.entrySet()) {
            String[] list = entry.getValue();
            // A null or empty list for a filter type is skipped, so that type gets no preset
            // fields.
            if (list == null || list.length <= 0) continue;
            NxLogFieldFilterType filterType = entry.getKey();
            for (String key : list) {
                // Each key is preset on its own call; a failed result is only logged and does not
                // stop the remaining keys.
                boolean result = NexonAnalytics.getInstance().presetCommonFieldFilter(key, filterType);
                ToyLog.dd("result : " + result + " filterType : " + filterType + " key : " + key);
            }
        }
    }
}
