/*
 * Carries either a user info or one extra key and value, never both, since each public constructor
 * passes nulls for the other form.
 */
package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.nexonanalyticssdk.core.NxLogInfo;

/**
 * A user change (login / logout) or a user extra field for the handler thread; never stored.
 */
public class NxUserInfoRequestLog extends NxLog {
    /**
     * Null when the log was made with the extra-field constructor.
     */
    private final NxUserInfo userInfo;
    private final String userInfoExtraKey;
    private final Object userInfoExtraValue;

    public NxUserInfoRequestLog(NxUserInfo userInfo) {
        this(userInfo, null, null);
    }

    public NxUserInfoRequestLog(String extraKey, Object extraValue) {
        this(null, extraKey, extraValue);
    }

    private NxUserInfoRequestLog(NxUserInfo userInfo, String extraKey, Object extraValue) {
        super("NXLog_UserInfo", null, false);
        this.userInfo = userInfo;
        this.userInfoExtraKey = extraKey;
        this.userInfoExtraValue = extraValue;
    }

    public NxUserInfo getUserInfo() {
        return userInfo;
    }

    public String getUserInfoExtraKey() {
        return userInfoExtraKey;
    }

    public Object getUserInfoExtraValue() {
        return userInfoExtraValue;
    }

    @Override
    public boolean createLog(NxLogInfo logInfo) {
        return false;
    }
}
