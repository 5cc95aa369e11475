/*
 * Turns log objects into stored database rows and wakes the background sender, and also keeps the
 * user, common-body and extra-common-field state that later logs are built from. initialize() must
 * run first: it assigns the database, scheduler and logInfo fields, and enqueueCoreLog() refuses
 * to store anything while the scheduler or database is null. Every enqueue path ends in
 * enqueueCoreLog(). That method records a summary row for the log type, builds the log from
 * NxLogInfo, inserts it under the current log key and then calls notifyLogSender() on the
 * scheduler's worker. A database failure anywhere in that path is written to NxExceptionManager
 * and stops the scheduler in the error state, and the next initialize() enqueues those stored
 * exceptions as logs.
 */
package com.callalin.nexonanalyticssdk.core;

import android.content.Context;

import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.infouser.NxInfoUser;
import com.callalin.nexonanalyticssdk.feature.stage.NxInternalStage;
import com.callalin.nexonanalyticssdk.log.NxExceptionLog;
import com.callalin.nexonanalyticssdk.log.NxInfoUserLog;
import com.callalin.nexonanalyticssdk.log.NxInitializeLog;
import com.callalin.nexonanalyticssdk.log.NxLog;
import com.callalin.nexonanalyticssdk.log.NxRequestLog;
import com.callalin.nexonanalyticssdk.log.NxSystemSnapshotLog;
import com.callalin.nexonanalyticssdk.log.NxUserInfoRequestLog;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NxLogManager {

    /**
     * The three fields below are null until initialize() assigns them; setUserInfo() uses logInfo
     * without a null check, so it needs initialize() to have run.
     */
    private NxDatabase database;
    private NxScheduler scheduler;
    private NxLogInfo logInfo;

    private NxLogManager() {

    }

    public static NxLogManager getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance() first touches this class, and JVM class
     * initialization makes that creation happen once even under concurrent first calls.
     */
    private static class Singleton {
        private static final NxLogManager INSTANCE = new NxLogManager();
    }

    /**
     * Calling scheduler here is fine because initialize() assigns it before any early return.
     */
    public void initialize_TEST(NxInitializeLog initLog) {
        initialize(initLog);

        if (initLog.getTestConfig() != null) {
            NxLogcat.d("Set Initialize Test Config!");
            scheduler.setUpConfigInfo_TEST(initLog.getTestConfig());
        }
    }

    /**
     * The fields are assigned before the init log is enqueued, because enqueueCoreLog() returns
     * false while the scheduler or database is null.
     */
    public void initialize(NxInitializeLog initLog) {
        NxLogcat.d("LogManager init!");
        Context context = NxContextManager.getInstance().getContext();
        database = NxDatabase.getInstance(context);
        scheduler = new NxScheduler();
        logInfo = NxLogInfo.getInstance();

        loadAdIdAndAppSetId(context);

        // The init log is the first log enqueued. If it is rejected by an invalid module, a failed
        // summary insert, failed creation or a database exception, the stage log and the replay of
        // stored exceptions are both skipped.
        boolean enqueueCheck = enqueueCoreLog(initLog);
        NxLogcat.d("enqueue success : " + enqueueCheck);
        if (!enqueueCheck) {
            return;
        }
        NxInternalStage.getInstance().sendInternalStageLog(6, "The NXLog enqueued for the first time.");

        enqueueExceptionLogs();

        NxLogcat.i("Initialize Completed!");
    }

    /**
     * A load is triggered only when the stored value is exactly "NotLoaded"; null or any other
     * stored value is left alone.
     */
    public void loadAdIdAndAppSetId(Context context) {
        String storedAdid = NxLogInfo.getInstance().getAdid();
        if (storedAdid != null && storedAdid.equals("NotLoaded")) {
            NxLogInfo.getInstance().loadADID(context);
        }

        String storedAppSetId = NxLogInfo.getInstance().getAppSetId();
        if (storedAppSetId != null && storedAppSetId.equals("NotLoaded")) {
            NxLogInfo.getInstance().loadAppSetId(context);
        }
    }

    /**
     * Each stored entry is parsed as a JSON list of field maps. A malformed entry, or one whose
     * body cannot be built, is logged or dropped so that the remaining entries still enqueue. A
     * null result from readException() means there is nothing to replay.
     */
    public void enqueueExceptionLogs() {
        List<String> exceptionSet = NxExceptionManager.getInstance().readException();
        if (exceptionSet == null) {
            return;
        }

        for (String exception : exceptionSet) {
            try {
                List<Map<String, Object>> customFields = NxUtils.fromListJson(exception);
                NxExceptionLog exceptionLog = new NxExceptionLog();
                if (exceptionLog.createLogBody(customFields)) {
                    enqueueCoreLog(exceptionLog);
                }
            } catch (Exception e) {
                NxLogcat.e("enqueueExceptionLog(), " + e.toString() + ", exception:" + exception);
            }
        }
    }

    /**
     * A null user in the request means logout: the user is cleared, the identifier is reloaded,
     * and the periodic and extra data are wiped. Otherwise the new user is compared with the
     * stored one and applied only when they differ.
     */
    public void setUserInfo(NxUserInfoRequestLog userInfoRequestLog) {
        NxUserManager userMgr = NxUserManager.getInstance();

        NxUserInfo nxUserInfo = userInfoRequestLog.getUserInfo();

        if (nxUserInfo == null) {
            NxLogcat.i("Current User Info is Null, Remove User Info!");
            userMgr.setUserInfo(null);
            logInfo.loadResourceUserIdentifier();
            NxInfoUser.getInstance().clearPeriodicInfoUser();
            userMgr.clearUserExtraInfo();
            return;
        }

        // Example: with no previous user, isEquals stays false, so the new user is applied. The
        // first-login stage log is sent only while isFirstLogin() is false, and the flag is then
        // set.
        NxUserInfo userInfo =  userMgr.getUserInfo();
        boolean isEquals = false;
        if (userInfo == null) {
            if (!userMgr.isFirstLogin()) {
                NxInternalStage.getInstance().sendInternalStageLog(10, "Account Login for the first time.");
                userMgr.setFirstLogin(true);
            }
            NxLogcat.i("Prev UserInfo is Null!");
        } else {
            isEquals = userInfo.isEquals(nxUserInfo);
        }

        if (!isEquals) {
            NxLogcat.i("Change User Info!");
            Context context = NxContextManager.getInstance().getContext();
            loadAdIdAndAppSetId(context);
            userMgr.clearUserExtraInfo();
            NxInfoUser.getInstance().clearPeriodicInfoUser();

            // The user is stored before loadResourceUserIdentifier() runs, so the identifier is
            // read from the new user. The extra and periodic data were already cleared, so nothing
            // carries over from the old account.
            userMgr.setUserInfo(nxUserInfo);
            logInfo.loadResourceUserIdentifier();
        }
    }

    /**
     * Only non-empty String values go through parseToMultiCollection(). Empty strings and
     * non-String values are stored unchanged. A false return from setUserExtraInfo() is only
     * logged.
     */
    public void setUserExtraInfo(NxUserInfoRequestLog userInfoExtraLog) {
        String key = userInfoExtraLog.getUserInfoExtraKey();
        Object value = userInfoExtraLog.getUserInfoExtraValue();

        NxLogcat.i("User Extra Key : " + key + ", Value : " + value);

        if (value instanceof String) {
            String stringValue = (String)value;
            if (!stringValue.isEmpty()) {
                value = NxUtils.parseToMultiCollection(stringValue);
            }
        }
        if (!NxUserManager.getInstance().setUserExtraInfo(key, value)) {
            NxLogcat.e("Can't set Extra User Info. Because UserInfo is empty.");
        }
    }

    /**
     * The value must be a String or null, because of the cast. A null or empty value removes the
     * key, and any other value replaces it. The map is written back even when nothing changed.
     * Example: key "a" with value "" removes "a".
     */
    public void setExtraBodyCommonInfo(NxRequestLog extraBodyLog) {
        String key = extraBodyLog.getKey();
        String value = (String)extraBodyLog.getValue();

        if (key == null || key.isEmpty()) {
            return;
        }

        Map<String, String> commonBodyInfo = NxLogInfo.getInstance().getCommonBodyInfo();
        if (commonBodyInfo == null) {
            commonBodyInfo = new HashMap<>();
        }

        if (value == null || value.isEmpty()) {
            if (commonBodyInfo.containsKey(key)) {
                NxLogcat.i("Common Body Key : " + key + ", Remove!");
                commonBodyInfo.remove(key);
            }
        } else {
            commonBodyInfo.put(key, value);
            NxLogcat.i("Set Common Body Key : " + key + ", Value : " + value);
        }
        NxLogInfo.getInstance().setCommonBodyInfo(commonBodyInfo);
    }

    public void enqueueLog(NxLog nxlogInfoCreator) {
        enqueueCoreLog(nxlogInfoCreator);
    }

    /**
     * The summary row is written before the failure check. So a log whose summary type is
     * SUMMARY_TYPE_FAILED is still counted, yet returns false and is never stored.
     */
    public boolean checkAndInsertSummaryType(NxLog nxLogCreator) {
        String typeName = nxLogCreator.getTypeName();
        int collectType = nxLogCreator.getSummaryType();
        if (!insertDatabaseSummaryInfo(typeName, collectType)) {
            return false;
        }
        return collectType != NxLog.SUMMARY_TYPE_FAILED;
    }

    /**
     * The snapshot body is filled from the current context before the common pipeline runs.
     */
    public void enqueueSystemInfoLog(NxSystemSnapshotLog systemSnapshotLog) {
        systemSnapshotLog.createSystemSnapshotBody(NxContextManager.getInstance().getContext());
        enqueueCoreLog(systemSnapshotLog);
    }

    /**
     * The first call, made while the flag is unset, creates a fresh concurrent map holding this
     * single entry, sets the flag and starts the info-user schedule with zero delay. Later calls
     * only add to that map. If the scheduler is null, the data is stored but nothing is started.
     */
    public void startPeriodicInfoUser(NxInfoUserLog periodicLog) {
        String key = periodicLog.getInfoUserKey();
        Object value = periodicLog.getInfoUserValue();

        if (value instanceof String) {
            String stringValue = (String)value;
            if (!stringValue.isEmpty()) {
                value = NxUtils.parseToMultiCollection(stringValue);
                NxLogcat.i("assign Value Key : " + key + ", Value : " + value);
            }
        }

        if (NxInfoUser.getInstance().isScheduledInfoUserFlag()) {
            NxInfoUser.getInstance().putInfoUserData(key, value);
        } else {
            Map<String, Object> newInfoUserData = new ConcurrentHashMap<>();
            newInfoUserData.put(key, value);
            NxInfoUser.getInstance().setPeriodicInfoUserData(newInfoUserData);
            NxInfoUser.getInstance().setScheduledInfoUserFlag(true);
            if (scheduler != null) {
                scheduler.startInfoUser(0L);
            }
        }
    }

    public void enqueueInnerLog(NxLog innerLog) {
        if (!NxStateManager.getInstance().isValidModule()) {
            return;
        }
        enqueueCoreLog(innerLog);
    }

    /**
     * Synchronized so that concurrent callers do not interleave the summary, creation and insert
     * steps on this instance. The summary step runs before createLog(), so a log that then fails
     * creation has already been counted.
     */
    public synchronized boolean enqueueCoreLog(NxLog nxLogCreator) {
        if (!NxStateManager.getInstance().isValidModule()) {
            return false;
        }

        try {
            if (scheduler == null) {
                NxLogcat.e("EnqueueCoreLog(), Scheduler is Null!");
                return false;
            }

            if (database == null) {
                NxLogcat.e("EnqueueCoreLog(), Database is Null!");
                return false;
            }

            if (!checkAndInsertSummaryType(nxLogCreator)) {
                NxLogcat.e("Summary Type save fail!");
                return false;
            }

            if (!nxLogCreator.createLog(NxLogInfo.getInstance())) {
                NxLogcat.e("log creation Fail! type : " + nxLogCreator.toString());
                return false;
            }

            long logCreatedTime = NxTimeManager.getInstance().getCurrentTimestamp();

            NxLogcat.i("Log Type : " + nxLogCreator.getTypeName() + ", log time : " + logCreatedTime);
            // The row is tagged with the current log key; the send worker loads batches by key and
            // compares against this key.
            database.insertLog(nxLogCreator.getLogToString(), logInfo.getCurrentLogKey(), logCreatedTime, nxLogCreator.getTypeName(), nxLogCreator.isNxlogType());

            // The notify comes after the insert, so the woken sender's count already includes this
            // row.
            scheduler.getLogSendWorker().notifyLogSender();

        } catch (NxDatabaseException ex) {
            NxExceptionManager.getInstance().writeException(ex);
            stopScheduler(NxStateManager.STATE_ERROR);
            NxLogcat.i("Exception in EnqueueCoreLog, exception : " + ex.toString());
            return false;
        }
        return true;
    }

    public boolean insertDatabaseSummaryInfo(String typeName, int collectType) {
        if (!NxStateManager.getInstance().isValidModule()) {
            return false;
        }

        if (database == null) {
            NxLogcat.e("insertDatabaseSummaryInfo(), Database is Null!");
            return false;
        }
        try {
            database.insertSummaryInfo(typeName, collectType);
        } catch (NxDatabaseException ex) {
            stopScheduler(NxStateManager.STATE_ERROR);
            NxExceptionManager.getInstance().writeException(ex);
            return false;
        }

        return true;
    }

    /**
     * The value must be a String or null. Unlike setExtraBodyCommonInfo(), a null or empty value
     * leaves an existing key in place; removal goes through removeExtraCommonField().
     */
    public void setExtraCommonField(NxRequestLog extraCommonInfoRequestLog) {
        String key = extraCommonInfoRequestLog.getKey();
        String value = (String)extraCommonInfoRequestLog.getValue();

        if (key == null || key.isEmpty()) {
            return;
        }

        Map<String, Object> extraCommonFieldInfo = NxLogInfo.getInstance().getExtraCommonFieldInfo();
        if (extraCommonFieldInfo == null) {
            extraCommonFieldInfo = new ConcurrentHashMap<>();
        }

        if (value == null || value.isEmpty()) {
            return;
        }

        extraCommonFieldInfo.put(key, value);
        NxLogcat.i("Set Extra Common Field Key : " + key + ", Value : " + value);

        NxLogInfo.getInstance().setExtraCommonFieldInfo(extraCommonFieldInfo);
    }

    /**
     * The key is removed from the map returned by getExtraCommonFieldInfo(), and
     * setExtraCommonFieldInfo() is not called afterwards.
     */
    public void removeExtraCommonField(NxRequestLog extraCommonInfoRequestLog) {
        String key = extraCommonInfoRequestLog.getKey();
        if (key == null || key.isEmpty()) {
            return;
        }
        Map<String, Object> extraCommonFieldInfo = NxLogInfo.getInstance().getExtraCommonFieldInfo();
        if (extraCommonFieldInfo == null) {
            return;
        }
        extraCommonFieldInfo.remove(key);
        NxLogcat.i("Remove Extra Common Field Key : " + key);
    }

    /**
     * The sender is cancelled before the request data is checked, so a request with null data
     * leaves it cancelled. The data must hold "external_period" as a Long and "external_timeunit"
     * as a TimeUnit. The converted period is used as both the initial delay and the repeat period,
     * so the first send comes one full period after the restart.
     */
    public void restartLogSender(NxRequestLog requestRestartLog) {
        if (scheduler == null) {
            return;
        }
        scheduler.cancelLogSender();

        Map<String, Object> requestData = requestRestartLog.getRequestData();
        if (requestData == null) {
            return;
        }

        long externalPeriod = (Long)requestData.get("external_period");
        TimeUnit externalTimeUnit = (TimeUnit)requestData.get("external_timeunit");

        long srcPeriod = scheduler.changePeriodToMillisTimeUnit(externalPeriod, externalTimeUnit);

        TimeUnit targetTimeUnit = TimeUnit.MILLISECONDS;
        scheduler.setPeriod(srcPeriod, targetTimeUnit, NxLogSendWorker.PRIORITY_LOW_LEVEL);
        scheduler.scheduleLogSender(srcPeriod, srcPeriod, targetTimeUnit);
        NxLogcat.i("restartLogSender(), LogSender scheduling, TimeUnit : " + targetTimeUnit + ", Period : " + srcPeriod);
    }

    /**
     * The state is set to 4 before all schedulers start. With a null scheduler, neither step runs.
     */
    public void startScheduler(NxRequestLog requestLog) {
        if (scheduler == null) {
            return;
        }
        NxStateManager.getInstance().setCurrentState(4);
        long bootingTime = requestLog.getCreateUpTime();
        boolean isFirstStart = requestLog.isFirstStartScheduler();
        scheduler.startAllScheduler(isFirstStart, bootingTime);
        NxLogcat.i("Started All Scheduler!!");
    }

    /**
     * Only states up to 3 are accepted, so the 4 set by startScheduler() cannot be passed here.
     * The state is changed before the tasks are cancelled.
     */
    public void stopScheduler(int state) {
        if (state > 3) {
            NxLogcat.e("State setting error. you must set stop and shutdown state.");
            return;
        }
        NxStateManager.getInstance().setCurrentState(state);
        if (scheduler != null) {
            scheduler.cancelAll();
        }
    }

    /**
     * Returns null until initialize() has run.
     */
    public NxScheduler getScheduler() {
        return scheduler;
    }

}
