package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * New-post count of the user's community, as the board server reports it.
 */
public class NXPCommunityAlarmInfoResult extends NXToyResult {

    public AlarmInfo result;

    public static class AlarmInfo {
        public int newRecordNum;
    }

    public NXPCommunityAlarmInfoResult() {
    }

    public NXPCommunityAlarmInfoResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }
}
