/*
 * Result handed to the trusted-device status listener: the NXToyResult error fields plus the
 * device status, which defaults to UNKNOWN. Both shorter constructors chain to the three-argument
 * one.
 */
package kr.co.callalin.npaccount.security.device.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;

public class NXPTrustedDeviceStatusResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet extends NXClassInfo {
        public NXPTrustedDeviceStatus status = NXPTrustedDeviceStatus.UNKNOWN;
    }

    /**
     * Code 0 with empty error texts; the status stays UNKNOWN until it is assigned.
     */
    public NXPTrustedDeviceStatusResult() {
        this(0, "", "");
    }

    public NXPTrustedDeviceStatusResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }

    public NXPTrustedDeviceStatusResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }
}
