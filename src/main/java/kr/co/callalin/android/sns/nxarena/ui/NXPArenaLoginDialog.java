/*
 * Shows a login form for arena accounts, hashes the typed password with SHA-512 and sends a
 * sign-in request built from the session passed in the arguments and two stored device UUIDs. The
 * error code in the response picks the next step: deliver a result bundle to the listener and
 * close, mark a field error, show an alert, or open a follow-up dialog (verification code,
 * password reset or change, send code, sign-up). When a follow-up dialog reports it was closed,
 * the flow goes back through onBackPressed, which reports a cancel. The listener fires at most
 * once, and the last id that logged in with plain success is kept in a private preference and
 * filled in next time.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.nxarena.api.request.NXPSendEmailForUnprotectNUserRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaLoginView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.AuthErrorCode;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;
import kr.co.callalin.npaccount.insign.NXPInSign;
import kr.co.callalin.npaccount.services.NXPService;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

public class NXPArenaLoginDialog extends NPDialogBase {

    public static final String TAG = NXPArenaLoginDialog.class.getSimpleName();

    /**
     * Argument key for the session JSON that getSession turns back into an NXToySession.
     */
    private static final String KEY_EXTRA_DATA = "extraData";

    /**
     * Preference file and key that hold the last id whose login returned SUCCESS, read back in
     * createView.
     */
    private static final String ARENA_SHARED_PREFERENCE_NAME = "nxarenainfo";
    private static final String ARENA_ACCOUNT_ID_SHARED_KEY = "nxarenaid";


    /**
     * Cleared by invokeResult after its first call, so a later back press or close cannot report a
     * second result.
     */
    private NPAuthListener resultListener;

    /**
     * Set in createView and set to null in dismiss, which also wipes its text.
     */
    private NXPArenaLoginView loginView;

    /**
     * The theme goes in through the "android:theme" argument, and extraData is kept as a raw
     * string until getSession parses it.
     */
    public static NXPArenaLoginDialog newInstance(Activity activity, String extraData) {
        NXPArenaLoginDialog dialog = new NXPArenaLoginDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_EXTRA_DATA, extraData);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        // Inflated with the application context and no parent; the returned view becomes the
        // dialog content.
        loginView = (NXPArenaLoginView) View.inflate(applicationContext, R.layout.nxp_nexon_arena_login_view, null);
        // Fills in the stored id, or an empty field when nothing has been saved yet.
        loginView.setIdText(getArenaSharedPreference().getString(ARENA_ACCOUNT_ID_SHARED_KEY, ""));

        loginView.setLoginButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                // 네트워크 연결상태 확인
                if (!NXDeviceUtil.isAvailableNetwork(applicationContext)) {
                    NXToastUtil.show(applicationContext, getLocalizedString(R.string.npres_check_network), Toast.LENGTH_SHORT);
                    return;
                }

                // Only the id is trimmed; the password is used exactly as typed.
                String id = loginView.getIdText().trim();
                Editable passwordEditable = loginView.getPasswordTextEditable();
                if (passwordEditable == null) {
                    ToyLog.e("EditText is null.");
                    return;
                }

                // The password is copied out as chars and the field is cleared before hashing, so
                // the text no longer sits in the view while the request runs.
                char[] passwordChars = NXCharUtil.getChars(passwordEditable);
                loginView.clearPasswordText();

                byte[] passwordBytes = NXByteUtil.charArrayToBytes(passwordChars);
                // onLogin receives the digest string from NXCrypto, not the typed password.
                String encodedPassword = NXCrypto.sha512(passwordBytes);
                Arrays.fill(passwordBytes, (byte) 0); // 보안처리;

                onLogin(id, encodedPassword);
            }
        });

        loginView.setCreateAccountButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                showSignUpView();
            }
        });

        loginView.setForgotPasswordButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                showForgotPasswordView();
            }
        });

        loginView.setCloseButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        loginView.setBackButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        // The login button starts disabled.
        loginView.setLoginButtonEnabled(false);
        return loginView;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request or child dialog holds the progress dialog. Without this
        // check, a cancel could be reported while a login is still in flight.
        if (isShowingProgressDialog()) {
            return;
        }
        Bundle resultBundle = new Bundle();
        // Reports cancel as code 90201 with a toyresult JSON tagged LoginWithNXArena. If a result
        // was already delivered, invokeResult has cleared the listener, so nothing more is sent.
        NXToyResult result = new NXToyResult(90201, "user cancel", "user cancel",
                NXToyRequestTag.LoginWithNXArena.getValue());
        resultBundle.putString("toyresult", NXJsonUtil.toJsonString(result));
        invokeResult(90201, "user cancel", resultBundle);
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        // Wipes the id and password text and drops the view reference before the dialog goes away.
        if (loginView != null) {
            loginView.setIdText("");
            loginView.clearPasswordText();
            loginView = null;
        }
        super.dismiss();
    }

    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }

    private NXToySession getSession() {
        // An empty or missing extraData gives a fresh NXToySession instead of failing to parse.
        String extraData = getArguments().getString(KEY_EXTRA_DATA, "");
        if (!NXStringUtil.isNotNull(extraData)) {
            return new NXToySession();
        }
        return NXJsonUtil.fromObject(extraData, NXToySession.class);
    }

    /**
     * Sends the sign-in request and routes the response. It may run more than once: after a
     * verification code is confirmed, and after a simple sign-up.
     */
    private void onLogin(final String id, final String encodedPassword) {
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        String tokenID = preferenceController.getUUID();
        String tokenToy = preferenceController.getUUID2();
        Activity activity = getActivity();
        // Both stored UUIDs are required. If either is missing, a toast is shown and no progress
        // dialog or request is started.
        if (NXStringUtil.isNull(tokenID) || NXStringUtil.isNull(tokenToy)) {
            NXPArenaUtil.showToastMessage(activity, "UUID is null");
            return;
        }
        NXToySession session = getSession();
        showProgressDialog();
        // npsn is sent only for a guest session and is 0 otherwise. The session token is always
        // sent.
        long npsn = 0;
        if (session.getType() == NXToyLoginType.LoginTypeGuest.getValue()) {
            npsn = session.getNpsn();
        }
        NXPAuthRequestCredential credential = new NXPAuthRequestCredential(npsn, session.getNptoken());
        NXToySignInRequest toySignInRequest = new NXToySignInRequest(
                credential,
                id,
                encodedPassword.toCharArray(),
                tokenID,
                tokenToy,
                NXToyLoginType.LoginTypeNXArena.getValue(),
                new NXToySignInRequestOptionalBody(id));

        NXToyRequestPostman.getInstance().postRequest(toySignInRequest, result -> {
            // The progress dialog is dismissed first in every branch, so the return paths below
            // leave the form usable again.
            dismissProgressDialog();
            ToyLoginResult loginResult = (ToyLoginResult) result;

            Bundle resultBundle = new Bundle();
            NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(loginResult.errorCode);

            // Four codes attach pending auth info and then deliver the result. USING_NPSN_USER
            // delivers without it. The other listed codes keep the dialog open and return, and any
            // other code shows an error alert and keeps it open.
            switch (errorCode) {
                // 정상 응답 케이스
                case SUCCESS:
                case WITHDRAWAL_PROCESSING_BY_THE_USER:
                case USING_NPSN_USER_NEED_RESOLVE:
                case INACTIVE_ACCOUNT:
                    resultBundle.putParcelable("legacy_auth_info_for_email_and_arena",
                            createArenaAuthInfo(loginResult, id, encodedPassword.toCharArray()));
                    break;
                case ARENA_AUTH_NEED_ARENA_VERIFICATION:
                    // Opens the code entry dialog. On SUCCESS there, the login is retried with the
                    // same id and digest.
                    showVerificationCodeView(id, encodedPassword);
                    return;
                case ARENA_AUTH_INVALID_ID_FORMAT:
                case ARENA_AUTH_NOT_AVAILABLE_ID:
                    // Invalid id format and unavailable id both show the server's error text under
                    // the id field.
                    loginView.setIdErrorMessage(loginResult.errorText);
                    return;
                case ARENA_AUTH_WRONG_PASSWORD:
                    loginView.setPasswordErrorMessage(loginResult.errorText);
                    return;
                case ARENA_AUTH_PASSWORD_RESET_REQUIRED:
                    // Asks whether to reset the password. Cancel only closes the alert; the
                    // positive button opens the change-password dialog for this id.
                    new NXPAlertDialog.Builder(getActivity())
                            .setMessage(getLocalizedString(R.string.npres_auth_arena_password_reset_required_description))
                            .setTitle(getLocalizedString(R.string.npres_auth_arena_password_reset_required_title))
                            .setNegativeButton(getLocalizedString(R.string.npres_auth_arena_password_reset_required_cancel), new NXClickListener() {
                                @Override
                                protected void onSwallowClick(View v) { }
                            })
                            .setPositiveButton(getLocalizedString(R.string.npres_auth_arena_password_reset_required_reset_password), new NXClickListener() {
                                @Override
                                public void onSwallowClick(View view) {
                                    showResetPasswordViewForSModeUser(id);
                                }
                            }).create().show();
                    return;
                case ARENA_AUTH_REACTIVATION_REQUIRED:
                    // Asks whether to reactivate. The positive button first sends a verification
                    // email and then opens the reset dialog.
                    new NXPAlertDialog.Builder(getActivity())
                            .setMessage(getLocalizedString(R.string.npres_auth_arena_reactivation_required))
                            .setTitle(getLocalizedString(R.string.npres_auth_arena_reactivation_required_title))
                            .setNegativeButton(getLocalizedString(R.string.npres_auth_arena_reactivation_required_cancel), new NXClickListener() {
                                @Override
                                protected void onSwallowClick(View v) { }
                            })
                            .setPositiveButton(getLocalizedString(R.string.npres_auth_arena_reactivation_required_reactivate), new NXClickListener() {
                                @Override
                                public void onSwallowClick(View view) {
                                    sendVerificationCodeForUnprotectNModeUser(id);
                                }
                            }).create().show();
                    return;
                case USING_NPSN_USER:
                    break;
                // Error 케이스
                default:
                    NXPArenaUtil.showErrorAlert(getActivity(), loginResult.errorText, loginResult.errorCode);
                    return;
            }
            // The id is saved only on plain SUCCESS. For example, INACTIVE_ACCOUNT still delivers
            // a result and closes, but the stored id stays as it was.
            if (loginResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                // 정상 응답일 때만 아이디 저장
                getArenaSharedPreference().edit().putString(ARENA_ACCOUNT_ID_SHARED_KEY, id).apply();
            }
            // The whole login result goes out as JSON under "toyresult", next to any auth info,
            // and then the dialog closes.
            resultBundle.putString("toyresult", NXJsonUtil.toJsonString(loginResult));
            invokeResult(loginResult.errorCode, loginResult.errorText, resultBundle);
            dismiss();
        });
    }

    // 로그인 결과를 이용해 Auth에게 넘겨줄 객체 생성 후 반환
    @Nullable
    private NXPPendingAuthenticationInfo createArenaAuthInfo(ToyLoginResult toyLoginResult, String id, char[] password) {
        // Returns null for any code other than the four the caller passes in.
        NXPPendingAuthenticationInfo info = null;
        String emailId = null; // 이메일 아이디 형식일 경우 이메일 아이디도 정리해준다.

        // emailId stays null unless the id passes the email check, so plain ids carry no email.
        if (NXStringUtil.isValidEmail(id)) {
            emailId = id;
        }
        ToyLoginResult.ResultSet resultSet = toyLoginResult.result;
        int errorCode = toyLoginResult.errorCode;
        NXToyErrorCode errorType = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(errorCode);

        switch (errorType) {
            // 정상 응답케이스
            case SUCCESS:
            case WITHDRAWAL_PROCESSING_BY_THE_USER:
            case USING_NPSN_USER_NEED_RESOLVE:
                // Codes in this group carry the withdrawal expiry from the result set.
                NXPProviderAuthenticationInfo authenticationInfo = new NXPProviderAuthenticationInfo(
                        NXToyLoginType.LoginTypeNXArena.getValue(),
                        id,
                        password,
                        emailId);
                info = new NXPPendingAuthenticationInfo(
                        authenticationInfo,
                        resultSet.withdrawExpiresIn,
                        errorCode
                );
                break;
            case INACTIVE_ACCOUNT:
                NXPProviderAuthenticationInfo authProviderInfo = new NXPProviderAuthenticationInfo(
                        NXToyLoginType.LoginTypeNXArena.getValue(),
                        id,
                        password,
                        emailId);

                // An inactive account carries member id, npSN and member type instead of a
                // withdrawal expiry.
                info = new NXPPendingAuthenticationInfo(authProviderInfo, resultSet.memberId, resultSet.npSN,
                        resultSet.memberType, errorCode);
                break;
            default:
                break;
        }
        return info;
    }

    private String getLocalizedString(@StringRes int resId) {
        // Strings follow the locale stored in common preferences, not the device locale.
        String localeStr = NXToyCommonPreferenceController.getInstance().getLocale();
        return NXLocalizedString.getText(applicationContext, localeStr, resId);
    }

    private void showSignUpView() {
        Activity activity = getActivity();
        NXPService service = NXPService.getInstance();
        // Chooses the in-app simple sign-up when the service allows it; otherwise it opens the
        // sign-up web page.
        if (service.useSimpleSignUp()) {
            showSimpleSignUpDialog(activity);
        } else {
            NXPArenaUtil.showWeb(activity, NXPArenaUtil.getSignUpURL());
        }
    }

    private void showSimpleSignUpDialog(@NonNull Activity activity) {
        NXPInSign inSign = new NXPInSign();
        inSign.showSimpleSignUpPage(activity, new NXPInSign.SimpleSignUpCallback() {
            @Override
            public void onSuccess(@NonNull String idInBase64, @NonNull String passwordInBase64) {
                // Credentials come back base64-encoded. The password bytes are hashed the same way
                // as the typed path, so onLogin gets the same form of digest.
                String id = NXStringUtil.base64DecodeStr(idInBase64);
                byte[] passwordBytes = NXByteUtil.base64Decode(passwordInBase64);
                String password = NXCrypto.sha512(passwordBytes);
                Arrays.fill(passwordBytes, (byte) 0); // 보안처리;
                onLogin(id, password);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                NXToyLocaleManager lm = NXToyLocaleManager.getInstance(activity.getApplicationContext());
                String alertMessage;
                // A rejected credential gets the login-retry message. Any other code gets the
                // general retry message with the code appended, e.g. code 7 gives "<retry message>
                // (7)".
                if (errorCode == AuthErrorCode.InvalidSignUpCredentials.value) {
                    alertMessage = lm.getString(R.string.npres_simple_sign_up_login_retry_message);
                } else {
                    String defaultString = lm.getString(R.string.npres_simple_sign_up_retry_message);
                    alertMessage = defaultString + " (" + errorCode + ")";
                }
                new NXPAlertDialog.Builder(activity)
                        .setMessage(alertMessage)
                        .setPositiveButton(lm.getString(R.string.confirm), null).show();
            }
        });
    }

    private void showForgotPasswordView() {
        // The progress dialog stays up while the child dialog is open, which blocks this dialog's
        // back handling until the child reports.
        showProgressDialog();
        Activity activity = getActivity();
        NXPArenaSendCodeDialog sendCodeDialog = NXPArenaSendCodeDialog.newInstance(activity);
        sendCodeDialog.setResultListener((errorCode, errorText, resultBundle) -> {
            dismissProgressDialog();
            // A closed child ends the whole login as a user cancel. On SUCCESS, the returned
            // email, or an empty string, replaces the id field.
            if (errorCode == NXPArenaFormDialog.RESULT_CLOSED) {
                onBackPressed();
            } else {
                if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    if (resultBundle != null) {
                        String emailId = resultBundle.getString("KEY_EMAIL_ID", "");
                        loginView.setIdText(emailId);
                    }
                }
            }
        });
        sendCodeDialog.showDialog(activity, "NXPArenaSendCodeDialog");
    }

    private void showVerificationCodeView(final String emailId, final String password) {
        showProgressDialog();
        Activity activity = getActivity();
        NXPArenaVerificationCodeDialog verificationCodeDialog = NXPArenaVerificationCodeDialog.newInstance(activity, emailId);
        verificationCodeDialog.setResultListener((errorCode, errorText, resultBundle) -> {
            dismissProgressDialog();
            if (errorCode == NXPArenaFormDialog.RESULT_CLOSED) {
                // A closed verification dialog also ends the login as a cancel. Other non-success
                // codes just leave the form open.
                onBackPressed();
            } else if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                onLogin(emailId, password);
            }
        });
        verificationCodeDialog.showDialog(activity, "NXPArenaVerificationCodeDialog");
    }

    private void sendVerificationCodeForUnprotectNModeUser(final String email) {
        showProgressDialog();
        // The request carries the stored locale along with the email.
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        NXPSendEmailForUnprotectNUserRequest sendEmailRequest = new NXPSendEmailForUnprotectNUserRequest(email, locale);
        NXToyRequestPostman.getInstance().postRequest(sendEmailRequest, result -> {
            dismissProgressDialog();
            // A failed send shows an error alert and stops there. Only SUCCESS moves on to the
            // reset dialog.
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, result.errorCode);
            } else {
                showResetPasswordViewForNModeUser(email);
            }
        });
    }

    private void showResetPasswordViewForNModeUser(String email) {
        showProgressDialog();
        Activity activity = getActivity();
        // Reactivation uses the reset-password dialog, while the password-reset-required case uses
        // the change-password dialog below.
        NXPArenaResetPasswordDialog resetPasswordDialog = NXPArenaResetPasswordDialog.newInstance(activity, 1, email);
        resetPasswordDialog.setResultListener((errorCode, errorText, resultBundle) -> {
            dismissProgressDialog();
            // Only a closed result is handled; any other result leaves this form open with the
            // progress dialog gone.
            if (errorCode == NXPArenaFormDialog.RESULT_CLOSED) {
                onBackPressed();
            }
        });
        resetPasswordDialog.showDialog(activity, "NXPArenaResetPasswordDialog");
    }

    private void showResetPasswordViewForSModeUser(String email) {
        showProgressDialog();
        Activity activity = getActivity();
        NXPArenaChangePasswordDialog changePasswordDialog = NXPArenaChangePasswordDialog.newInstance(activity, 2, email);
        changePasswordDialog.setResultListener((errorCode, errorText, resultBundle) -> {
            dismissProgressDialog();
            if (errorCode == NXPArenaFormDialog.RESULT_CLOSED) {
                onBackPressed();
            }
        });
        changePasswordDialog.showDialog(activity, "NXPArenaChangePasswordDialog");
    }

    private void invokeResult(int resultCode, String resultString, Bundle resultBundle) {
        // The listener is cleared after one call, which keeps the result single even when success,
        // dismiss and back press all happen.
        if (resultListener != null) {
            resultListener.onResult(resultCode, resultString, resultBundle);
            resultListener = null;
        }
    }

    private SharedPreferences getArenaSharedPreference() {
        // Opened on the application context in private mode, so the saved id stays within this
        // app.
        return applicationContext.getSharedPreferences(ARENA_SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
    }
}
