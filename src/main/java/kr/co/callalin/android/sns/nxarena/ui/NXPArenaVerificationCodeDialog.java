/*
 * Shows a single code field under a description that names the account's e-mail id. On confirm it
 * posts that id with the typed code, and the step that follows the request finishes with SUCCESS.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.nxarena.api.request.NXPArenaVerifyCodeRequest;

/**
 * Verifies an Arena account with the code that was mailed to it when its login asked for
 * verification. Reports SUCCESS once verified.
 */
public class NXPArenaVerificationCodeDialog extends NXPArenaFormDialog {

    public static NXPArenaVerificationCodeDialog newInstance(Activity activity, String emailId) {
        NXPArenaVerificationCodeDialog dialog = new NXPArenaVerificationCodeDialog();
        dialog.setArguments(createArguments(activity, emailId, 0));
        return dialog;
    }

    @Override
    protected void bindForm() {
        // The localized description is a format string, and its placeholder is filled with
        // getEmail().
        setForm(R.string.npres_auth_arena_verification_title,
                String.format(getLocalizedString(R.string.npres_auth_arena_verification_description), getEmail()),
                R.string.npres_auth_arena_verify);
        showField(firstEdit, R.string.npres_auth_arena_code_hint, INPUT_CODE);
    }

    @Override
    protected void onConfirm() {
        if (!checkFilled(firstEdit)) {
            return;
        }
        // Only the code is typed here; the e-mail id sent is getEmail(), not field input.
        post(new NXPArenaVerifyCodeRequest(getEmail(), getFieldText(firstEdit)),
                () -> finish(NXToyErrorCode.SUCCESS.getCode(), "verified", null));
    }
}
