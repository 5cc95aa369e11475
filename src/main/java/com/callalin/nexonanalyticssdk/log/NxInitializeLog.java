package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;

import java.util.Collections;
import java.util.Map;

/**
 * The first log of each start.
 */
public class NxInitializeLog extends NxLog {

    public NxInitializeLog() {
        super(NxLogInfo.KEY_INITIALIZE_TYPE,
                Collections.singletonMap("nxlogversion", NxLogInfo.VALUE_NXLOG_VERSION), false);
    }

    /**
     * Sender settings of a test start (see NxScheduler.setUpConfigInfo_TEST); no start here carries any.
     */
    public Map<String, Object> getTestConfig() {
        return null;
    }
}
