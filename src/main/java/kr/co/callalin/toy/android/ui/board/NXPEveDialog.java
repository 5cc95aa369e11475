/*
 * Shows an Eve placement's page in the web dialog and connects page and app in both directions.
 * newInstance builds the dialog through prepare and registers three scheme actions on the web
 * info. Through them, close, do-not-show-today and red-dot navigations from the page reach
 * dismiss, onDoNotShowToday and onRedDot. onWebViewCreated exposes EveScriptInterface before the
 * first load, so the page can pull the placement data as JSON. setEveInfo must be called before
 * the page asks for data or sends a scheme, because those paths read eveInfo without a null check.
 * Every dismissal, including do-not-show-today, reports success once to the eve listener.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.eve.NXPEveCommandInfo;
import kr.co.callalin.npaccount.eve.NXPEveInfo;
import kr.co.callalin.npaccount.eve.NXPEvePrefCtl;
import kr.co.callalin.npaccount.eve.result.NXPEveRedDotResult;
import kr.co.callalin.npaccount.eve.result.NXPEveResult;
import kr.co.callalin.npaccount.listener.NXPEveListener;
import kr.co.callalin.npaccount.listener.NXPEveRedDotListener;

/**
 * Web dialog of an Eve placement. The page reads its NXPEveInfo through the "NXPEve" script
 * interface (getEveInfo() gives JSON) and talks back through the eve:// schemes: close,
 * do-not-show-today and red-dot changes. The eve listener gets the result when the dialog closes.
 */
public class NXPEveDialog extends NXPWebDialog {
    private static final String SCRIPT_INTERFACE_NAME = "NXPEve";
    private static final String CLOSE_SCHEME = "eve://close";
    private static final String DO_NOT_SHOW_TODAY_SCHEME = "eve://donotshowtoday";
    private static final String RED_DOT_SCHEME = "eve://reddot";

    private NXPEveListener eveListener;
    private NXPEveRedDotListener eveRedDotListener;
    private NXPEveInfo eveInfo;

    public static NXPEveDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        NXPEveDialog dialog = prepare(new NXPEveDialog(), activity, webInfo);
        // The actions are registered before the dialog is returned, so they are in place before
        // createView loads the URL. Only the red-dot action uses the query string.
        webInfo.addSchemeAction(CLOSE_SCHEME, (baseString, queryString) -> dialog.dismiss());
        webInfo.addSchemeAction(DO_NOT_SHOW_TODAY_SCHEME, (baseString, queryString) -> dialog.onDoNotShowToday());
        webInfo.addSchemeAction(RED_DOT_SCHEME, (baseString, queryString) -> dialog.onRedDot(queryString));
        return dialog;
    }

    public void setEveListener(NXPEveListener eveListener) {
        this.eveListener = eveListener;
    }

    public void setEveRedDotListener(NXPEveRedDotListener eveRedDotListener) {
        this.eveRedDotListener = eveRedDotListener;
    }

    public void setEveInfo(NXPEveInfo eveInfo) {
        this.eveInfo = eveInfo;
    }

    @Override
    protected void onWebViewCreated(WebView webView) {
        webView.addJavascriptInterface(new EveScriptInterface(), SCRIPT_INTERFACE_NAME);
    }

    private void onDoNotShowToday() {
        // The day is formatted in UTC as eight digits, year then month then day. The day boundary
        // is therefore UTC midnight, not local midnight.
        String today = NXDateUtil.getCurrentTimeWithTimeZoneFormat("yyyyMMdd", "UTC");
        // The date is stored per placement ID, so disabling one placement for today leaves the
        // others alone. The dismiss that follows also reports success to the eve listener.
        NXPEvePrefCtl.getInstance(applicationContext).setEveTodayDisabledDate(eveInfo.getPlacementID(), today);
        dismiss();
    }

    /** "eve://reddot?redDot=true|false": the page's own placement gained or lost its red dot. */
    private void onRedDot(String queryString) {
        // Without a red-dot listener, the query is not parsed at all.
        if (eveRedDotListener == null) {
            return;
        }
        // A missing redDot key, or any value other than true in any letter case, gives false.
        boolean redDot = Boolean.parseBoolean(NXStringUtil.parseQueryString(queryString).get("redDot"));
        NXPEveRedDotResult result = new NXPEveRedDotResult();
        result.result.characterID = eveInfo.getCharacterID();
        // The result always carries exactly one red dot: this dialog's placement, under its
        // character ID.
        result.result.redDots.add(new NXPEveRedDotResult.RedDot(eveInfo.getPlacementID(), redDot));
        eveRedDotListener.onResult(result);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The field is cleared before the call, so a second onDismiss cannot report the result
        // twice.
        NXPEveListener listener = eveListener;
        eveListener = null;
        if (listener != null) {
            // Success with an empty message is reported however the dialog closed: close scheme,
            // close button, back, or do-not-show-today.
            listener.onResult(new NXPEveResult(NXToyErrorCode.SUCCESS.getCode(), ""));
        }
    }

    /**
     * The WebView calls methods of a JavaScript interface on its own background thread, not on the
     * main thread.
     */
    public class EveScriptInterface {
        @JavascriptInterface
        public String getEveInfo() {
            try {
                // Both eveInfo and its command info must already be set when the page calls this.
                NXPEveCommandInfo command = eveInfo.getEveCommandInfo();
                JSONObject commandJson = new JSONObject()
                        .put("gameServerID", command.getGameServerID())
                        .put("gameUserID", command.getGameUserID())
                        .put("gameCharacterID", command.getGameCharacterID());
                // putOpt skips null values. When eveInfo lacks the three optional fields, their
                // keys are absent from the JSON rather than present as null.
                return new JSONObject()
                        .put("placementID", eveInfo.getPlacementID())
                        .put("characterID", eveInfo.getCharacterID())
                        .put("eveCommandInfo", commandJson)
                        .putOpt("optionalInfo", eveInfo.getOptionalInfo())
                        .putOpt("billingMeta", eveInfo.getBillingMeta())
                        .putOpt("billingServicePayload", eveInfo.getBillingServicePayload())
                        .toString();
            } catch (JSONException e) {
                ToyLog.e("NXPEveDialog: eve info not serialisable: " + e);
                // An empty object still gives the page something it can parse.
                return "{}";
            }
        }
    }
}
