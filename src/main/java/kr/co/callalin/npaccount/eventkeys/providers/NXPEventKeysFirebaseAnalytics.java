package kr.co.callalin.npaccount.eventkeys.providers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;

import kr.co.callalin.npaccount.eventkeys.core.NXPEventKeysKeyLoader;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfo;

/**
 *
 * <p>
 *     해당 클래스는 마케팅 분석 도구 Firebase_Analytics를 사용하기 위한 클래스 입니다.
 */
final public class NXPEventKeysFirebaseAnalytics extends NXPEventKeysProvider {

    /**
     * Static and set only by initializeEventKeys. Tracking and setUserID pass it to
     * FirebaseAnalytics.getInstance, so initialization must come first.
     */
    private static Context applicationContext;

    private boolean isInitialized = false;

    private static class LazyHolder {
        private static final NXPEventKeysFirebaseAnalytics INSTANCE = new NXPEventKeysFirebaseAnalytics();
    }

    private NXPEventKeysFirebaseAnalytics() {

    }

    /**
     * {@link NXPEventKeysFirebaseAnalytics} 객체를 생성 한다.
     * @return {@link NXPEventKeysFirebaseAnalytics} 객체를 반환 한다.
     */
    public static NXPEventKeysFirebaseAnalytics getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * FirebaseAnalytics를 초기화 한다.
     * @param context 어플리케이션 컨텍스트
     */
    @Override
    public void initializeEventKeys(final Context context) {
        // Nothing is validated here. Initialization only records the context and marks the
        // provider ready.
        if (isInitialized) {
            return;
        }

        isInitialized = true;
        ToyLog.dd("[FirebaseAnalytics] initializeEventKeys success.");

        applicationContext = context;
    }

    /**
     * 인자로 전달한 Title로 조건에 일치하는 event key값을 찾아 FirebaseAnalytics를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     */
    @Override
    public void trackingEvent(final String title) {
        trackingEvent(title, null);
    }

    /**
     * event에 대한 title, parameters를 전달 받아 FirebaseAnalytics를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     * @param parameters 프로퍼티
     */
    @Override
    public void trackingEvent(String title, Map<String, Object> parameters) {
        String eventKey = NXPEventKeysKeyLoader.getDefaultInstance().getEventKey(title, NXPEventKeysInfo.FirebaseAnalyticsKey);
        if (NXStringUtil.isNull(eventKey)) {
            ToyLog.dd("[FirebaseAnalytics] trackingEvent failed : eventKey is empty.");
            return;
        } else if (parameters == null || parameters.isEmpty()) {
            // With no parameters the event is logged with a null bundle.
            FirebaseAnalytics.getInstance(applicationContext).logEvent(eventKey, null);
            return;
        }

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Each type keeps its own Bundle type, so numbers reach Firebase as numbers rather
            // than text.
            if (value instanceof String) {
                bundle.putString(key, String.valueOf(value));
            } else if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (double) value);
            } else if (value instanceof Float) {
                // Float is widened to double, so 0.1f arrives as 0.10000000149011612.
                bundle.putDouble(key, (float) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (long) value);
            } else {
                try {
                    bundle.putString(key, NXJsonUtil.toJsonString(value));
                } catch (Exception e) {
                    ToyLog.dd("[FirebaseAnalytics] eventvalue is not json structure : " + e);
                    // A value that cannot be serialized is left out, and the other entries are
                    // still logged.
                    continue;
                }
            }
        }

        FirebaseAnalytics.getInstance(applicationContext).logEvent(eventKey, bundle);
        ToyLog.dd("[FirebaseAnalytics] tracking event - eventKey : " + eventKey + ", parameters :\n" + parameters);
    }

    /**
     * 파라미터로 넘겨 받은 UID가 유효한 값이면 FirebaseAnalytics의 user ID로 설정한다.
     * @param uid 유저 ID
     */
    @Override
    public void setUserID(final String uid) {
        // Ids rejected by isNotEmpty are skipped, so the user id set earlier stays in place.
        if(NXStringUtil.isNotEmpty(uid)) {
            FirebaseAnalytics.getInstance(applicationContext).setUserId(uid);
        }
    }
}
