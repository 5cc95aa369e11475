package com.callalin.nexonanalyticssdk.core;

import android.os.SystemClock;

/**
 * Log times are kept as monotonic stamps (elapsedRealtime); the wall-clock difference of each
 * start is stored with its log key, and their sum is the time written into a log.
 */
public class NxTimeManager {
    private final long startUpTime = SystemClock.elapsedRealtime();

    private NxTimeManager() {
    }

    public static NxTimeManager getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxTimeManager INSTANCE = new NxTimeManager();
    }

    public long getCurrentTimestamp() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Wall-clock time minus the monotonic stamp, stored as the time_diff of a log key.
     */
    public long getTimeDiff() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public long getFixedCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since the SDK was first used in this process.
     */
    public long getCurrentUpTimestamp() {
        return SystemClock.elapsedRealtime() - startUpTime;
    }
}
