/*
 * Drains stored logs in batches and posts them to a collector URL built from static protocol and
 * host fields that all workers share. Each run() first trims storage to the database's limit, then
 * loads up to sendLimitCount logs for one log key, posts them and deletes them on success. A
 * failed post ends the run after a short sleep, leaving the logs stored. When no logs remain,
 * run() blocks in waitLogSender() until notifyLogSender(), which NxLogManager calls after each
 * insert, sets the shared flag under the same lock.
 */
package com.callalin.nexonanalyticssdk.core;

import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.stage.NxInternalStage;
import com.callalin.nexonanalyticssdk.network.NxNetwork;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.storage.NxDatabaseLogData;
import com.callalin.nexonanalyticssdk.test.NxTESTInfos;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NxLogSendWorker implements Runnable {

    /**
     * The most logs loaded per batch; setSendLimitCount() ignores values of zero or below.
     */
    private int sendLimitCount = 100;
    private boolean activeLogSender;
    /**
     * The current log key, read at the start of each run(). Any other key with no loadable logs is
     * treated as finished and deleted.
     */
    private long curLogKey = 0;
    public static String logProtocol = "https";
    public static String logSendHostUri = "log-collector.example";
    public static String logSendURLFormat = "%s://%s/client.all";
    /**
     * The priority of the last accepted setDomain() call. Example: after a call with 3, a call
     * with 2 returns false, while another call with 3 is accepted.
     */
    public static int priorityLevel = 0;
    public static int PRIORITY_LOW_LEVEL = 1;
    public static int PRIORITY_MIDDLE_LEVEL = 2;
    public static int PRIORITY_HIGH_LEVEL = 3;

    /**
     * Elapsed realtime at the start of the most recent run() of any worker, since the field is
     * static.
     */
    public static long executeTickTime;

    /**
     * Per instance, so each worker sends the first-success stage log once.
     */
    private boolean sendFirstlyOk;

    public static int retryDelayTime = 500;
    private long senderPeriod = 1000 * 60;
    private TimeUnit sendTimeType = TimeUnit.MILLISECONDS;

    private Object lock = new Object();

    public static boolean setDomain(String inputDomain, int requestPriority) {
        if (NxUtils.isNullOrEmpty(inputDomain)) {
            return false;
        }
        if (priorityLevel > requestPriority) {
            return false;
        }

        String newProtocol, domain;

        if (inputDomain.contains("://")) {
            String[] split = inputDomain.split("://");
            newProtocol = split[0];
            domain = split[1];

            if (!setProtocol(newProtocol)) {
                return false;
            }
        } else {
            domain = inputDomain;
        }

        // The priority is raised only once the domain is taken.
        priorityLevel = requestPriority;
        logSendHostUri = domain;
        return true;
    }

    /**
     * The comparison is case-sensitive, so "HTTPS" is rejected.
     */
    public static boolean setProtocol(String protocol) {
        if (NxUtils.isNullOrEmpty(protocol)) {
            return false;
        }
        if (protocol.equals("http") || protocol.equals("https")) {
            logProtocol = protocol;
            return true;
        }
        return false;
    }

    /**
     * The protocol and host are formatted into logSendURLFormat in that order, so changes to
     * either take effect on the next batch.
     */
    public static String getDomain() {
        return String.format(logSendURLFormat, logProtocol, logSendHostUri);
    }

    public void setSendLimitCount(int logCount) {
        if (logCount <= 0)
            return;
        this.sendLimitCount = logCount;
    }

    /**
     * Null is ignored and no range is checked. The value is written to a static field, so it
     * applies to every worker.
     */
    public void setRetryDelayTime(Integer longTime) {
        if (longTime == null) {
            return;
        }
        retryDelayTime = longTime;
    }

    public long getSenderPeriod() {
        return senderPeriod;
    }

    public void setSenderPeriod(long period) {
        this.senderPeriod = period;
    }

    public TimeUnit getSendTimeType() {
        return sendTimeType;
    }

    public void setSendTimeType(TimeUnit sendTimeType) {
        this.sendTimeType = sendTimeType;
    }

    /**
     * Each loop pass handles one batch: trim, load, post. A successful post continues to the next
     * batch. An empty store, a finished current key or a failed post ends the run.
     */
    @Override
    public void run() {
        NxLogcat.d("LogSenderWorker.run() start.");
        executeTickTime = SystemClock.elapsedRealtime();

        try {
            NxLogInfo logInfo = NxLogInfo.getInstance();
            NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
            NxNetwork network = NxNetwork.getInstance();
            NxTESTInfos testInfos = NxTESTInfos.getInstance();

            curLogKey = logInfo.getCurrentLogKey();

            long prevLogKey = 0;

            while (true) {
                // Cleared before the count, so a log stored after the count keeps the flag set
                // and waitLogSender() returns at once.
                synchronized (lock) {
                    setActiveLogSender(false);
                }
                int remainLogCount = database.getLogCount();
                int targetLogSaveCount = database.getStorageLimitCount();

                NxLogcat.d("Get Log count : " + remainLogCount);
                int deleteLogCount;
                long deletedLogCount;

                // After the wait returns, the run ends rather than rechecking the count.
                if (remainLogCount == 0) {
                    NxLogcat.d("Remain Log count is 0. Loop break.");
                    NxLogcat.d("Remain Log count is 0. wait logSender....");
                    waitLogSender();
                    break;
                }

                // Example: 1200 stored with a limit of 1000 gives deleteLogCount 200. Those rows
                // get summary type 4 and are deleted, and the count is then taken as 1000. Equal
                // counts give zero deletions.
                if (remainLogCount >= targetLogSaveCount) {
                    deleteLogCount = (remainLogCount - targetLogSaveCount);

                    NxLogcat.d("LogCount better than Limit Count. Will delete log Count : " + deleteLogCount);

                    List<NxDatabaseLogData> deleteLogInfos = database.getLogToDelete(deleteLogCount);

                    database.insertBulkSummaryInfo(deleteLogInfos, 4);

                    if (deleteLogInfos != null) {
                        deletedLogCount = database.deleteLog(deleteLogInfos);
                        NxLogcat.d("Deleted Log count : " + deletedLogCount);
                    } else {
                        deletedLogCount = 0;
                    }

                    NxLogcat.d("NxLogCreator is Deleted! NxLogCreator is only remained until " + targetLogSaveCount);

                    testInfos.addDeletedLogCount(deletedLogCount);
                    remainLogCount = targetLogSaveCount;
                }

                testInfos.setRemainLogConunt(remainLogCount);

                // A key of 0 means no key is chosen yet, so the oldest stored key is used.
                if (prevLogKey == 0) {
                    prevLogKey = database.getOldestLogKey();
                }

                NxLogcat.d("loaded Logkey : " + prevLogKey);

                // The calls that follow take no arguments, so getBulkLog(), getBulkNxLogType() and
                // getLogIds() read the batch loaded here.
                int loadEnqueueLogCount = database.loadNxLogInfo(prevLogKey, sendLimitCount);

                testInfos.setSendTryLogCount(loadEnqueueLogCount);

                // An empty batch under an older key means that key is exhausted, so it is deleted
                // and the loop starts over. Under the current key the run ends.
                if (loadEnqueueLogCount == 0) {
                    NxLogcat.d("Loaded Log Count 0.");
                    if (prevLogKey != curLogKey) {
                        database.deleteLogKey(prevLogKey);
                        NxLogcat.d("Loaded Log Key is previous Log Key.");
                        // start again from the oldest remaining log key
                        prevLogKey = 0;
                        continue;
                    }
                    break;
                }

                String requestedLog = database.getBulkLog();
                String sendURI = getDomain();

                NxLogcat.d("sending Address : " + sendURI);

                boolean isSendLog = network.postNxLog(requestedLog, sendURI);

                if (!testInfos.isFirstSendTryCompletedFlag()) {
                    testInfos.setFirstSendTryCompletedFlag(true);
                }

                testInfos.setSendSuccess(isSendLog);

                if (!sendFirstlyOk && isSendLog) {
                    NxLogcat.d("Succeeded to send NXLog for the first time.");
                    sendFirstlyOk = true;
                    NxInternalStage.getInstance().sendInternalStageLog(9, "Succeeded to send NXLog for the first time.");
                }

                // Only the rows whose IDs were loaded for this batch are deleted, so logs inserted
                // during the post stay queued for the next pass.
                if (isSendLog) {
                    // save log summary info
                    database.insertBulkSummaryInfo(database.getBulkNxLogType(), 3);
                    deletedLogCount = database.deleteLog(database.getLogIds());
                    NxLogcat.d("Log send Ok! So Transmitted Logs Delete! Deleted LogCount : " + deletedLogCount);
                    remainLogCount = database.getLogCount();
                    testInfos.addSendCompletedLogCount(deletedLogCount);
                    testInfos.setRemainLogConunt(remainLogCount);
                    continue;
                }

                // log 전송이 안되었을때 sleep
                try {
                    NxLogcat.d("Log not sent. delay sleeping.....time(ms) : " + retryDelayTime);
                    Thread.sleep(retryDelayTime);
                } catch (InterruptedException e) {
                    NxLogcat.e("Interrupt Exception : " + e.getMessage());
                }
                // Ending the run keeps failed logs stored for the next run instead of retrying in
                // a tight loop. An interrupt during the sleep also ends it.
                break;
            }
        } catch (NxDatabaseException ex) {
            NxLogcat.e("exception : " + ex.toString());
            NxLogManager.getInstance().stopScheduler(NxStateManager.STATE_ERROR);
            NxExceptionManager.getInstance().writeException(ex);
        } catch (Exception ex) {
            NxLogcat.e("NxLogSendWorker.run(), Error : " + ex.toString());
        }
        NxLogcat.d("LogSenderWorker.run() completed!");
    }


    /**
     * Waits only while the flag, cleared by run() before its count, is still unset: a
     * notifyLogSender() since then is not lost. There is no loop around wait(), so any
     * notifyAll() or spurious wakeup resumes the sender. An interrupt marks it active again.
     */
    public void waitLogSender() {
        NxLogcat.i("Wait LogSender!");
        try {
            synchronized (lock) {
                if (!isActiveLogSender())
                    lock.wait();
            }
        } catch (InterruptedException e1) {
            NxLogcat.e("waitLogSender(), " + e1.getMessage());
            setActiveLogSender(true);
        }
    }

    /**
     * If the worker is not waiting, the flag set here makes its next waitLogSender() return at
     * once. If run() later clears the flag first, its next count already includes the inserted
     * log.
     */
    public void notifyLogSender() {
        NxLogcat.i("Notify LogSender!");
        try {
            synchronized(lock) {
                setActiveLogSender(true);
                lock.notifyAll();
            }
        } catch (Exception e1) {
            NxLogcat.e("notifyLogSender(), " + e1.getMessage());
            setActiveLogSender(false);
        }
    }

    public boolean isActiveLogSender() {
        return activeLogSender;
    }

    public void setActiveLogSender(boolean activeLogSender) {
        this.activeLogSender = activeLogSender;
    }
}
