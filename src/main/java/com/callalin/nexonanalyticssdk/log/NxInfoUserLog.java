package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;

/**
 * A key assigned to the periodic Info_User data; the handler thread files it, never stored.
 */
public class NxInfoUserLog extends NxLog {
    private final String infoUserKey;
    private final Object infoUserValue;

    public NxInfoUserLog(String key, Object value) {
        super(NxLogInfo.KEY_INFO_USER_TYPE, null, true);
        this.infoUserKey = key;
        this.infoUserValue = value;
    }

    public String getInfoUserKey() {
        return infoUserKey;
    }

    public Object getInfoUserValue() {
        return infoUserValue;
    }

    @Override
    public boolean createLog(NxLogInfo logInfo) {
        return false;
    }
}
