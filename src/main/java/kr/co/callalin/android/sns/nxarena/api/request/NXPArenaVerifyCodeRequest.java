/*
 * Builds an Arena server request to /account/verify whose body holds the account's e-mail and the
 * mailed code, with an NXToyResult as its result.
 */
package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Verifies an account with the code mailed to it.
 */
public class NXPArenaVerifyCodeRequest extends NXToyRequest {

    public static final String PATH = "/account/verify";

    public NXPArenaVerifyCodeRequest(String email, String code) {
        super(NXPApplicationConfigInterface.ServerType.Arena, PATH, NXToyResult.class);
        putBody("email", email);
        putBody("code", code);
    }
}
