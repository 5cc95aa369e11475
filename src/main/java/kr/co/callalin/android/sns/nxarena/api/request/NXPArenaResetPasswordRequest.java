package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Sets a new password (SHA-512 hex) with a mailed code. Mode 1 also reactivates the account.
 */
public class NXPArenaResetPasswordRequest extends NXToyRequest {

    public static final String PATH = "/account/reset-password";

    public NXPArenaResetPasswordRequest(String email, String code, String newPassword, int mode) {
        super(NXPApplicationConfigInterface.ServerType.Arena, PATH, NXToyResult.class);
        putBody("email", email);
        putBody("code", code);
        putBody("new_password", newPassword);
        putBody("mode", mode);
    }
}
