/*
 * Collects an e-mail id, posts a send-code request for it, and then opens the reset-password
 * dialog for that same id. Its own result comes from that second dialog. bindForm sets up a single
 * e-mail field. onConfirm checks the field and passes showResetPasswordView to post as the step
 * that follows the request. A progress dialog stays up from the moment the reset dialog is created
 * until that dialog reports back.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.nxarena.api.request.NXPArenaSendCodeRequest;

/**
 * Forgot password: mails a code to the e-mail id entered here, then opens the reset-password form
 * for it. Once the new password is set it reports SUCCESS with the e-mail id under KEY_EMAIL_ID;
 * closing either form reports 90203.
 */
public class NXPArenaSendCodeDialog extends NXPArenaFormDialog {

    private static final String KEY_EMAIL_ID = "KEY_EMAIL_ID";

    public static NXPArenaSendCodeDialog newInstance(Activity activity) {
        NXPArenaSendCodeDialog dialog = new NXPArenaSendCodeDialog();
        dialog.setArguments(createArguments(activity, null, 0));
        return dialog;
    }

    @Override
    protected void bindForm() {
        setForm(R.string.npres_auth_arena_send_code_title,
                getLocalizedString(R.string.npres_auth_arena_send_code_description),
                R.string.npres_auth_arena_send_code);
        showField(firstEdit, R.string.npres_auth_arena_email_hint, INPUT_EMAIL);
    }

    @Override
    protected void onConfirm() {
        // Nothing is posted while the field fails checkFilled.
        if (!checkFilled(firstEdit)) {
            return;
        }
        // The text is read once and captured by the lambda, so the reset form gets the address
        // that was sent, even if the field is edited afterwards.
        String email = getFieldText(firstEdit);
        post(new NXPArenaSendCodeRequest(email, getLocale()), () -> showResetPasswordView(email));
    }

    private void showResetPasswordView(String email) {
        // The progress dialog is dismissed only inside the result listener below, so it covers the
        // whole time the reset form is open.
        showProgressDialog();
        Activity activity = getActivity();
        NXPArenaResetPasswordDialog resetPasswordDialog = NXPArenaResetPasswordDialog.newInstance(activity,
                NXPArenaResetPasswordDialog.MODE_FORGOT_PASSWORD, email);
        resetPasswordDialog.setResultListener((errorCode, errorText, resultBundle) -> {
            dismissProgressDialog();
            // Only RESULT_CLOSED and SUCCESS finish this dialog. Any other code dismisses the
            // progress dialog but leaves this dialog open.
            if (errorCode == RESULT_CLOSED) {
                finish(RESULT_CLOSED, errorText, null);
            } else if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_EMAIL_ID, email);
                finish(errorCode, errorText, bundle);
            }
        });
        // The string passed here is the tag the reset dialog is shown under.
        resetPasswordDialog.showDialog(activity, "NXPArenaResetPasswordDialog");
    }
}
