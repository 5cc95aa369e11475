/*
 * Holds sender counters in a process-wide singleton; every method is synchronized on it, so the
 * sender thread and readers see consistent values.
 */
package com.callalin.nexonanalyticssdk.test;

/**
 * Counters of the log sender, kept for checks.
 */
public class NxTESTInfos {
    private long deletedLogCount;
    private int remainLogCount;
    private int sendTryLogCount;
    private boolean firstSendTryCompletedFlag;
    private boolean sendSuccess;
    private long sendCompletedLogCount;

    private NxTESTInfos() {
    }

    public static NxTESTInfos getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxTESTInfos INSTANCE = new NxTESTInfos();
    }

    /**
     * The add methods accumulate across sends, while the set methods keep only the last value
     * given.
     */
    public synchronized void addDeletedLogCount(long count) {
        deletedLogCount += count;
    }

    public synchronized void setRemainLogConunt(int count) {
        remainLogCount = count;
    }

    public synchronized void setSendTryLogCount(int count) {
        sendTryLogCount = count;
    }

    public synchronized boolean isFirstSendTryCompletedFlag() {
        return firstSendTryCompletedFlag;
    }

    public synchronized void setFirstSendTryCompletedFlag(boolean flag) {
        firstSendTryCompletedFlag = flag;
    }

    public synchronized void setSendSuccess(boolean success) {
        sendSuccess = success;
    }

    public synchronized void addSendCompletedLogCount(long count) {
        sendCompletedLogCount += count;
    }
}
