/*
 * Wraps a list of crash dumps under the exception array key as the whole body of an Exception log.
 */
package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crashes recorded by NxExceptionManager, sent on the next start.
 */
public class NxExceptionLog extends NxLog {
    public static final String TYPE_NAME = "Exception";

    private final Map<String, Object> crashBody = new HashMap<>();

    public NxExceptionLog() {
        super(TYPE_NAME, null, false);
    }

    /**
     * False for a null or empty list, so the caller can skip the log; the list goes into the body
     * as given, not copied.
     */
    public boolean createLogBody(List<Map<String, Object>> crashDumps) {
        if (crashDumps == null || crashDumps.isEmpty()) {
            return false;
        }
        crashBody.put(NxExceptionManager.EXCEPTION_ARRAY_KEY, crashDumps);
        return true;
    }

    @Override
    protected Map<String, Object> createBody() {
        return crashBody;
    }
}
