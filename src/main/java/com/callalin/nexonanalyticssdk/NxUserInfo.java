package com.callalin.nexonanalyticssdk;

import java.util.Objects;

/**
 * The logged-in user whose fields go into every log.
 */
public class NxUserInfo {
    public long npsn;
    public long nexonSn;
    public String umk;
    public int tpaType;
    public String accountNo;
    public String sessionId;

    public NxUserInfo() {
    }

    /**
     * A copy, so a caller that keeps changing its own instance does not change the stored one.
     */
    public NxUserInfo(NxUserInfo other) {
        npsn = other.npsn;
        nexonSn = other.nexonSn;
        umk = other.umk;
        tpaType = other.tpaType;
        accountNo = other.accountNo;
        sessionId = other.sessionId;
    }

    public boolean isEquals(NxUserInfo other) {
        return other != null && npsn == other.npsn && nexonSn == other.nexonSn && tpaType == other.tpaType
                && Objects.equals(umk, other.umk) && Objects.equals(accountNo, other.accountNo)
                && Objects.equals(sessionId, other.sessionId);
    }
}
