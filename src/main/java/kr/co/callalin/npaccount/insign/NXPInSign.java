package kr.co.callalin.npaccount.insign;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

/**
 * Pages of the InSign (account web sign-in) server: the single-sign-on entry that signs a page in
 * with the npToken, and the simple sign-up page.
 */
public class NXPInSign {
    static final String SIGN_UP_COMPLETE_SCHEME = "insign://signup/complete";
    static final String SIGN_UP_FAILURE_SCHEME = "insign://signup/failure";

    public interface SimpleSignUpCallback {
        void onSuccess(@NonNull String idInBase64, @NonNull String passwordInBase64);

        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * The InSign SSO URL that signs in with the npToken and then goes on to the given URL.
     */
    @NonNull
    public static String createInSignSSOUrlString(String npToken, String url) {
        return Uri.parse(getInSignServerUrl()).buildUpon()
                .appendPath("sso")
                .appendQueryParameter("np_token", npToken)
                .appendQueryParameter("redirect_uri", url)
                .build().toString();
    }

    /**
     * Shows the simple sign-up page. The page ends with "insign://signup/complete?id=..&password=.."
     * (both base64) or "insign://signup/failure?code=..&message=..". Closing the page without
     * either reports nothing.
     */
    public void showSimpleSignUpPage(@NonNull Activity activity, @NonNull SimpleSignUpCallback callback) {
        String url = Uri.parse(getInSignServerUrl()).buildUpon()
                .appendPath("signup")
                .appendPath("simple")
                .appendQueryParameter("locale", NXStringUtil.getOrEmpty(NXToyCommonPreferenceController.getInstance().getLocale()))
                .build().toString();
        NXPWebInfo webInfo = new NXPWebInfo(url);
        NXPWebDialog[] dialog = new NXPWebDialog[1];
        webInfo.addSchemeAction(SIGN_UP_COMPLETE_SCHEME, (baseString, queryString) -> {
            dialog[0].dismiss();
            Map<String, String> parameters = NXStringUtil.parseQueryString(queryString);
            callback.onSuccess(parameters.get("id"), parameters.get("password"));
        });
        webInfo.addSchemeAction(SIGN_UP_FAILURE_SCHEME, (baseString, queryString) -> {
            dialog[0].dismiss();
            Map<String, String> parameters = NXStringUtil.parseQueryString(queryString);
            callback.onFailure(Integer.parseInt(parameters.get("code")), parameters.get("message"));
        });
        dialog[0] = NXPWebDialog.newInstance(activity, webInfo);
        dialog[0].showDialog(activity, "NXPInSignSimpleSignUp");
    }

    private static String getInSignServerUrl() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.InSign);
    }
}
