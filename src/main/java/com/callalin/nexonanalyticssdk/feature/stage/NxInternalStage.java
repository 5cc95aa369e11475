/*
 * Builds a stage log with the code and the comment in its body and queues it on the message
 * handler thread as an inner log; nothing is sent or stored directly here.
 */
package com.callalin.nexonanalyticssdk.feature.stage;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;
import com.callalin.nexonanalyticssdk.core.NxMsgHandlerThread;
import com.callalin.nexonanalyticssdk.log.NxLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own milestones (first log, first send, first login, database changes) as stage logs.
 */
public class NxInternalStage {

    private NxInternalStage() {
    }

    public static NxInternalStage getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxInternalStage INSTANCE = new NxInternalStage();
    }

    public void sendInternalStageLog(int code, String msg) {
        Map<String, Object> body = new HashMap<>();
        body.put(NxLogInfo.KEY_STAGE_CODE, code);
        body.put(NxLogInfo.KEY_COMMENT, msg);
        // nxlogType is false, the same as for the summary log.
        NxMsgHandlerThread.getInstance().enqueueInnerLog(new NxLog(NxLogInfo.KEY_STABILITY_TYPE, body, false));
    }
}
