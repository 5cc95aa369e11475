package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Asks the Arena server to mail a reactivation code to an account that must be reactivated.
 */
public class NXPSendEmailForUnprotectNUserRequest extends NXToyRequest {

    public static final String PATH = "/account/send-reactivation-email";

    public NXPSendEmailForUnprotectNUserRequest(String email, String locale) {
        super(NXPApplicationConfigInterface.ServerType.Arena, PATH, NXToyResult.class);
        putBody("email", email);
        putBody("locale", locale);
    }
}
