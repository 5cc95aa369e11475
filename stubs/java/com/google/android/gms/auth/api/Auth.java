// Stand-in for com.google.android.gms.auth.api.Auth (the sign-in library is not on the class path here):
// only the sign-in result API that the games plugin reads.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
    };

    private Auth() {
    }
}
