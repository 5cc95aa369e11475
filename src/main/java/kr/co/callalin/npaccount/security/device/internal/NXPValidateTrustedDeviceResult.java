/*
 * Carries the reply to a trusted-device validation request. Every constructor funnels into the
 * three-argument NXToyResult constructor. The nested ResultSet holds the parsed status and the
 * current and maximum device counts, and it starts as an empty instance so it is not null before
 * filling.
 */
package kr.co.callalin.npaccount.security.device.internal;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXPValidateTrustedDeviceResult extends NXToyResult {

    public NXPValidateTrustedDeviceResult(){
        this(0, "", "");
    }

    public NXPValidateTrustedDeviceResult(int res, String reason){
        this(res, reason, "");
    }

    public NXPValidateTrustedDeviceResult(int res, String reason, String contentJson){
        super(res, reason, contentJson);
    }

    public static class ResultSet extends NXClassInfo {
        public int status;
        public int currentDeviceCount;
        public int maxDeviceCount;
    }

    public ResultSet result = new ResultSet();
}
