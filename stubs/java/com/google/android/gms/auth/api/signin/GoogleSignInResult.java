// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult: the account signed in, or null when
// the sign-in did not succeed.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount signInAccount;

    GoogleSignInResult(GoogleSignInAccount signInAccount) {
        this.signInAccount = signInAccount;
    }

    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }
}
