package kr.co.callalin.npaccount.eventkeys.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.callalin.core.android.NXPActivityLifecycleCallbackAdapter;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;

import kr.co.callalin.npaccount.eventkeys.core.NXPEventKeysKeyLoader;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfo;

/**
 *
 * <p>
 *     해당 클래스는 마케팅 분석 도구 Adjust를 사용하기 위한 클래스 입니다.
 *     app_token은 마케팅 도구 정보에 설정된 값을 자동으로 등록 합니다.
 *     event_token은 이벤트 타이틀에 해당하는 Adjust의 event_token 값을 사용합니다.
 *     UID 전달은 trackEvent 발생 시 callback parameter를 추가 합니다.
 */
final public class NXPEventKeysAdjust extends NXPEventKeysProvider {

    /**
     * Static so that deepLink can reach the context stored by initializeEventKeys.
     */
    private static Context applicationContext;

    private boolean isInitialized;

    private String userID;
    private final String ADJUST_UID = "uid";
    private final String ADJUST_DEBUG_MODE = "debugMode";

    private static class LazyHolder {
        private static final NXPEventKeysAdjust INSTANCE = new NXPEventKeysAdjust();
    }

    private NXPEventKeysAdjust() {

    }

    /**
     * {@link NXPEventKeysAdjust} 객체를 생성 한다.
     * @return {@link NXPEventKeysAdjust} 객체를 반환 한다.
     */
    public static NXPEventKeysAdjust getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Adjust를 초기화 한다.
     * @param context 어플리케이션 컨텍스트
     */
    @Override
    public void initializeEventKeys(final Context context) {
        if (isInitialized) {
            return;
        }

        // setMarketingTool must have run first, since getMarketingTool is dereferenced directly.
        // An empty app token leaves the provider uninitialized, so a later call can try again.
        String appToken = NXPEventKeysKeyLoader.getDefaultInstance().getMarketingTool().adjustAppToken;
        if (NXStringUtil.isNull(appToken)) {
            ToyLog.dd("[Adjust] initializeEventKeys failed : appToken is empty.");
            return;
        }

        useDebugMode = NXPApplicationConfigManager.getInstance().getNexonEventKeysDebugMode();
        ToyLog.dd("[Adjust] use debug : " + useDebugMode);

        // Debug mode sends events to the Adjust sandbox with verbose logging. Otherwise events go
        // to production.
        String environment = useDebugMode == true ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context, appToken, environment);

        if (useDebugMode) {
            config.setLogLevel(LogLevel.VERBOSE);
        }

        Adjust.onCreate(config);
        isInitialized = true;
        ToyLog.dd("[Adjust] initializeEventKeys success.");

        applicationContext = context;
        // Callbacks registered now miss the resume of the activity already on screen, so the
        // session is resumed by hand right after.
        registerSessionTracking();
        Adjust.onResume();
    }

    /**
     * 인자로 전달한 Title로 조건에 일치하는 event key값을 찾아 Adjust를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     */
    @Override
    public void trackingEvent(final String title) {
        trackingEvent(title, null);
    }

    /**
     * event에 대한 title, parameters를 전달 받아 adjust를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     * @param parameters 프로퍼티
     */
    @Override
    public void trackingEvent(String title, Map<String, Object> parameters) {
        String eventKey = NXPEventKeysKeyLoader.getDefaultInstance().getEventKey(title, NXPEventKeysInfo.AdjustKey);
        if (NXStringUtil.isNull(eventKey)) {
            ToyLog.dd("[Adjust] trackingEvent failed : eventKey is empty.");
            return;
        }
        AdjustEvent event = new AdjustEvent(eventKey);

        // The uid is attached before the empty-parameters check, so it is sent even when there are
        // no parameters.
        if (NXStringUtil.isNotNull(userID)) event.addCallbackParameter(ADJUST_UID, userID);
        if (parameters == null || parameters.isEmpty()) {
            Adjust.trackEvent(event);
            return;
        }

        // Only "Purchase" carries revenue here. "value" must be a Double, and an Integer throws
        // ClassCastException. Both keys are removed from the caller's map so they are not also
        // sent as callback parameters.
        if (title.equals("Purchase")) {
            Double revenue = (Double)parameters.get("value");
            String currency = (String)parameters.get("currency");
            event.setRevenue(revenue, currency);

            parameters.remove("value");
            parameters.remove("currency");
        }

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Scalars are sent as plain text, e.g. 3 becomes "3" and 1.5 becomes "1.5". Anything
            // else is sent as JSON.
            if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float) {
                event.addCallbackParameter(key, String.valueOf(value));
            } else {
                try {
                    event.addCallbackParameter(key, NXJsonUtil.toJsonString(value));
                } catch (Exception e) {
                    ToyLog.dd("[Adjust] eventvalue is not json structure : " + e);
                    // A value that cannot be serialized is dropped, and the other parameters are
                    // still sent.
                    continue;
                }
            }
        }

        Adjust.trackEvent(event);
        ToyLog.dd("[Adjust] tracking event - eventKey : " + eventKey + ", parameters :\n" + parameters);
    }

    /**
     * 파라미터로 넘겨 받은 userID가 유효한 값이면 멤버 변수에 설정한다.
     * @param userID 유저 ID
     */
    @Override
    public void setUserID(final String userID) {
        // Ids rejected by isNotNull are ignored, so an earlier id is kept rather than cleared.
        if (NXStringUtil.isNotNull(userID)) {
            this.userID = userID;
        }
    }

    /**
     * 딥링크 URL을 전달 받아 Adjust에 전달한다.
     * @param intent
     */
    @Override
    public void deepLink(final Intent intent) {
        Uri data;
        // An intent without data passes nothing to Adjust.
        if (intent != null && (data = intent.getData()) != null) {
            Adjust.appWillOpenUrl(data, applicationContext);
        }
    }

    /**
     * Adjust Session tracking 등록한다.
     */
    public final void registerSessionTracking() {
        NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(new NXPActivityLifecycleCallbackAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Restores what onActivitySaveInstanceState stored, so the uid and debug flag come
                // back after the activity is recreated.
                if (savedInstanceState != null) {
                    userID = savedInstanceState.getString(ADJUST_UID);
                    useDebugMode = savedInstanceState.getBoolean(ADJUST_DEBUG_MODE);
                }
            }

            /**
             * Activity Resume시 Session Tracking을 한다.
             * @param activity 액티비티
             */
            @Override
            public void onActivityResumed(Activity activity) {
                // Lifecycle events that arrive before a successful initialization are not
                // forwarded to Adjust.
                if (isInitialized) {
                    Adjust.onResume();
                }
            }

            /**
             * Activity Pause시 Session Pause Tracking을 한다.
             * @param activity 액티비티
             */
            @Override
            public void onActivityPaused(Activity activity) {
                if (isInitialized) {
                    Adjust.onPause();
                }
            }

            /**
             * Activity 상태 저장 시 uid와 debugMode를 저장한다.
             * @param activity 액티비티
             */
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putString(ADJUST_UID, userID);
                outState.putBoolean(ADJUST_DEBUG_MODE, useDebugMode);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The callback stays registered: it is added once, at initialization, and the
                // activities created after this one still need their sessions tracked.
            }
        });
    }
}
