/*
 * A form with current, new and confirm password fields. On confirm it checks that all three are
 * filled, then hashes each field (which clears it) and compares the new and confirm hashes. It
 * then posts the change request with the e-mail as id, together with the mode. A server error is
 * shown by post and the form stays open; only a success finishes the form.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.nxarena.api.request.NXPArenaChangePasswordRequest;

/**
 * Replaces the password of an account whose login answered "password reset required" (mode 2):
 * the current password and a new one twice. Reports SUCCESS once changed.
 */
public class NXPArenaChangePasswordDialog extends NXPArenaFormDialog {

    /**
     * The mode is kept in the arguments and sent unchanged as the request's mode.
     */
    public static NXPArenaChangePasswordDialog newInstance(Activity activity, int mode, String email) {
        NXPArenaChangePasswordDialog dialog = new NXPArenaChangePasswordDialog();
        dialog.setArguments(createArguments(activity, email, mode));
        return dialog;
    }

    @Override
    protected void bindForm() {
        setForm(R.string.npres_auth_arena_change_password_title,
                String.format(getLocalizedString(R.string.npres_auth_arena_change_password_description), getEmail()),
                R.string.npres_auth_arena_change_password);
        showField(firstEdit, R.string.npres_auth_arena_current_password_hint, INPUT_PASSWORD);
        showField(secondEdit, R.string.npres_auth_arena_new_password_hint, INPUT_PASSWORD);
        showField(thirdEdit, R.string.npres_auth_arena_confirm_password_hint, INPUT_PASSWORD);
    }

    @Override
    protected void onConfirm() {
        if (!checkFilled(firstEdit, secondEdit, thirdEdit)) {
            return;
        }
        String password = hashPasswordField(firstEdit);
        String newPassword = hashPasswordField(secondEdit);
        // Equal text gives an equal SHA-512 hex, so comparing hashes works. By this point all
        // three fields have already been cleared by hashing, so after a mismatch the user must
        // type every field again.
        if (!newPassword.equals(hashPasswordField(thirdEdit))) {
            showError(getLocalizedString(R.string.npres_auth_arena_password_mismatch));
            return;
        }
        // The account's e-mail is sent as the request's id.
        post(new NXPArenaChangePasswordRequest(getEmail(), password, newPassword, getMode()),
                () -> finish(NXToyErrorCode.SUCCESS.getCode(), "password changed", null));
    }
}
