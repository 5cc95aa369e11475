/*
 * Manages the trusted-device status of the logged-in session and a full-screen web page where the
 * user registers or deletes devices. Status comes from a server request in fetchStatus. It is
 * cached in deviceStatus together with the npToken it was fetched under, and the session observer
 * drops that cache when the session ends or its token changes. requestStatus reports status to a
 * listener. showSettings uses the cache or a fetch, then shows either an error alert or the web
 * dialog. Custom schemes in the page update the cache. When the dialog closes, the cached status
 * is reported to the one pending settings listener. The finalizer clears all this state and calls
 * init again.
 */
package kr.co.callalin.npaccount.security.device;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.session.NXPToySessionObserver;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXApplicationUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.insign.NXPInSign;
import kr.co.callalin.npaccount.listener.AsyncEmptyCallback;
import kr.co.callalin.npaccount.listener.NXPTrustedDeviceSettingsListener;
import kr.co.callalin.npaccount.listener.NXPTrustedDeviceStatusListener;
import kr.co.callalin.npaccount.security.device.internal.NXPValidateTrustedDeviceResult;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceError;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceStatus;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceStatusType;
import kr.co.callalin.npaccount.security.device.request.NXPValidateTrustedDeviceRequest;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceSettingsResult;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceStatusResult;
import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.util.NXPCookieUtil;

/**
 * NXPTrustedDevice.java
 * <p>
 * 신뢰 기기(Trusted Device) 설정 기능
 */
public class NXPTrustedDevice {
    /**
     * Lazy holder: construction runs init, which registers the session observer that keeps the
     * status cache in step with the session.
     */
    @NonNull
    public static NXPTrustedDevice getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        @NonNull
        private static final NXPTrustedDevice INSTANCE = new NXPTrustedDevice();
    }

    /**
     * Clears the cache, the pending listener and the reader, and takes the dialog out of its field
     * before dismissing it. If that dismissal reaches onCloseSettingsDialog, the listener is
     * already null, so no result is sent.
     */
    private final static NXPFinalizer finalizer = () -> {
        final NXPTrustedDevice self = NXPTrustedDevice.getInstance();
        self.deviceStatus = null;
        self.settingListener = null;
        self.stringResourceReader = null;

        final NPDialogBase dialog = self.settingsDialog;
        self.settingsDialog = null;

        if (dialog != null)
            dialog.dismiss();

        self.init();
    };

    /**
     * Cached status paired with the token it belongs to. Null means the next showSettings must
     * fetch it.
     */
    @Nullable
    private TrustedDeviceStatus deviceStatus;
    /**
     * Also acts as a busy flag: it stays non-null from a showSettings call until its result is
     * dispatched.
     */
    @Nullable
    private NXPTrustedDeviceSettingsListener settingListener;
    @Nullable
    private NXPStringResourceReader stringResourceReader;

    private NXPTrustedDevice() {
        init();
    }

    private void init() {
        final Context context = NXPApplicationManager.getInstance().getApplicationContext();
        stringResourceReader = NXToyLocaleManager.getInstance(context);

        final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        sessionManager.addToySessionObserver(sessionObserver);
    }

    private final NXPToySessionObserver sessionObserver = new NXPToySessionObserver() {
        @Override
        public void onChange(@Nullable final NXToySession session) {
            clearCacheIfNeeded(session);
        }

        @Override
        public void onUpdate(@NonNull final NXToySession session) {
            clearCacheIfNeeded(session);
        }

        // Example: a status cached under token A followed by a session update carrying token B
        // drops the cache, so the next showSettings fetches again. A null session, meaning logout,
        // drops it too.
        private void clearCacheIfNeeded(@Nullable final NXToySession session) {
            if (deviceStatus == null)
                return;

            if (session == null) {
                deviceStatus = null;
                return;
            }

            if (session.getNptoken().equals(deviceStatus.npToken) == false) {
                deviceStatus = null;
            }
        }
    };

    /**
     * 기기 등록 상태 요청
     */
    public void requestStatus(@NonNull final NXPTrustedDeviceStatusListener listener) {

        final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        final NXToySession session = sessionManager.getValidSession();

        // Without a valid session, no request is sent: the listener gets NEED_TO_LOGIN with status
        // UNKNOWN.
        if (session == null) {
            final TrustedDeviceError error = TrustedDeviceError.NEED_TO_LOGIN;
            final NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult(error.code, error.getMessage(stringResourceReader));
            result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
            listener.onResult(result);
            return;
        }

        final int guestLoginType = NXToyLoginType.LoginTypeGuest.getValue();
        // Guest sessions are rejected the same way with GUEST_UNSUPPORTED.
        if (session.getType() == guestLoginType) {
            final TrustedDeviceError error = TrustedDeviceError.GUEST_UNSUPPORTED;
            final NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult(error.code, error.getMessage(stringResourceReader));
            result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
            listener.onResult(result);
            return;
        }

        // requestStatus always goes to the server and ignores the cache, but a successful fetch
        // refreshes the cache that showSettings reads.
        fetchStatus(session.getNpsn(), session.getNptoken(), new TrustedDeviceStatusCallback() {
            @Override
            public void onSuccess(@NonNull final TrustedDeviceStatus deviceStatus) {
                final NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult();
                // The public status is looked up by the numeric value of the internal type, so
                // both enums must share values.
                result.result.status = NXPTrustedDeviceStatus.valueOf(deviceStatus.type.value);
                ToyLog.dd("return Status original:" + deviceStatus.type.value + " result:" + result.result.status);
                listener.onResult(result);
            }

            @Override
            public void onFailure(final int errorCode, @NonNull final String errorText, @NonNull final String errorDetail) {
                final NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult(errorCode, errorText, errorDetail);
                result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
                listener.onResult(result);
            }
        });
    }

    /**
     * Sends the validate request with the session credentials. A non-success code is passed
     * through unchanged. A status number with no matching TrustedDeviceStatusType becomes
     * INTERNAL_ERROR with an empty detail.
     */
    private void fetchStatus(final long npsn, @NonNull final String npToken, @NonNull final TrustedDeviceStatusCallback callback) {
        final NXPAuthRequestCredential credential = new NXPAuthRequestCredential(npsn, npToken);
        final NXPValidateTrustedDeviceRequest request = new NXPValidateTrustedDeviceRequest(credential);

        NXToyRequestPostman.getInstance().postRequest(request, toyResult -> {
            if (toyResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                callback.onFailure(toyResult.errorCode, toyResult.errorText, toyResult.errorDetail);
                return;
            }

            NXPValidateTrustedDeviceResult deviceResult = (NXPValidateTrustedDeviceResult) toyResult;

            final int statusValue = deviceResult.result.status;
            final TrustedDeviceStatusType status = TrustedDeviceStatusType.valueOf(statusValue);

            if (status == null) {
                ToyLog.e("Undefined deviceStatus:" + statusValue);
                final TrustedDeviceError error = TrustedDeviceError.INTERNAL_ERROR;
                callback.onFailure(error.code, error.getMessage(stringResourceReader), "");
                return;
            }

            // The status is cached under the token used for the request, so the session observer
            // can tell whether it still belongs to the current session.
            deviceStatus = new TrustedDeviceStatus(status, npToken);
            callback.onSuccess(deviceStatus);
        });
    }

    private interface TrustedDeviceStatusCallback {
        void onSuccess(@NonNull final TrustedDeviceStatus deviceStatus);

        void onFailure(final int errorCode, @NonNull final String errorText, @NonNull final String errorDetail);
    }

    /**
     * URLs the settings page navigates to in order to report registration, deletion or a close
     * request. Each is handled by a scheme action added in showTrustedDeviceSettingsDialog.
     */
    private static final String DEVICE_REGISTRATION_SCHEME = "safetydevice://registration";
    private static final String DEVICE_DELETION_SCHEME = "safetydevice://delete";
    private static final String DIALOG_CLOSE_SCHEME = "safetydevice://close";

    /**
     * Set when the web dialog is created and cleared when it closes or when the finalizer runs.
     */
    private NXPWebDialog settingsDialog;

    /**
     * 설정 창 노출
     */
    @MainThread
    public void showSettings(@NonNull final Activity activity, @Nullable final NXPTrustedDeviceSettingsListener listener) {
        // A second call while a flow is pending returns silently, and its listener is never
        // called. A null listener leaves the flag clear, so it does not block later calls.
        if (settingListener != null)
            return;

        settingListener = listener;
        final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        final NXToySession session = sessionManager.getValidSession();

        if (session == null) {
            handleSettingsClientError(activity, TrustedDeviceError.NEED_TO_LOGIN);
            return;
        }

        final int guestLoginType = NXToyLoginType.LoginTypeGuest.getValue();
        if (session.getType() == guestLoginType) {
            handleSettingsClientError(activity, TrustedDeviceError.GUEST_UNSUPPORTED);
            return;
        }

        // A cached status skips the network. The cache only survives while the session token
        // matches.
        if (deviceStatus != null) {
            final TrustedDeviceStatusType type = deviceStatus.type;

            // A device that cannot be registered any more gets an alert instead of the web page,
            // and the listener gets status CAN_NOT_REGISTER_ANYMORE.
            if (type == TrustedDeviceStatusType.CAN_NOT_REGISTER_ANYMORE) {
                handleSettingsClientError(activity, TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE);
                return;
            }

            // Any type other than REGISTERED opens the registration page; REGISTERED opens the
            // device list.
            final boolean isRegisteredDevice = type == TrustedDeviceStatusType.REGISTERED;
            showTrustedDeviceSettingsDialog(activity, isRegisteredDevice, deviceStatus.npToken);
            return;
        }

        fetchStatus(session.getNpsn(), session.getNptoken(), new TrustedDeviceStatusCallback() {
            @Override
            public void onSuccess(@NonNull final TrustedDeviceStatus deviceStatus) {
                final TrustedDeviceStatusType type = deviceStatus.type;

                if (type == TrustedDeviceStatusType.CAN_NOT_REGISTER_ANYMORE) {
                    handleSettingsClientError(activity, TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE);
                    return;
                }

                final boolean isRegisteredDevice = type == TrustedDeviceStatusType.REGISTERED;
                showTrustedDeviceSettingsDialog(activity, isRegisteredDevice, deviceStatus.npToken);
            }

            @Override
            public void onFailure(final int errorCode, @NonNull final String errorText, @NonNull final String errorDetail) {
                handleSettingsServerError(activity, errorCode, errorText, errorDetail);
            }
        });
    }

    /**
     * The device page URL is wrapped in an InSign SSO URL built from npToken, so the page opens
     * already signed in for that token.
     */
    private void showTrustedDeviceSettingsDialog(@NonNull final Activity activity, final boolean isRegisteredDevice, @NonNull final String npToken) {
        final String deviceUrl = getTrustedDeviceUrlString(activity, isRegisteredDevice);
        final String inSignUrl = NXPInSign.createInSignSSOUrlString(npToken, deviceUrl);
        ToyLog.dd("inSignSSOUrl:" + inSignUrl);

        final NXPWebInfo webInfo = new NXPWebInfo(inSignUrl);
        webInfo.setFullScreen(true);

        // The page reports a finished registration. Only the cache is updated, and the listener
        // sees it when the dialog closes.
        webInfo.addSchemeAction(DEVICE_REGISTRATION_SCHEME, (baseString, queryString) -> {
            ToyLog.dd("completed to device registration.");
            updateDeviceStatusType(TrustedDeviceStatusType.REGISTERED);
        });

        webInfo.addSchemeAction(DEVICE_DELETION_SCHEME, (baseString, queryString) -> {
            ToyLog.dd("completed to device deletion. queryString:" + queryString);
            // Expects the parameters remain and key. Example: remain=0 with this device's UUID
            // gives NOT_REGISTERED_ANY_DEVICE; remain=2 gives NOT_REGISTERED_DEVICE; a key of
            // another device leaves the cache unchanged.
            final Map<String, String> parameters = NXStringUtil.parseQueryString(queryString);

            final String remainCount = parameters.get("remain");
            final String uuid = parameters.get("key");

            if (NXStringUtil.isNullOrEmpty(remainCount) || NXStringUtil.isNullOrEmpty(uuid)) {
                ToyLog.e("invalid queryString. remainCount:" + remainCount + ", uuid:" + uuid);
                return;
            }

            final NXToyCommonPreferenceController preference = NXToyCommonPreferenceController.getInstance();
            if (uuid.equals(preference.getUUID()) == false)
                return;

            if (Integer.parseInt(remainCount) > 0) {
                updateDeviceStatusType(TrustedDeviceStatusType.NOT_REGISTERED_DEVICE);
            } else {
                updateDeviceStatusType(TrustedDeviceStatusType.NOT_REGISTERED_ANY_DEVICE);
            }
        });

        // Only dismisses the dialog; the result is reported by the close listener set below.
        webInfo.addSchemeAction(DIALOG_CLOSE_SCHEME, (baseString, queryString) -> {
            ToyLog.dd("close webView");

            if (settingsDialog != null) {
                settingsDialog.dismiss();
            }
        });

        settingsDialog = NXPWebDialog.newInstance(activity, webInfo);
        // With the back button hidden, the page's close scheme or the dialog's own close path ends
        // the flow and triggers onCloseSettingsDialog.
        settingsDialog.hideBackButton();
        settingsDialog.setCloseListener(code -> onCloseSettingsDialog());

        // Session cookies are removed first and the dialog is shown only in the completion
        // callback, so the page never starts with cookies left from an earlier session.
        NXPCookieUtil.removeSessionCookies(() -> {
            settingsDialog.showDialog(activity, "NXPWebDialog");
        });
    }

    /**
     * Keeps the token of the existing cache, or falls back to the current session's token, so the
     * new entry passes the session observer's token check.
     */
    private void updateDeviceStatusType(final TrustedDeviceStatusType statusType) {
        final String npToken;
        if (deviceStatus != null) {
            npToken = deviceStatus.npToken;
        } else {
            ToyLog.i("trustedDeviceStatus is null. restore from default value");
            npToken = NXToySessionManager.getInstance().getSession().getNptoken();
        }
        deviceStatus = new TrustedDeviceStatus(statusType, npToken);
    }

    @NonNull
    private String getTrustedDeviceUrlString(@NonNull final Context context, final boolean isRegisteredDevice) {
        final NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        final String serviceId = NXPApplicationConfigManager.getInstance().getServiceId();
        final String serverURL = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.TrustedDevice);
        final String uuid = preferenceController.getUUID();
        final Uri uri;

        if (isRegisteredDevice) {
            uri = Uri.parse(serverURL).buildUpon()
                    .appendPath("mobile")
                    .appendPath("devices")
                    .appendQueryParameter("serviceid", serviceId)
                    .appendQueryParameter("mid", NXStringUtil.getOrEmpty(NXCrypto.sha256HexString(uuid)))
                    .build();
        } else {
            uri = Uri.parse(serverURL).buildUpon()
                    .appendPath("mobile")
                    .appendPath("devices")
                    .appendPath("registration")
                    .appendQueryParameter("serviceid", serviceId)
                    .appendQueryParameter("gamename", NXApplicationUtil.getApplicationName(context))
                    .appendQueryParameter("mid", uuid)
                    .appendQueryParameter("model", preferenceController.getDeviceModel())
                    .appendQueryParameter("os", "Android")
                    .build();
        }

        return uri.toString();
    }

    /**
     * Always reports code 0 with empty text. The status comes from the cache and is UNKNOWN if the
     * cache was dropped, for example by a session change while the page was open.
     */
    private void onCloseSettingsDialog() {
        final NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(0, "", "");
        final NXPTrustedDeviceStatus status;

        if (deviceStatus == null) {
            ToyLog.e("deviceStatus unknown. cached status is null.");
            status = NXPTrustedDeviceStatus.UNKNOWN;
        } else {
            status = NXPTrustedDeviceStatus.valueOf(deviceStatus.type.value);
        }

        result.result.status = status;
        dispatchSettingsResult(result);
        settingsDialog = null;
    }

    /**
     * The listener is cleared before it is invoked, so the listener can call showSettings again
     * from inside onResult without hitting the busy guard.
     */
    private void dispatchSettingsResult(@NonNull final NXPTrustedDeviceSettingsResult settingsResult) {
        final NXPTrustedDeviceSettingsListener tempListener = settingListener;
        settingListener = null;

        if (tempListener != null)
            tempListener.onResult(settingsResult);
    }

    /**
     * The result is sent only after the alert is confirmed or cancelled. The localized message is
     * used as both error text and detail.
     */
    private void handleSettingsClientError(@NonNull final Activity activity, @NonNull final TrustedDeviceError deviceError) {
        final int errorCode = deviceError.code;
        final String errorMessage = deviceError.getMessage(stringResourceReader);
        showAlertDialog(activity, errorMessage, () -> {
            final NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(errorCode, errorMessage, errorMessage);
            final NXPTrustedDeviceStatus status;

            if (deviceError == TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE) {
                status = NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE;
            } else {
                status = NXPTrustedDeviceStatus.UNKNOWN;
            }

            result.result.status = status;
            dispatchSettingsResult(result);
        });
    }

    private void handleSettingsServerError(
            @NonNull final Activity activity,
            final int errorCode,
            @NonNull final String errorMessage,
            @NonNull final String errorDetail) {
        // The code is shown to the user on its own line: message M with code 1234 displays as "M"
        // then "(1234)". The result still carries the plain message and the server's detail.
        final String alertMessage = errorMessage + "\n(" + errorCode + ")";
        showAlertDialog(activity, alertMessage, () -> {
            final NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(errorCode, errorMessage, errorDetail);
            result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
            dispatchSettingsResult(result);
        });
    }

    /**
     * Both the positive button and cancelling finish the callback, so the pending listener
     * receives its result whichever way the alert is closed.
     */
    private void showAlertDialog(
            @NonNull final Activity activity,
            @NonNull final String message,
            @NonNull final AsyncEmptyCallback callback
    ) {
        final Context context = activity.getApplicationContext();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
        final String confirm = localeManager.getString(R.string.confirm);

        new NXPAlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(confirm, v -> callback.onComplete())
                .setOnCancelListener(di -> callback.onComplete())
                .show();
    }
}
