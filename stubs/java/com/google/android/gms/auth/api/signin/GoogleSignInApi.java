// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi: turns the result of the sign-in intent
// (an account chooser) into a sign-in result.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

public interface GoogleSignInApi {

    /**
     * Null without an intent; an unsuccessful result when no account was chosen. A chosen account
     * becomes the signed-in account.
     */
    default GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.trim().isEmpty()) {
            return new GoogleSignInResult(null);
        }
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        Account account = new Account(name, type == null ? GoogleSignIn.ACCOUNT_TYPE : type);
        GoogleSignInAccount signInAccount = GoogleSignInAccount.fromAccount(account);
        GoogleSignIn.setSignedInAccount(signInAccount);
        return new GoogleSignInResult(signInAccount);
    }
}
