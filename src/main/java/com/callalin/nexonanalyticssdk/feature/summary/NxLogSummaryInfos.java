package com.callalin.nexonanalyticssdk.feature.summary;

import java.util.HashMap;
import java.util.Map;

/**
 * Shapes the counts that NxDatabase.popSummaryInfo tallies.
 */
public class NxLogSummaryInfos {
    public static final String KEY_TOTAL = "total";
    public static final String KEY_LOG_TYPES = "logtypes";

    private NxLogSummaryInfos() {
    }

    public static NxLogSummaryInfos getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxLogSummaryInfos INSTANCE = new NxLogSummaryInfos();
    }

    /**
     * Puts {"total": n, "logtypes": {type: count}} under key; nothing when the total is 0.
     */
    public void checkAndSetSummary(Map<String, Integer> perType, Map<String, Object> out, String key, int total) {
        if (total <= 0) {
            return;
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put(KEY_TOTAL, total);
        summary.put(KEY_LOG_TYPES, perType);
        out.put(key, summary);
    }
}
