/*
 * Loads community data from the server and shows it in one dialog over an Activity, and separately
 * fetches the new-record count behind community alarm info. showCommunity builds a board, thread
 * or default request from optional metadata and maps server error codes through
 * handleRequestError. It may first ask about a stored region through a popup, then shows the
 * dialog on the UI thread; the dialog's region-change callback comes back into regionChange, which
 * refetches and restarts the open dialog. The singleton keeps a per-country community ID cache,
 * the latest failure listener and the current dialog, while the last accessed community ID and the
 * region-alert flag live in shared preferences.
 */
package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyCommunityRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.request.NXToyBoaraGetNewRecordNumRequest;
import kr.co.callalin.npaccount.board.request.NXToyGetCommunityInfoRequest;
import kr.co.callalin.npaccount.board.request.NXToyGetCommunityRequest;
import kr.co.callalin.npaccount.board.result.NXPCommunityAlarmInfoResult;
import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NXPCommunityAlarmInfoListener;
import kr.co.callalin.npaccount.listener.NXPGetCommunityIdListener;
import kr.co.callalin.toy.android.ui.board.NXPCommunityDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPCommunityManager {

    /**
     * Keys read from the maintenance JSON in errorDetail; date is only a key of the map built by
     * getMaintenanceInfo, where it holds the formatted three-zone range.
     */
    public static final String KEY_MAINTENANCE_INFO_DATE = "date";
    public static final String KEY_MAINTENANCE_INFO_CONTENT = "content";
    public static final String KEY_MAINTENANCE_INFO_STARTDATE = "startDate";
    public static final String KEY_MAINTENANCE_INFO_ENDDATE = "endDate";

    /**
     * Country code to community ID, written after a successful showCommunity result and after each
     * server lookup in getCommunityId; entries are overwritten by later results and are not
     * removed here.
     */
    private final Map<String, Long> cachedCommunityIdMap = new HashMap<>();
    /**
     * Set on each showCommunity call and read later by the asynchronous callbacks and
     * regionChange, so results go to the listener of the latest call.
     */
    private NPListener failedListener;
    /**
     * Latest dialog created by showCommunity; regionChange does nothing while it is null.
     */
    private NXPCommunityDialog communityDialog;

    /**
     * Shows the default community for the service, the same as passing null metadata.
     */
    public void showCommunity(final Activity activity, final NPBannerClickListener bannerClickListener, final NPCloseListener closeListener, final NPListener failedListener) {
        showCommunity(activity, null, bannerClickListener, closeListener, failedListener);
    }

    /**
     * 커뮤니티를 띄운다.
     *
     * @param activity 커뮤니티를 띄울 Activity
     * @param metaData boardId 또는 threadId 를 담은 메타 데이터
     * @param bannerClickListener 커뮤니티에 표시된 배너 영역을 클릭하였을 때 호출되는 Listener
     * @param closeListener 커뮤니티 창이 닫혔을 때 호출되는 Listener
     * @param failedListener 커뮤니티를 띄우지 못했을 때 호출되는 Listener
     */
    public void showCommunity(final Activity activity, final Map<String, String> metaData,
                              final NPBannerClickListener bannerClickListener, final NPCloseListener closeListener, final NPListener failedListener) {
        // Kept in the field because regionChange, triggered later by the dialog, has no other way
        // to reach it.
        this.failedListener = failedListener;

        // The country code picks both the request region and the cache key the community ID is
        // stored under.
        final String countryCode = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getCountry().getCountryCode();

        // Read once before the request so the same value decides, in the callback, whether the
        // region alert applies; the alert needs it to be positive.
        final long lastAccessCommunityId = getLastAccessCommunityId();
        NXToyCommunityRequest request = createCommunityRequest(metaData, countryCode, lastAccessCommunityId);

        // Null only when metadata is non-empty but has neither a boardId nor a threadId; the
        // caller then gets no callback at all.
        if (request == null) {
            ToyLog.d("invalid request");
            return;
        }

        NXToyRequestPostman.getInstance().postRequest(request,(result)-> {
            NXToyGetCommunityResult communityResult = (NXToyGetCommunityResult) result;
            // Codes 1, 4, 7, 8, 14 and 99 are offset in place and fall through to the failure
            // check below; 33920 shows the coming-soon popup, which reports the failure itself
            // once it closes.
            if (handleRequestError(activity, communityResult, this.failedListener)) return;

            boolean isMaintenance = communityResult.errorCode == NXToyErrorCode.COMMUNITY_MAINTENANCE.getCode();
            // Parsed for every result, success included; it is null unless errorDetail carries
            // startDate, endDate and content, and the dialog receives it either way.
            HashMap<String, String> maintenanceInfo = getMaintenanceInfo(communityResult.errorDetail);

            // Maintenance is treated like success so the dialog opens with the maintenance notice;
            // any other code, including the offset ones, goes to the failure listener.
            if (!isMaintenance && communityResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                sendFailedResultToListener(communityResult, this.failedListener);
                return;
            }

            // No failure callback is sent here, so a caller whose Activity has gone hears nothing.
            if (NXActivityUtil.isNotRunningActivity(activity)) {
                ToyLog.d("Failed showCommunity. Activity is not running.");
                return;
            }

            // A stored community with an empty regionChangeList prompts once, and both choices
            // call showCommunity again. Keeping it reruns with the alert flag now set, so the
            // prompt is skipped; dropping it clears the stored ID and the flag before the rerun.
            if (lastAccessCommunityId > 0 && communityResult.regionChangeList.isEmpty() && !NXToyCommonPreferenceController.getInstance().isRegionChangeAlertShown()) {
                showRegionChangeAlertPopup(activity, communityResult.userTitle, (v) -> {
                            showCommunity(activity, metaData, bannerClickListener, closeListener, failedListener);
                        }, (v) -> {
                            NXToyCommonPreferenceController.getInstance().removeLastAccessCommunityId();
                            NXToyCommonPreferenceController.getInstance().removeRegionChangeAlertShown();
                            showCommunity(activity, metaData, bannerClickListener, closeListener, failedListener);
                        }
                );

                return;
            }

            // Cached only after the error, Activity and region checks pass, so getCommunityId can
            // reuse it without a request.
            cachedCommunityIdMap.put(countryCode, communityResult.communityId);

            activity.runOnUiThread(() -> {
                FragmentManager fm = activity.getFragmentManager();
                // Stops a second dialog when showCommunity is called again while one is still
                // attached under the same tag.
                if (fm.findFragmentByTag(NXPCommunityDialog.TAG) != null) {
                    ToyLog.d("Failed showCommunity. Community has already been shown.");
                    return;
                }

                communityDialog = NXPCommunityDialog.newInstance(communityResult, metaData, maintenanceInfo);
                communityDialog.setBannerClickListener(bannerClickListener);
                communityDialog.setCloseListener(closeListener);
                // Region changes picked inside the dialog go to regionChange with the Activity the
                // dialog passes back.
                communityDialog.setRegionChangeListener((changeActivity, communityId) -> {
                    regionChange(changeActivity, communityId);
                });
                communityDialog.showDialog(activity, NXPCommunityDialog.TAG);
            });
        });
    }

    /**
     * Refetches the community for an ID the user picked in the open dialog and, on success, stores
     * it as the last accessed ID and restarts the same dialog with the new data instead of opening
     * another.
     */
    private void regionChange(final Activity activity, final long selectedCommunityId) {
        if (communityDialog == null) {
            return;
        }

        // With no live Activity the dialog cannot be updated, so it is closed and the failure
        // listener gets the region-change failure code.
        if (activity == null || activity.isFinishing()) {
            communityDialog.dismiss();

            sendRegionChangeFailedResultToListener(failedListener);
            return;
        }

        String countryCode = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getCountry().getCountryCode();
        // Null metadata makes this the default request, with the picked ID sent in place of the
        // stored last-access ID.
        NXToyCommunityRequest request = createCommunityRequest(null, countryCode, selectedCommunityId);

        // The progress indicator is removed on both the failure and the success path below.
        communityDialog.showProgressDialog();

        // 선택한 커뮤니티 정보 요청
        NXToyRequestPostman.getInstance().postRequest(request, (result) -> {
            NXToyGetCommunityResult communityResult = (NXToyGetCommunityResult) result;

            // 33920, and any other code but success or maintenance (rewritten or not), closes the
            // dialog and reports the failed change; the choice is not saved. A maintenance result
            // restarts the open dialog with its maintenance info.
            if (handleRequestError(activity, communityResult, failedListener)
                    || (communityResult.errorCode != NXToyErrorCode.SUCCESS.getCode()
                    && communityResult.errorCode != NXToyErrorCode.COMMUNITY_MAINTENANCE.getCode())) {
                // For 33920 the failure listener is called twice: here with the region-change
                // code, and again with 33920 once the coming-soon popup is confirmed or cancelled.
                communityDialog.dismissProgressDialog();
                communityDialog.dismiss();
                sendRegionChangeFailedResultToListener(failedListener);
                return;
            }

            // The choice is saved only after a success or maintenance result; clearing the alert
            // flag lets the region prompt appear again on a later showCommunity if its conditions
            // hold.
            NXToyCommonPreferenceController.getInstance().setLastAccessCommunityId(selectedCommunityId);
            communityDialog.dismissProgressDialog();
            NXToyCommonPreferenceController.getInstance().removeRegionChangeAlertShown();

            HashMap<String, String> maintenanceInfo = getMaintenanceInfo(communityResult.errorDetail);

            // The same dialog instance is updated on the UI thread, with the new community and
            // maintenance data set before restartDialog is called.
            activity.runOnUiThread(() -> {
                communityDialog.setCommunityInfo(communityResult);
                communityDialog.setMaintenanceInfo(maintenanceInfo);
                communityDialog.restartDialog();
            });
        });
    }

    /**
     * Reports the new-record count for the current country's community through one listener call,
     * mapping failures to NXToyErrorCode values.
     */
    public void getCommunityAlarmInfo(@NonNull final NXPCommunityAlarmInfoListener listener) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        // 토이 로그인이 아니면, 에러
        if (!NXToyLoginType.isValidLoginType(NXToySessionManager.getInstance().getSession().getType())) {
            // The same localized text serves as both error text and error detail.
            String errorText = localeManager.getString(R.string.npres_get_userinfo_fail);
            listener.onResult(new NXPCommunityAlarmInfoResult(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), errorText, errorText));
            return;
        }
        // 커뮤니티 ID 를 구한 뒤 새 글 수를 요청
        String countryCode = localeManager.getCountry().getCountryCode();
        getCommunityId(countryCode, new NXPGetCommunityIdListener() {
            @Override
            public void onSuccess(long communityId) {
                // The sender ID is the configured prefix followed by the decimal community ID; an
                // ID of 1234 gives the prefix with "1234" appended.
                String senderId = NXPApplicationConfigManager.getInstance().getBoaraSenderIdPrefix() + communityId;

                NXToyBoaraGetNewRecordNumRequest getNewRecordNumRequest = new NXToyBoaraGetNewRecordNumRequest(senderId);
                NXToyRequestPostman.getInstance().postRequest(getNewRecordNumRequest, result -> {
                    NXPCommunityAlarmInfoResult alarmInfoResult = NXPCommunityAlarmInfoResult.class.cast(result);
                    if (NXToyErrorCode.SUCCESS.getCode() == alarmInfoResult.errorCode) {
                        // A fresh result carries only the success code, empty text and detail, and
                        // the copied count.
                        NXPCommunityAlarmInfoResult successResult = new NXPCommunityAlarmInfoResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
                        successResult.result = alarmInfoResult.result;
                        listener.onResult(successResult);
                        return;
                    }
                    // 보아라 오류 코드를 토이 오류 코드로 변환
                    switch (alarmInfoResult.errorCode) {
                        case -4:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_INVALID_PARAMETER.getCode();
                            break;
                        case -3:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_INVALID_AUTHORIZATION.getCode();
                            break;
                        case -1:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_FAILED.getCode();
                            break;
                        case 60001:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_NOT_FOUND_RECORD.getCode();
                            break;
                        case 60002:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_NOT_FOUND_SENDER.getCode();
                            break;
                        // Any code not listed, including other negatives, becomes BOARA_UNKNOWN;
                        // the original code is lost while the server text and detail stay.
                        default:
                            alarmInfoResult.errorCode = NXToyErrorCode.BOARA_UNKNOWN.getCode();
                            break;
                    }
                    // 상위로 오류 전파
                    listener.onResult(alarmInfoResult);
                });
            }
            @Override
            public void onFailure(int errorCode, String errorText, String errorDetail) {
                NXPCommunityAlarmInfoResult alarmInfoResult = new NXPCommunityAlarmInfoResult(errorCode, errorText, errorDetail);
                // getCommunityId fails only with positive codes, so every code from 1 to 99 gets
                // the COMMUNITY_NOT_AVAILABLE offset, e.g. 4 becomes 4 plus that base; codes of
                // 100 and above pass through unchanged.
                if (alarmInfoResult.errorCode < 100) {
                    alarmInfoResult.errorCode += NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode();
                }
                listener.onResult(alarmInfoResult);
            }
        });
    }

    /**
     * Metadata decides the request: null or empty gives the default request for the stored service
     * client ID, boardId wins over threadId when both are set, and non-empty metadata with neither
     * yields null.
     */
    private NXToyCommunityRequest createCommunityRequest(final Map<String, String> metaData, final String countryCode, long lastAccessCommunityId) {
        NXToyCommunityRequest request = null;
        String serviceClientId = NXToyCommonPreferenceController.getInstance().getServiceClientId();
        if (metaData != null && !metaData.isEmpty()) {
            if (NXStringUtil.isNotEmpty(metaData.get("boardId"))) {
                String boardId = metaData.get("boardId");
                request = new NXToyGetCommunityInfoRequest("board", boardId, countryCode, lastAccessCommunityId);
            } else if (NXStringUtil.isNotEmpty(metaData.get("threadId"))) {
                String threadId = metaData.get("threadId");
                request = new NXToyGetCommunityInfoRequest("thread", threadId, countryCode, lastAccessCommunityId);
            }
        } else {
            request = new NXToyGetCommunityRequest(serviceClientId, countryCode, lastAccessCommunityId);
        }

        return request;
    }

    /**
     * Answers from the cache when it holds a positive ID for the country; a missing entry or one
     * of 0 or less triggers a default lookup whose result is cached.
     */
    private void getCommunityId(final String countryCode, final NXPGetCommunityIdListener listener) {
        long communityId = -1;
        if (cachedCommunityIdMap.containsKey(countryCode)) {
            communityId = cachedCommunityIdMap.get(countryCode);
        }

        // On a cache hit a non-zero stored last-access ID takes priority over the cached one; on a
        // miss the stored ID is ignored and the request is sent with 0.
        if (communityId > 0) {
            if (getLastAccessCommunityId() != 0 ) {
                communityId = getLastAccessCommunityId();
            }
            listener.onSuccess(communityId);
            return;
        }

        // 메타 데이터 설정하지 않고, 등록되어 있는 커뮤니티 ID 가 없을 경우 요청
        NXToyCommunityRequest request = createCommunityRequest(null, countryCode, 0);
        NXToyRequestPostman.getInstance().postRequest(request, (result) -> {
            NXToyGetCommunityResult communityResult = (NXToyGetCommunityResult) result;

            // Only positive codes count as failure; zero and negative codes are treated as success
            // and their community ID is cached.
            if (communityResult.errorCode > 0) {
                listener.onFailure(communityResult.errorCode, communityResult.errorText, communityResult.errorDetail);
                return;
            }

            cachedCommunityIdMap.put(countryCode, communityResult.communityId);
            listener.onSuccess(communityResult.communityId);
        });
    }

    private long getLastAccessCommunityId() {
        return NXToyCommonPreferenceController.getInstance().getLastAccessCommunityId();
    }

    /**
     * Rewrites some community error codes in place and returns true only when it has taken over
     * reporting; callers still check the code afterwards. For example 14 becomes 14 plus the
     * COMMUNITY_NOT_AVAILABLE code, so it no longer matches success or maintenance and reaches the
     * failure path.
     */
    private Boolean handleRequestError(final Activity activity, final NXToyGetCommunityResult communityResult, final NPListener failedListener) {
        if (communityResult.errorCode == 1 ||
                communityResult.errorCode == 4 ||
                communityResult.errorCode == 14 ||
                communityResult.errorCode == 99) {
            communityResult.errorCode += NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode();
        } else if (communityResult.errorCode == 33920) { // 준비 중 안내 팝업 후 실패 전달
            // The failure reaches the listener only after the popup is confirmed or cancelled,
            // still carrying 33920.
            showComingSoonPopup(activity, (v) -> sendFailedResultToListener(communityResult, failedListener));
                return true;
        } else if (communityResult.errorCode == 7 ||
                communityResult.errorCode == 8) {
            communityResult.errorCode += NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode();
        }

        return false;
    }

    /**
     * Returns a map with date and content only when errorDetail parses as JSON holding startDate,
     * endDate and content; otherwise, or if reading any field throws, it returns null.
     */
    private HashMap<String, String> getMaintenanceInfo(final String errorDetail) {
        try {
            String maintenanceDateString = null;
            String maintenanceContent = null;
            HashMap<String, String> maintenanceInfoMap = new HashMap<>();
            JsonObject errorDetailObj = NXJsonUtil.fromJsonString(errorDetail);

            if (errorDetailObj != null && errorDetailObj.has(KEY_MAINTENANCE_INFO_STARTDATE) && errorDetailObj.has(KEY_MAINTENANCE_INFO_ENDDATE) && errorDetailObj.has(KEY_MAINTENANCE_INFO_CONTENT)) {
                String startDate = errorDetailObj.get(KEY_MAINTENANCE_INFO_STARTDATE).getAsString();
                String endDate = errorDetailObj.get(KEY_MAINTENANCE_INFO_ENDDATE).getAsString();
                // Content arrives escaped and is unescaped before it goes into the map.
                String escapedContent = errorDetailObj.get(KEY_MAINTENANCE_INFO_CONTENT).getAsString();

                maintenanceDateString = generateMaintenanceDateString(startDate, endDate);
                maintenanceContent = unescapeMaintenanceContentString(escapedContent);

                maintenanceInfoMap.put(KEY_MAINTENANCE_INFO_DATE, maintenanceDateString);
                maintenanceInfoMap.put(KEY_MAINTENANCE_INFO_CONTENT, maintenanceContent);

                return maintenanceInfoMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the code, text and detail of a community result into a ShowCommunity-tagged result;
     * does nothing without a listener.
     */
    private void sendFailedResultToListener(NXToyGetCommunityResult communityResult, NPListener failedListener) {
        if (failedListener == null) {
            return;
        }

        NXToyResult result = new NXToyResult();
        result.errorCode = communityResult.errorCode;
        result.errorText = communityResult.errorText;
        result.errorDetail = communityResult.errorDetail;
        result.requestTag = NXToyRequestTag.ShowCommunity.getValue();

        failedListener.onResult(result);
    }

    private void sendRegionChangeFailedResultToListener(final NPListener failedListener) {
        if (failedListener == null) {
            return;
        }

        // Only the code and tag are set; text and detail stay at NXToyResult's defaults.
        NXToyResult result = new NXToyResult();
        result.errorCode = NXToyErrorCode.COMMUNITY_REGION_CHANGE_FAIL.getCode();
        result.requestTag = NXToyRequestTag.ShowCommunity.getValue();

        failedListener.onResult(result);
    }

    /**
     * Holder idiom: the nested class is initialised on the first call, so the shared instance is
     * created lazily and with thread safety guaranteed by JVM class initialisation.
     */
    public static NXPCommunityManager getInstance() {
        return NXPCommunityManager.Singleton.instance;
    }

    private static class Singleton {
        public final static NXPCommunityManager instance = new NXPCommunityManager();
    }

    /**
     * Confirm and cancel both run the same listener, cancel with a null View, so the callback
     * fires however the popup closes and must not rely on its argument.
     */
    public static void showComingSoonPopup(final Activity activity, @Nullable final View.OnClickListener clickListener) {
        new NXPAlertDialog.Builder(activity)
                .setMessage(NXToyLocaleManager.getInstance().getString(R.string.npres_community_error_coming_soon))
                .setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), clickListener)
                .setOnCancelListener((v)->{
                    if(clickListener != null){
                        clickListener.onClick(null);
                    }
                })
                .show();
    }

    /**
     * Behaves like showComingSoonPopup but with the unavailable message.
     */
    public static void showUnavailablePopup(final Activity activity, @Nullable final View.OnClickListener clickListener) {
        new NXPAlertDialog.Builder(activity)
                .setMessage(NXToyLocaleManager.getInstance().getString(R.string.npres_community_error_in_baseplate))
                .setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), clickListener)
                .setOnCancelListener((v)->{
                    if(clickListener != null){
                        clickListener.onClick(null);
                    }
                })
                .show();
    }

    public static void showRegionChangeAlertPopup(final Activity activity, final String title, @Nullable final View.OnClickListener remainListener, @Nullable final View.OnClickListener cancelListener) {
        // The flag is set as soon as the popup is shown, before any button is pressed, which is
        // what keeps showCommunity from prompting again on its rerun.
        NXToyCommonPreferenceController.getInstance().setRegionChangeAlertShown();
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
        String remainText = localeManager.getString(R.string.npres_community_region_change_remain);
        String cancelText = localeManager.getString(R.string.npres_community_region_change_not_remain);
        // The title fills the placeholder of the localized message; showCommunity passes the user
        // title from the community result.
        String message = String.format(localeManager.getString(R.string.npres_community_region_change_not_support_popup_message), title);

        new NXPAlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(remainText, remainListener)
                .setNegativeButton(cancelText, cancelListener)
                .setOnCancelListener((v)->{
                    if(cancelListener != null){
                        cancelListener.onClick(null);
                    }
                })
                .show();
    }

    /**
     * Unescapes through NXCharUtil on a character array and turns the result back into a String.
     */
    public static String unescapeMaintenanceContentString(final @NonNull String escapedContent) {
        return String.valueOf(NXCharUtil.unescape(escapedContent.toCharArray()));
    }

    /**
     * Expects both times as "yyyy.MM.dd HH:mm" and returns three lines: the given range labelled
     * KST, then that range shifted by fixed offsets of -17 hours for PST and -14 hours for EST.
     * For example a 09:00 start is shifted to 16:00 on the PST line and 19:00 on the EST line.
     */
    public static String generateMaintenanceDateString(final @NonNull String startDate, final @NonNull String endDate) {
        String kstDate = String.format("[KST] %s - %s", startDate, endDate);
        String pstDate = String.format("[PST] %s - %s",
                NXDateUtil.changeHour(startDate, "yyyy.MM.dd HH:mm", -17),
                NXDateUtil.changeHour(endDate, "yyyy.MM.dd HH:mm", -17));
        String estDate = String.format("[EST] %s - %s",
                NXDateUtil.changeHour(startDate, "yyyy.MM.dd HH:mm", -14),
                NXDateUtil.changeHour(endDate, "yyyy.MM.dd HH:mm", -14));
        return String.format("%s\n%s\n%s", kstDate, pstDate, estDate);
    }
}
