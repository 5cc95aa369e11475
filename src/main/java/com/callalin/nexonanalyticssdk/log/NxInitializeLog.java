package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;

import java.util.Collections;
import java.util.Map;

/**
 * The first log of each start.
 */
public class NxInitializeLog extends NxLog {
    private final Map<String, Object> testConfig;

    /**
     * @param testConfig sender settings for a test start (see NxScheduler.setUpConfigInfo_TEST), or null
     */
    public NxInitializeLog(Map<String, Object> testConfig) {
        super(NxLogInfo.KEY_INITIALIZE_TYPE,
                Collections.singletonMap("nxlogversion", NxLogInfo.VALUE_NXLOG_VERSION), false);
        this.testConfig = testConfig;
    }

    public Map<String, Object> getTestConfig() {
        return testConfig;
    }
}
