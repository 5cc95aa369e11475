// Stand-in for the sign-in entry point of the Play services auth library (play-services-auth), which Maven
// Central does not serve: only the sign-in result API that the games plugin reads.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
    };

    private Auth() {
    }
}
