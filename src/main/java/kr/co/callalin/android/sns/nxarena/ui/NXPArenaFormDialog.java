package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.npaccount.R;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Base of the small Arena forms opened from the login dialog: a title, a message, up to three
 * fields, an error text, a confirm button and a close button. A form posts its request to the
 * Arena server and reports one result; closing it reports RESULT_CLOSED (90203).
 */
public abstract class NXPArenaFormDialog extends NPDialogBase {

    public static final int RESULT_CLOSED = 90203;

    static final int INPUT_EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    static final int INPUT_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    static final int INPUT_CODE = InputType.TYPE_CLASS_NUMBER;

    private static final String KEY_EMAIL = "email";
    private static final String KEY_MODE = "mode";

    private NPAuthListener resultListener;
    private View form;
    private TextView errorText;
    protected EditText firstEdit;
    protected EditText secondEdit;
    protected EditText thirdEdit;

    static Bundle createArguments(Activity activity, String email, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_EMAIL, email);
        bundle.putInt(KEY_MODE, mode);
        return bundle;
    }

    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }

    /** Sets the title, message, button text and the fields this form shows. */
    protected abstract void bindForm();

    /** Called by the confirm button with the error text cleared. */
    protected abstract void onConfirm();

    @Override
    public View createView() {
        form = View.inflate(applicationContext, R.layout.nxp_nexon_arena_form_view, null);
        errorText = form.findViewById(R.id.arena_form_error);
        firstEdit = form.findViewById(R.id.arena_form_first_edit);
        secondEdit = form.findViewById(R.id.arena_form_second_edit);
        thirdEdit = form.findViewById(R.id.arena_form_third_edit);
        form.findViewById(R.id.arena_form_close_button).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onBackPressed();
            }
        });
        form.findViewById(R.id.arena_form_confirm_button).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                showError(null);
                onConfirm();
            }
        });
        bindForm();
        return form;
    }

    @Override
    public void onBackPressed() {
        // Ignored while a request or a follow-up form is open, like the login dialog.
        if (isShowingProgressDialog()) {
            return;
        }
        invokeResult(RESULT_CLOSED, "user close", null);
        super.onBackPressed();
    }

    protected String getEmail() {
        return getArguments().getString(KEY_EMAIL);
    }

    protected int getMode() {
        return getArguments().getInt(KEY_MODE);
    }

    protected String getLocalizedString(@StringRes int resId) {
        return NXLocalizedString.getText(applicationContext, getLocale(), resId);
    }

    protected String getLocale() {
        return NXToyCommonPreferenceController.getInstance().getLocale();
    }

    protected void setForm(@StringRes int titleResId, String message, @StringRes int confirmResId) {
        ((TextView) form.findViewById(R.id.arena_form_title)).setText(getLocalizedString(titleResId));
        ((TextView) form.findViewById(R.id.arena_form_message)).setText(message);
        ((Button) form.findViewById(R.id.arena_form_confirm_button)).setText(getLocalizedString(confirmResId));
    }

    protected void showField(EditText field, @StringRes int hintResId, int inputType) {
        field.setHint(getLocalizedString(hintResId));
        field.setInputType(inputType);
        // A password input type switches the field to a monospace face; keep the form's face.
        field.setTypeface(Typeface.DEFAULT);
        field.setVisibility(View.VISIBLE);
    }

    protected void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /** False (with an error shown) when one of the fields is empty. */
    protected boolean checkFilled(EditText... fields) {
        for (EditText field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                showError(getLocalizedString(R.string.npres_auth_arena_fill_in_fields));
                return false;
            }
        }
        return true;
    }

    protected static String getFieldText(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * SHA-512 hex of a password field, hashed as the login dialog hashes its password. The field
     * and the copies of its characters are cleared.
     */
    protected static String hashPasswordField(EditText field) {
        Editable editable = field.getText();
        char[] chars = NXCharUtil.getChars(editable);
        editable.clear();
        byte[] bytes = NXByteUtil.charArrayToBytes(chars);
        String hash = NXCrypto.sha512(bytes);
        Arrays.fill(bytes, (byte) 0);
        Arrays.fill(chars, '\0');
        return hash;
    }

    /** Posts the request; a success runs onSuccess, an error is shown in the form. */
    protected void post(NXToyRequest request, Runnable onSuccess) {
        showProgressDialog();
        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            dismissProgressDialog();
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                showError(result.errorText + " (" + result.errorCode + ")");
                return;
            }
            onSuccess.run();
        });
    }

    /** Reports the result once and closes the form. */
    protected void finish(int code, String message, Bundle bundle) {
        invokeResult(code, message, bundle);
        dismiss();
    }

    private void invokeResult(int code, String message, Bundle bundle) {
        NPAuthListener listener = resultListener;
        resultListener = null;
        if (listener != null) {
            listener.onResult(code, message, bundle);
        }
    }
}
