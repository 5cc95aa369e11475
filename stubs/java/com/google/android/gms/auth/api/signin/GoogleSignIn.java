// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn, whose real client needs the device's sign-in
// service. Keeps the signed-in account in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {

    static final String ACCOUNT_TYPE = "com.google";

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The account of the last successful sign-in, null after sign-out.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
