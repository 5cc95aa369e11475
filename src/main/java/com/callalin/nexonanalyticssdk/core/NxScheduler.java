/*
 * Schedules three kinds of background work on one shared pool of three threads: the log sender at
 * the worker's configured period, the Info_User log every five minutes and the summary log every
 * thirty minutes. Info_User and summary logs are not sent from here; they are queued on the
 * message handler thread as inner logs. The sender period lives in the worker and is changed
 * through setPeriod, whose priority gate lets a higher-priority setting hold against lower ones. A
 * running sender keeps its schedule until scheduleLogSender or startAllScheduler schedules it
 * again. The future fields are guarded by the instance monitor, while the static SENDER_LOCK keeps
 * sender runs from overlapping across every scheduler.
 */
package com.callalin.nexonanalyticssdk.core;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.infouser.NxInfoUser;
import com.callalin.nexonanalyticssdk.log.NxLog;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the log sender, the periodic Info_User log and the summary log on background threads.
 */
public class NxScheduler {
    /**
     * Log type of the summary log; sendSummary builds it with nxlogType false, unlike the
     * Info_User log.
     */
    public static final String SUMMARY_TYPE_NAME = "NXLog_Summary";
    /**
     * Keys read by setUpConfigInfo_TEST; a value that is not a Number is ignored.
     */
    public static final String KEY_TEST_SEND_LIMIT_COUNT = "sendlimitcount";
    public static final String KEY_TEST_SEND_PERIOD_MILLIS = "sendperiod";

    /**
     * Fixed-rate periods in milliseconds: 300000 for Info_User and 1800000 for the summary.
     */
    private static final long INFO_USER_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final long SUMMARY_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /** Shared by every scheduler of the process; the sender blocks one thread while idle. */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3, runnable -> {
        // Daemon threads never keep the process from exiting because of a pending schedule; every
        // pool thread gets the same name.
        Thread thread = new Thread(runnable, "NXA Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A cancelled sender may still be finishing a batch; the next one waits for it, since both
     * would share the database's batch buffers.
     */
    private static final Object SENDER_LOCK = new Object();

    /**
     * One worker per scheduler, so each rescheduled sender runs this same instance and its period
     * and limit survive a cancel.
     */
    private final NxLogSendWorker logSendWorker = new NxLogSendWorker();
    private ScheduledFuture<?> logSenderFuture;
    private ScheduledFuture<?> infoUserFuture;
    private ScheduledFuture<?> summaryFuture;
    /**
     * Priority of the last accepted period; it starts at 0, so the first setPeriod with a priority
     * of 0 or more is accepted.
     */
    private int periodPriority;

    public NxLogSendWorker getLogSendWorker() {
        return logSendWorker;
    }

    /**
     * Both keys are optional; the period is taken as milliseconds at PRIORITY_HIGH_LEVEL, and the
     * running sender schedule is not changed here.
     */
    public void setUpConfigInfo_TEST(Map<String, Object> config) {
        Object limit = config.get(KEY_TEST_SEND_LIMIT_COUNT);
        if (limit instanceof Number) {
            logSendWorker.setSendLimitCount(((Number) limit).intValue());
        }
        Object period = config.get(KEY_TEST_SEND_PERIOD_MILLIS);
        if (period instanceof Number) {
            setPeriod(((Number) period).longValue(), TimeUnit.MILLISECONDS, NxLogSendWorker.PRIORITY_HIGH_LEVEL);
        }
    }

    public long changePeriodToMillisTimeUnit(long period, TimeUnit timeUnit) {
        return timeUnit.toMillis(period);
    }

    /**
     * A period set with a lower priority than the current one is ignored.
     */
    public synchronized void setPeriod(long period, TimeUnit timeUnit, int priority) {
        // Equal priority is accepted, so the latest same-level call wins; after (10, SECONDS, 1),
        // a call of (5, SECONDS, 0) returns here and the 10-second period stays.
        if (period <= 0 || priority < periodPriority) {
            return;
        }
        periodPriority = priority;
        logSendWorker.setSenderPeriod(period);
        logSendWorker.setSendTimeType(timeUnit);
    }

    public synchronized void scheduleLogSender(long initialDelay, long period, TimeUnit timeUnit) {
        // Cancelling first keeps at most one sender future per scheduler.
        cancelLogSender();
        logSenderFuture = executor.scheduleAtFixedRate(() -> {
            // Held for the whole run, so a newly scheduled sender blocks here until an interrupted
            // earlier run returns.
            synchronized (SENDER_LOCK) {
                logSendWorker.run();
            }
        }, initialDelay, period, timeUnit);
    }

    /**
     * Interrupts a sender waiting for new logs.
     */
    public synchronized void cancelLogSender() {
        if (logSenderFuture != null) {
            // True interrupts the running thread; the other futures are cancelled with false, so a
            // run in progress finishes.
            logSenderFuture.cancel(true);
            logSenderFuture = null;
        }
    }

    public synchronized void startInfoUser(long delay) {
        // Replacing the future keeps a single Info_User schedule; a run already underway still
        // completes.
        if (infoUserFuture != null) {
            infoUserFuture.cancel(false);
        }
        infoUserFuture = executor.scheduleAtFixedRate(this::sendInfoUser, delay, INFO_USER_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The sender starts at once; the summary (which also covers what earlier starts left in the
     * database) goes out once per summary period.
     */
    public synchronized void startAllScheduler(boolean isFirstStart, long bootingTime) {
        NxLogcat.i("startAllScheduler(), first start : " + isFirstStart + ", booting time(ms) : " + bootingTime);
        // With delay 0, the first send attempt runs as soon as a pool thread is free, using the
        // worker's current period and unit.
        scheduleLogSender(0, logSendWorker.getSenderPeriod(), logSendWorker.getSendTimeType());
        // The first summary comes one full period after the start, not at once; the null check
        // stops a later start from adding a second schedule.
        if (isFirstStart && summaryFuture == null) {
            summaryFuture = executor.scheduleAtFixedRate(this::sendSummary, SUMMARY_PERIOD_MILLIS, SUMMARY_PERIOD_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
        // Info_User is scheduled only if its flag is already set when the schedulers start.
        if (NxInfoUser.getInstance().isScheduledInfoUserFlag()) {
            startInfoUser(0);
        }
    }

    public synchronized void cancelAll() {
        cancelLogSender();
        for (ScheduledFuture<?> future : new ScheduledFuture<?>[]{infoUserFuture, summaryFuture}) {
            if (future != null) {
                future.cancel(false);
            }
        }
        // Clearing the summary future lets the next first start schedule a fresh summary.
        infoUserFuture = null;
        summaryFuture = null;
    }

    private void sendInfoUser() {
        Map<String, Object> data = NxInfoUser.getInstance().getPeriodicInfoUserData();
        // The flag is checked on every run, so clearing it stops these logs without cancelling the
        // future.
        if (!NxInfoUser.getInstance().isScheduledInfoUserFlag() || data == null || data.isEmpty()) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        // A copy, so keys put after this run do not change the queued log.
        body.put(NxLogInfo.KEY_INFO_USER_BODY_TYPE, new HashMap<>(data));
        NxMsgHandlerThread.getInstance().enqueueInnerLog(new NxLog(NxLogInfo.KEY_INFO_USER_TYPE, body, true));
    }

    /**
     * Sends the counts tallied since the summary began (failed / requested / sent / deleted) and
     * starts a new summary period.
     */
    private void sendSummary() {
        try {
            NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
            long now = NxTimeManager.getInstance().getFixedCurrentTime();
            long beginTime = database.getSummaryBeginTime();
            // 0 means no begin time is stored yet; that first period then begins and ends now.
            if (beginTime == 0) {
                database.insertSummaryBeginTime(now);
                beginTime = now;
            }
            Map<String, Object> summary = database.popSummaryInfo();
            // Updated before the null check, so an empty period still moves the begin time: with
            // begin t and now t+30 min, the log spans t to t+30 and the next period starts at
            // t+30.
            database.updateSummaryBeginTime(now);
            if (summary == null) {
                return;
            }
            summary.put("summarybegintime", NxUtils.convertToTimeString(beginTime));
            summary.put("summaryendtime", NxUtils.convertToTimeString(now));
            NxMsgHandlerThread.getInstance().enqueueInnerLog(new NxLog(SUMMARY_TYPE_NAME, summary, false));
        } catch (NxDatabaseException e) {
            NxLogcat.e("sendSummary(), " + e);
            // STATE_ERROR is -1, which isValidModule treats as not valid; only NxDatabaseException
            // is caught, and an exception thrown out of a fixed-rate task ends its later runs.
            NxLogManager.getInstance().stopScheduler(NxStateManager.STATE_ERROR);
            NxExceptionManager.getInstance().writeException(e);
        }
    }
}
