/*
 * Wraps a request listener so a banned-user error can be shown to the user before the result moves
 * on. onResult compares the error code with the banned-user code and reads the shared ban-dialog
 * preference. When both hold, it shows a confirm dialog on the UI thread and dispatches the result
 * once that dialog is closed, or at once if the activity is not running. dispatchResult then
 * passes the result to whichever callback was supplied and drops its references to the callbacks
 * and the activity.
 */
package kr.co.callalin.npaccount.services;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPBanUserHandler implements NPListener {

    /**
     * Each constructor sets only one of these two callbacks and leaves the other null.
     */
    private NPListener npListener;
    private NXPBanUserCallback banUserCallback;
    private Activity activity;

    public interface NXPBanUserCallback {
        public void onHandled(boolean hasBannedError, boolean needToRedirect, NXToyResult result);
    }

    public NXPBanUserHandler(@NonNull Activity activity, @Nullable NPListener npListener) {
        this.activity = activity;
        this.npListener = npListener;
        banUserCallback = null;
    }

    public NXPBanUserHandler(@NonNull Activity activity, @Nullable NXPBanUserCallback banUserCallback) {
        this.activity = activity;
        npListener = null;
        this.banUserCallback = banUserCallback;
    }

    @Override
    public void onResult(final NXToyResult result) {
        boolean hasBannedError = (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode());
        boolean useBanDialog = NXToyCommonPreferenceController.getInstance().useBanDialog();

        if (hasBannedError && useBanDialog) {
            // The dialog text is the server's error text followed by the code in parentheses, so
            // text "Banned" with code 7 gives "Banned(7)".
            String message = result.errorText + "(" + result.errorCode + ")";
            showConfirmPopup(activity, message, new PopupCallback() {
                @Override
                public void onDismiss() {
                    // After the dialog, both flags are passed as true.
                    dispatchResult(true, true, result);
                }
            });
        } else {
            // Here the second flag is the preference value itself, so a banned error with the
            // dialog turned off arrives as (true, false).
            dispatchResult(hasBannedError, useBanDialog, result);
        }
    }

    private void dispatchResult(boolean hasBannedError, boolean useBanDialog, NXToyResult result) {
        // The activity is cleared, and each callback is read and nulled before it is invoked. A
        // later dispatch therefore finds nothing to notify, and the handler holds no activity
        // afterward.
        activity = null;

        NXPBanUserCallback callback = banUserCallback;
        banUserCallback = null;

        if (callback != null) {
            callback.onHandled(hasBannedError, useBanDialog, result);
        }

        NPListener listener = npListener;
        npListener = null;

        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void showConfirmPopup(@NonNull final Activity activity, final String message, @Nullable final PopupCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is reported as not running, the dialog is skipped but onDismiss
                // still runs, so the result is still dispatched.
                if (NXActivityUtil.isNotRunningActivity(activity)) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                    return;
                }

                String positiveText = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getString(R.string.confirm);

                // Pressing the confirm button and cancelling the dialog both lead to onDismiss,
                // and from there to dispatch.
                new NXPAlertDialog.Builder(activity).setMessage(message).setPositiveButton(positiveText, view -> {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                    }
                }).show();
            }
        });
    }

    interface PopupCallback {
        public void onDismiss();
    }
}
