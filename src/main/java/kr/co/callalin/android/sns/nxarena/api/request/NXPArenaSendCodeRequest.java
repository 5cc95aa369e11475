package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Asks the Arena server to mail a password-reset code to the account with this e-mail id.
 */
public class NXPArenaSendCodeRequest extends NXToyRequest {

    public static final String PATH = "/account/send-code";

    public NXPArenaSendCodeRequest(String email, String locale) {
        super(NXPApplicationConfigInterface.ServerType.Arena, PATH, NXToyResult.class);
        putBody("email", email);
        putBody("locale", locale);
    }
}
