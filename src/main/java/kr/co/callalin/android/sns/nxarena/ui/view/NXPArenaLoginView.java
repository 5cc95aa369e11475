/*
 * Holds the Arena login form's widgets, which are looked up once inflation finishes. The owning
 * dialog uses its setters to fill the id, read and clear the password, attach button listeners and
 * show per-field error texts. A FieldWatcher on each field hides that field's error and recomputes
 * the login button's enabled state on every edit, so the enabled state always follows the current
 * contents of both fields. Every method that uses the cached fields depends on onFinishInflate
 * having run first.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.callalin.npaccount.R;

/**
 * Content of the Arena login dialog (root of nxp_nexon_arena_login_view): id and password fields
 * with their error texts, and the login, create-account, forgot-password, close and back buttons.
 * The login button is enabled only while both fields hold text; editing a field clears its error.
 */
public class NXPArenaLoginView extends LinearLayout {

    private EditText idEditText;
    private EditText passwordEditText;
    private TextView idErrorText;
    private TextView passwordErrorText;
    private Button loginButton;

    /**
     * Only the two-argument constructor is declared, the one the layout inflater calls when
     * building the view from XML.
     */
    public NXPArenaLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are attached only once inflation completes, so the lookups happen here rather
        // than in the constructor.
        idEditText = findViewById(R.id.arena_id_edit);
        passwordEditText = findViewById(R.id.arena_password_edit);
        idErrorText = findViewById(R.id.arena_id_error);
        passwordErrorText = findViewById(R.id.arena_password_error);
        loginButton = findViewById(R.id.arena_login_button);
        // Each watcher is bound to its own field's error text, so editing the id never hides the
        // password error, and the reverse also holds.
        idEditText.addTextChangedListener(new FieldWatcher(idErrorText));
        passwordEditText.addTextChangedListener(new FieldWatcher(passwordErrorText));
    }

    public void setIdText(String id) {
        // setText fires the id watcher, so filling the id clears its error and re-evaluates the
        // login button, exactly as typing would.
        idEditText.setText(id);
    }

    public String getIdText() {
        return idEditText.getText().toString();
    }

    @Nullable
    public Editable getPasswordTextEditable() {
        // This is the field's live Editable, not a copy; changing it changes what the field shows.
        return passwordEditText.getText();
    }

    public void clearPasswordText() {
        Editable password = passwordEditText.getText();
        if (password != null) {
            // Clearing fires the password watcher, so the login button becomes disabled because
            // the password length is now 0.
            password.clear();
        }
    }

    public void setLoginButtonListener(View.OnClickListener listener) {
        loginButton.setOnClickListener(listener);
    }

    public void setCreateAccountButtonListener(View.OnClickListener listener) {
        findViewById(R.id.arena_create_account_button).setOnClickListener(listener);
    }

    public void setForgotPasswordButtonListener(View.OnClickListener listener) {
        findViewById(R.id.arena_forgot_password_button).setOnClickListener(listener);
    }

    public void setCloseButtonListener(View.OnClickListener listener) {
        findViewById(R.id.arena_close_button).setOnClickListener(listener);
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        findViewById(R.id.arena_back_button).setOnClickListener(listener);
    }

    public void setLoginButtonEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
    }

    public void setIdErrorMessage(String message) {
        showError(idErrorText, message);
    }

    public void setPasswordErrorMessage(String message) {
        showError(passwordErrorText, message);
    }

    private static void showError(TextView errorText, String message) {
        errorText.setText(message);
        // A null or empty message hides the error with GONE, so the field takes no space. For
        // example, showError(text, "") sets the text to "" and hides it, which is how the watchers
        // clear errors.
        errorText.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    private class FieldWatcher implements TextWatcher {
        private final TextView errorText;

        FieldWatcher(TextView errorText) {
            this.errorText = errorText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit, even one that leaves the text as it was, clears the error for this field
            // only.
            showError(errorText, null);
            // Example: id "a" with an empty password gives true && false, so the button is
            // disabled. Typing one password character enables it.
            setLoginButtonEnabled(idEditText.length() > 0 && passwordEditText.length() > 0);
        }
    }
}
