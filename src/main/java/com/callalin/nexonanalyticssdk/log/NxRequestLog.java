package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;
import com.callalin.nexonanalyticssdk.core.NxTimeManager;

import java.util.Map;

/**
 * A request to the handler thread (settings, scheduler control); never stored.
 */
public class NxRequestLog extends NxLog {
    private final String key;
    private final Object value;
    private final Map<String, Object> requestData;
    private final long createUpTime = NxTimeManager.getInstance().getCurrentUpTimestamp();

    public NxRequestLog(String key, Object value, Map<String, Object> requestData) {
        super("NXLog_Request", null, false);
        this.key = key;
        this.value = value;
        this.requestData = requestData;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, Object> getRequestData() {
        return requestData;
    }

    public long getCreateUpTime() {
        return createUpTime;
    }

    /**
     * Only an initialization starts the schedulers, so each start is a first start.
     */
    public boolean isFirstStartScheduler() {
        return true;
    }

    @Override
    public boolean createLog(NxLogInfo logInfo) {
        return false;
    }
}
