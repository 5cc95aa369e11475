/*
 * Shows Eve placements and tracks their red-dot state through one shared singleton. showEve first
 * validates the info and skips placements the user turned off for the current UTC day. It then
 * builds the placement URL from the configured domain and opens an NXPEveDialog with the caller's
 * listener. registerEveRedDot stores a red-dot listener, registers it for push and requests the
 * current red-dot state. The stored listener is also attached to every later dialog, so
 * registering before showing links dialogs to it.
 */
package kr.co.callalin.npaccount.eve;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.eve.request.NXPGetEveRedDotRequest;
import kr.co.callalin.npaccount.eve.result.NXPEveRedDotResult;
import kr.co.callalin.npaccount.eve.result.NXPEveResult;
import kr.co.callalin.npaccount.listener.NXPEveListener;
import kr.co.callalin.npaccount.listener.NXPEveRedDotListener;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.toy.android.ui.board.NXPEveDialog;

public class NXPEveManager {
    /**
     * Holds the last listener passed to registerEveRedDot. It is replaced on each accepted
     * registration and is never cleared.
     */
    private NXPEveRedDotListener eveRedDotListener;

    /**
     * The JVM initialises the holder class only on the first getInstance call, which creates the
     * single instance lazily and thread-safely.
     */
    private static class LazyHolder {
        private static final NXPEveManager INSTANCE = new NXPEveManager();
    }

    private NXPEveManager() {}

    public static NXPEveManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void showEve(@NonNull Activity activity, @NonNull NXPEveInfo eveInfo, NXPEveListener eveListener) {
        Context context = activity.getApplicationContext();
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);

        // Null info, or a null or empty placement or character ID, ends the call with
        // EVE_INVALID_EVE_INFO and a localized failure message, and no dialog is shown.
        if (eveInfo == null || NXStringUtil.isNullOrEmpty(eveInfo.getPlacementID()) || NXStringUtil.isNullOrEmpty(eveInfo.getCharacterID())) {
            if (eveListener != null) {
                eveListener.onResult(new NXPEveResult(NXToyErrorCode.EVE_INVALID_EVE_INFO.getCode(), localeManager.getString(R.string.npres_request_failed)));
            }
            return;
        }

        // 오늘 하루 보지 않기가 설정된 경우 노출하지 않음
        String todayDate = NXDateUtil.getCurrentTimeWithTimeZoneFormat("yyyyMMdd", "UTC");
        // Compares the current UTC day, formatted yyyyMMdd, with the day stored for this
        // placement. Equal strings mean the user opted out today, so the call reports
        // EVE_DO_NOT_SHOW_TODAY with empty text and returns.
        String eveTodayDisabledDate = NXPEvePrefCtl.getInstance(context).getEveTodayDisabledDate(eveInfo.getPlacementID());
        if (todayDate.equalsIgnoreCase(eveTodayDisabledDate)) {
            if (eveListener != null) {
                eveListener.onResult(new NXPEveResult(NXToyErrorCode.EVE_DO_NOT_SHOW_TODAY.getCode(), ""));
            }
            return;
        }
        
        NXPWebInfo webInfo = new NXPWebInfo(requestUrl(eveInfo.getPlacementID()));
        NXPEveDialog dialog = NXPEveDialog.newInstance(activity, webInfo);
        dialog.setEveListener(eveListener);

        if (eveRedDotListener != null) {
            dialog.setEveRedDotListener(eveRedDotListener);
        }

        dialog.setEveInfo(eveInfo);
        dialog.showDialog(activity, "NXPEveDialog");

    }

    /**
     * Falls back to the built-in default domain when none is stored or the stored one is blank.
     * For placement "p1" the result is the domain followed by /eve/ui/placements/p1/index.html.
     */
    private String requestUrl(String placementID) {
        String eveDomain = NXToyCommonPreferenceController.getInstance().getEveDomain();
        if (NXStringUtil.isNullOrBlank(eveDomain)) {
            eveDomain = "https://eve.example";
        }

        return eveDomain + "/eve/ui/placements/" + placementID + "/index.html";
    }

    /**
     * Does nothing for an empty placement list or a null listener, so a previous registration
     * stays in place in those cases.
     */
    public void registerEveRedDot(@NonNull String characterID, @NonNull List<String> placementIDs, NXPEveRedDotListener eveRedDotListener) {
        if(placementIDs.isEmpty()) {
            return;
        }

        if(eveRedDotListener == null) {
            return;
        }

        this.eveRedDotListener = eveRedDotListener;
        NXPPush.registerEvePush(this.eveRedDotListener);

        NXPGetEveRedDotRequest request = new NXPGetEveRedDotRequest(characterID, placementIDs);
        // The request result is cast to NXPEveRedDotResult before it reaches the listener passed
        // in this call.
        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            eveRedDotListener.onResult((NXPEveRedDotResult) result);
        });
    }
}
