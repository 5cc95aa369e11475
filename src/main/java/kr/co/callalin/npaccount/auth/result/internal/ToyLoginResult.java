package kr.co.callalin.npaccount.auth.result.internal;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Reply of the sign-in request. Which ResultSet fields are set depends on the error code.
 */
public class ToyLoginResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public long npSN;
        public String npToken;
        public String memberId;
        public int memberType;
        /** Seconds until a withdrawal in progress completes. */
        public long withdrawExpiresIn;
    }
}
