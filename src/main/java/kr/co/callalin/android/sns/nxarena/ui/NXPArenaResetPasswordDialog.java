/*
 * A form with a code field and new and confirm password fields. The code is sent as trimmed plain
 * text, while both passwords are hashed and compared before the reset request is posted with the
 * e-mail and the mode. A server error stays shown in the open form; a success finishes it.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.nxarena.api.request.NXPArenaResetPasswordRequest;

/**
 * Sets a new password with the code mailed to the account. Mode 1 (reactivation) also reactivates
 * the account; MODE_FORGOT_PASSWORD (0) only replaces the password. Reports SUCCESS once set.
 */
public class NXPArenaResetPasswordDialog extends NXPArenaFormDialog {

    /**
     * Any other mode passed to newInstance goes to the server unchanged.
     */
    public static final int MODE_FORGOT_PASSWORD = 0;

    public static NXPArenaResetPasswordDialog newInstance(Activity activity, int mode, String email) {
        NXPArenaResetPasswordDialog dialog = new NXPArenaResetPasswordDialog();
        dialog.setArguments(createArguments(activity, email, mode));
        return dialog;
    }

    @Override
    protected void bindForm() {
        setForm(R.string.npres_auth_arena_reset_password_title,
                String.format(getLocalizedString(R.string.npres_auth_arena_reset_password_description), getEmail()),
                R.string.npres_auth_arena_reset_password);
        // INPUT_CODE opens a numeric keyboard for the mailed code.
        showField(firstEdit, R.string.npres_auth_arena_code_hint, INPUT_CODE);
        showField(secondEdit, R.string.npres_auth_arena_new_password_hint, INPUT_PASSWORD);
        showField(thirdEdit, R.string.npres_auth_arena_confirm_password_hint, INPUT_PASSWORD);
    }

    @Override
    protected void onConfirm() {
        if (!checkFilled(firstEdit, secondEdit, thirdEdit)) {
            return;
        }
        // Only the password fields are hashed and cleared, so after a mismatch the code field
        // keeps its text.
        String newPassword = hashPasswordField(secondEdit);
        if (!newPassword.equals(hashPasswordField(thirdEdit))) {
            showError(getLocalizedString(R.string.npres_auth_arena_password_mismatch));
            return;
        }
        // getFieldText trims the code; the code is not hashed.
        post(new NXPArenaResetPasswordRequest(getEmail(), getFieldText(firstEdit), newPassword, getMode()),
                () -> finish(NXToyErrorCode.SUCCESS.getCode(), "password reset", null));
    }
}
