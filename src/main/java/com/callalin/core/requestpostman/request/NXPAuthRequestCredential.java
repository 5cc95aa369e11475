package com.callalin.core.requestpostman.request;

/**
 * The signed-in user's npsn and token, put into the body of requests that need them.
 */
public class NXPAuthRequestCredential {

    private final long npsn;
    private final String npToken;

    public NXPAuthRequestCredential(long npsn, String npToken) {
        this.npsn = npsn;
        this.npToken = npToken;
    }

    public void applyTo(NXToyRequest request) {
        request.putBody("npsn", npsn);
        request.putBody("np_token", npToken);
    }
}
