/*
 * Static helpers for the Arena login dialogs. Each UI helper first checks that the activity is
 * still running and returns without showing anything when it is not. The sign-up URL is the
 * configured Arena server base with a fixed path appended.
 */
package kr.co.callalin.android.sns.nxarena.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Messages, alerts and web pages shown by the Arena login dialogs.
 */
public class NXPArenaUtil {

    private static final String SIGN_UP_PATH = "/signup";

    private NXPArenaUtil() {
    }

    public static void showToastMessage(Activity activity, String message) {
        if (NXActivityUtil.isNotRunningActivity(activity)) {
            // The dropped message is still logged, so it can be traced even though no toast
            // appears.
            ToyLog.d("showToastMessage: activity is not running. message:" + message);
            return;
        }
        NXToastUtil.show(activity, message, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the server's error text followed by its code, for example "Account locked (2001)".
     */
    public static void showErrorAlert(Activity activity, String errorText, int errorCode) {
        // Logged before the running check, so errors are recorded even when no alert can be shown.
        ToyLog.d("showErrorAlert: " + errorCode + " " + errorText);
        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }
        // The button label is read through NXToyLocaleManager, so it uses the SDK's saved locale
        // rather than the device locale.
        String confirm = NXToyLocaleManager.getInstance(activity).getString(R.string.confirm);
        new NXPAlertDialog.Builder(activity)
                .setMessage(errorText + " (" + errorCode + ")")
                .setPositiveButton(confirm, null)
                .show();
    }

    /**
     * Opens the page in the device's browser.
     */
    public static void showWeb(Activity activity, String url) {
        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ToyLog.e("showWeb: no activity for " + url);
        }
    }

    public static String getSignUpURL() {
        // Plain concatenation with no separator handling: whatever the Arena server URL is,
        // "/signup" is appended to it exactly as written.
        return NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.Arena) + SIGN_UP_PATH;
    }
}
