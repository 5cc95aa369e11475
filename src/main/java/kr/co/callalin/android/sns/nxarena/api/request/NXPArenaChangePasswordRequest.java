package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Replaces the current password (both as SHA-512 hex) of an account that must change it.
 */
public class NXPArenaChangePasswordRequest extends NXToyRequest {

    public static final String PATH = "/account/change-password";

    public NXPArenaChangePasswordRequest(String id, String password, String newPassword, int mode) {
        super(NXPApplicationConfigInterface.ServerType.Arena, PATH, NXToyResult.class);
        putBody("id", id);
        putBody("password", password);
        putBody("new_password", newPassword);
        putBody("mode", mode);
    }
}
