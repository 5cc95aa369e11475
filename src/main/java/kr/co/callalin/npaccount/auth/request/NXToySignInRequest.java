/*
 * Builds the sign-in request to the Bolt server at /auth/sign-in, expecting a ToyLoginResult
 * reply. The credential is applied first. Then the id, password, both uuids, login type and
 * optional body are put into the request body.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;

/**
 * Signs in to the toy server with a provider id and the SHA-512 hex of the password.
 */
public class NXToySignInRequest extends NXToyRequest {

    public static final String PATH = "/auth/sign-in";

    public NXToySignInRequest(NXPAuthRequestCredential credential, String id, char[] password, String uuid,
                              String uuid2, int loginType, NXToySignInRequestOptionalBody optionalBody) {
        super(NXPApplicationConfigInterface.ServerType.Bolt, PATH, ToyLoginResult.class);
        credential.applyTo(this);
        putBody("id", id);
        // The char array is copied into a String for the body; the caller's array is not changed
        // here.
        putBody("password", new String(password));
        putBody("uuid", uuid);
        putBody("uuid2", uuid2);
        putBody("loginType", loginType);
        putBody("optional", optionalBody);
    }
}
