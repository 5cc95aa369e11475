package com.callalin.nexonanalyticssdk;

import android.content.Context;

import com.callalin.nexonanalyticssdk.core.NxContextManager;
import com.callalin.nexonanalyticssdk.core.NxLogInfo;
import com.callalin.nexonanalyticssdk.core.NxLogSendWorker;
import com.callalin.nexonanalyticssdk.core.NxMsgHandlerThread;
import com.callalin.nexonanalyticssdk.core.NxStateManager;
import com.callalin.nexonanalyticssdk.core.NxTimeManager;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.logfilter.NxLogFieldFilterType;
import com.callalin.nexonanalyticssdk.log.NxInfoUserLog;
import com.callalin.nexonanalyticssdk.log.NxInitializeLog;
import com.callalin.nexonanalyticssdk.log.NxLog;
import com.callalin.nexonanalyticssdk.log.NxRequestLog;
import com.callalin.nexonanalyticssdk.log.NxSystemSnapshotLog;
import com.callalin.nexonanalyticssdk.log.NxUserInfoRequestLog;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.util.NxLogcat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The analytics facade: starts the SDK and turns each call into a message for
 * NxMsgHandlerThread, which builds the logs and stores them for the sender.
 */
public class NexonAnalytics {
    private static boolean crashHandlerRegistered;

    private volatile boolean initialized;
    /** A sender period the game asked for; kept for a later initialization in the same process. */
    private Map<String, Object> requestedPeriod;

    private NexonAnalytics() {
    }

    public static NexonAnalytics getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NexonAnalytics INSTANCE = new NexonAnalytics();
    }

    /**
     * Connects the log database, opens a new log key with this start's time difference, loads the
     * log info, starts the handler thread and the schedulers, and registers the crash handler.
     * Called again in the same process, it stops the running schedulers and starts over.
     */
    public synchronized boolean initialize(Context context, NxGameClientInfo gameClientInfo) {
        Context appContext = context.getApplicationContext();
        NxContextManager.getInstance().setContext(appContext);
        NxLogSendWorker.setDomain(gameClientInfo.regionDomain, NxLogSendWorker.PRIORITY_MIDDLE_LEVEL);

        if (!crashHandlerRegistered) {
            NxExceptionManager.getInstance().registerUncaughtExceptionHandlerInEntirety();
            crashHandlerRegistered = true;
        }

        NxMsgHandlerThread handlerThread = NxMsgHandlerThread.getInstance();
        boolean running = handlerThread.getNxMsgHandler() != null;
        if (running) {
            handlerThread.stopScheduler();
        }

        NxLogInfo logInfo = NxLogInfo.getInstance();
        try {
            NxDatabase database = NxDatabase.getInstance(appContext);
            database.connect();
            database.insertTimeDiff(NxTimeManager.getInstance().getTimeDiff());
            logInfo.setCurrentLogKey(database.getLatestLogKey());
        } catch (NxDatabaseException e) {
            NxExceptionManager.getInstance().writeException(e);
            NxStateManager.getInstance().setCurrentState(NxStateManager.STATE_ERROR);
            initialized = false;
            return false;
        }

        Map<String, Object> clientInfo = new HashMap<>();
        clientInfo.put(NxLogInfo.KEY_SERVICE_ID, gameClientInfo.serviceId);
        clientInfo.put(NxLogInfo.KEY_MID, gameClientInfo.mid);
        clientInfo.put(NxLogInfo.KEY_APPLOCALE, gameClientInfo.appLocale);
        clientInfo.put(NxLogInfo.KEY_COUNTRYNAME, gameClientInfo.countryName);
        logInfo.setToyVersion(gameClientInfo.toyVersion);
        logInfo.initialize(appContext, clientInfo);
        logInfo.loadSystemInfo();

        if (!running) {
            handlerThread.startAndWait();
        }
        NxStateManager.getInstance().setCurrentState(NxStateManager.STATE_INITIALIZED);
        initialized = true;

        handlerThread.onHandledLog(NxMsgHandlerThread.REQUEST_INITIALIZE, new NxInitializeLog());
        handlerThread.startSchedulerAtPeriod(new NxRequestLog(null, null, null));
        if (requestedPeriod != null) {
            handlerThread.onHandledLog(NxMsgHandlerThread.REQUEST_SET_PERIOD, new NxRequestLog(null, null, requestedPeriod));
        }
        NxLogcat.i("Analytics initialized, collector : " + NxLogSendWorker.getDomain());
        return true;
    }

    public boolean enqueueFunnelLog(String type, Map<String, Object> body) {
        Map<String, Object> funnel = new HashMap<>();
        funnel.put(NxLogInfo.KEY_FUNNEL_STAGE_NAME, type);
        funnel.put(NxLogInfo.KEY_FUNNEL_INFO, body);
        return enqueue(new NxLog(NxLogInfo.KEY_MOBILE_FUNNEL_TYPE, funnel, true));
    }

    /**
     * The body is read from the given log when the handler thread builds it.
     */
    public boolean enqueueNxLog(final INxLog nxLog) {
        if (nxLog == null) {
            return false;
        }
        return enqueue(new NxLog(nxLog.getTypeName(), null, true) {
            @Override
            @SuppressWarnings("unchecked")
            protected Map<String, Object> createBody() {
                return nxLog.getNxLogBody();
            }
        });
    }

    public boolean enqueueLog(String logId, Map<String, Object> body) {
        return enqueue(new NxLog(logId, body, true));
    }

    /**
     * Only the first log of a given id in this process is enqueued.
     */
    public synchronized boolean enqueueLogOnlyOnce(String logId, Map<String, Object> body) {
        if (!initialized || !NxLogInfo.checkAndSetOnlyOnceType(NxLogInfo.ONLYONCE_PRE_TAG + logId)) {
            return false;
        }
        return enqueueLog(logId, body);
    }

    /**
     * The stage log carries the previous stage code.
     */
    public synchronized boolean enqueueStageLog(int code, String msg) {
        if (!initialized) {
            return false;
        }
        NxLogInfo logInfo = NxLogInfo.getInstance();
        Map<String, Object> body = new HashMap<>();
        body.put(NxLogInfo.KEY_STAGE_CODE, code);
        body.put(NxLogInfo.KEY_PREV_STAGE_CODE, logInfo.getPrevStage());
        body.put(NxLogInfo.KEY_COMMENT, msg);
        logInfo.setPrevStage(code);
        return enqueue(new NxLog(NxLogInfo.KEY_STABILITY_TYPE, body, true));
    }

    public boolean enqueueErrorLog(int code, String msg) {
        Map<String, Object> body = new HashMap<>();
        body.put(NxLogInfo.KEY_ERROR_CODE, code);
        body.put(NxLogInfo.KEY_COMMENT, msg);
        return enqueue(new NxLog(NxLogInfo.KEY_STABILITY_TYPE, body, true));
    }

    /**
     * A dev log below the set level is only counted as failed in the summary.
     */
    public boolean enqueueDevLog(int type, String data) {
        Map<String, Object> body = new HashMap<>();
        body.put(NxLogInfo.KEY_DEV_LEVEL, type);
        body.put(NxLogInfo.KEY_DEV_MESSAGE, data);
        NxLog log = new NxLog(NxLogInfo.KEY_DEV_LOG_TYPE, body, true);
        if (type < NxLogInfo.getInstance().getDevLogLevel()) {
            log.setSummaryType(NxLog.SUMMARY_TYPE_FAILED);
        }
        return enqueue(log);
    }

    public boolean setDevLogLevel(int level) {
        if (!initialized) {
            return false;
        }
        NxLogInfo.getInstance().setDevLogLevel(level);
        return true;
    }

    public boolean enqueueSystemInfoLog(Object systemInfo) {
        return post(NxMsgHandlerThread.REQUEST_SYSTEM_LOG, new NxSystemSnapshotLog(systemInfo));
    }

    /**
     * A null user is a logout. A copy is handed on, so later changes to the caller's instance are
     * seen as a change of user.
     */
    public boolean setUserInfo(NxUserInfo userInfo) {
        NxUserInfo copy = userInfo == null ? null : new NxUserInfo(userInfo);
        return post(NxMsgHandlerThread.REQUEST_SET_USER_INFO, new NxUserInfoRequestLog(copy));
    }

    public boolean setUserExtraInfo(String key, String value) {
        return post(NxMsgHandlerThread.REQUEST_SET_USER_EXTRA_INFO, new NxUserInfoRequestLog(key, value));
    }

    /**
     * The periodic data is a ConcurrentHashMap, which takes no null key or value.
     */
    public boolean assignInfoUser(String key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        return post(NxMsgHandlerThread.REQUEST_PERIODIC_INFO_USER_LOG, new NxInfoUserLog(key, value));
    }

    /**
     * Restarts the sender with the given period, now and after any later initialization.
     */
    public synchronized boolean restartLogSender(long period, TimeUnit timeUnit) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put(NxLogInfo.KEY_EXTERNAL_PERIOD, period);
        requestData.put(NxLogInfo.KEY_EXTERNAL_TIMEUNIT, timeUnit);
        if (!post(NxMsgHandlerThread.REQUEST_SET_PERIOD, new NxRequestLog(null, null, requestData))) {
            return false;
        }
        requestedPeriod = requestData;
        return true;
    }

    /**
     * The value a common field has in the next log, after filters; null when absent.
     */
    public String getCommonField(String key) {
        if (!initialized) {
            return null;
        }
        Object value = NxLog.buildCommonFields(NxLogInfo.getInstance()).get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The game state goes into every log body; null or empty removes it.
     */
    public boolean setCurrGameState(String state) {
        return post(NxMsgHandlerThread.REQUEST_SET_EXTRA_BODY_COMMON_INFO,
                new NxRequestLog(NxLogInfo.KEY_COMMON_BODY_GAME_STATE, state, null));
    }

    public boolean setExtraCommonField(String key, String value) {
        return post(NxMsgHandlerThread.REQUEST_SET_EXTRA_COMMONFIELD, new NxRequestLog(key, value, null));
    }

    public boolean removeExtraCommonField(String key) {
        return post(NxMsgHandlerThread.REQUEST_REMOVE_EXTRA_COMMONFIELD, new NxRequestLog(key, null, null));
    }

    /**
     * Filters may be set before initialization; they apply to every log built afterwards.
     */
    public boolean presetCommonFieldFilter(String key, NxLogFieldFilterType filterType) {
        NxLog.presetFieldFilter(key, filterType);
        return true;
    }

    private boolean enqueue(NxLog log) {
        return post(NxMsgHandlerThread.REQUEST_LOG, log);
    }

    private boolean post(int request, NxLog log) {
        if (!initialized || !NxStateManager.getInstance().isValidModule()) {
            NxLogcat.e("Analytics is not initialized or not valid, request : " + request);
            return false;
        }
        return NxMsgHandlerThread.getInstance().onHandledLog(request, log);
    }
}
