// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient: the sign-in intent is the platform's
// account chooser for this account type, and sign-out forgets the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
