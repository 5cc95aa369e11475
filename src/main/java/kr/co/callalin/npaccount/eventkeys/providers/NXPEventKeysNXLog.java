package kr.co.callalin.npaccount.eventkeys.providers;

import android.content.Context;
import android.content.Intent;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;

import kr.co.callalin.npaccount.eventkeys.core.NXPEventKeysKeyLoader;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfo;
import kr.co.callalin.npaccount.stats.NXLog;

/**
 *
 * <p>
 *     해당 클래스는 마케팅 분석 도구 NXLog를 사용하기 위한 클래스 입니다.
 */
final public class NXPEventKeysNXLog extends NXPEventKeysProvider {

    private boolean isInitialized;
    
    private static class LazyHolder {
        private static final NXPEventKeysNXLog INSTANCE = new NXPEventKeysNXLog();
    }
    
    private NXPEventKeysNXLog() {

    }
    
    
    /**
     * {@link NXPEventKeysNXLog} 객체를 생성 한다.
     * @return {@link NXPEventKeysNXLog} 객체를 반환 한다.
     */
    public static NXPEventKeysNXLog getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    /**
     * NXLog 사용 가능 여부를 확인하고 초기화 한다.
     * @param context 어플리케이션 컨텍스트
     */
    @Override
    public void initializeEventKeys(final Context context) {
        if (isInitialized) {
            return;
        }

        // When NXLog has no instance the flag stays false, so a later call can try again.
        if(NXLog.getInstance() == null)
            return;
        
        isInitialized = true;
        ToyLog.dd("[NXLog] initializeEventKeys success.");
    }

    /**
     * 인자로 전달한 Title로 조건에 일치하는 event key값을 찾아 NXLog를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     */
    @Override
    public void trackingEvent(final String title) {
        trackingEvent(title, null);
    }

    /**
     * event에 대한 title, parameters를 전달 받아 NXLog를 tracking 한다.
     * @param title 전달 받은 title값을 찾기 위한 인자
     * @param parameters 프로퍼티
     */
    @Override
    public void trackingEvent(String title, Map<String, Object> parameters) {
        String eventKey = NXPEventKeysKeyLoader.getDefaultInstance().getEventKey(title, NXPEventKeysInfo.NXLogKey);
        if (NXStringUtil.isNull(eventKey)) {
            ToyLog.dd("[NXLog] trackingEvent failed : eventKey is empty.");
            return;
        } else if (parameters == null || parameters.isEmpty()) {
            NXLog.getInstance().sendNXLog(eventKey, null);
            return;
        }

        // Purchase, 1stPurchase 시 프로퍼티 키값 변경
        if (title.equals("Purchase") || title.equals("1stPurchase")) {
            // "value" must be present as a Double, because a missing one fails on unboxing. For
            // example, 1200.0 is sent as itemunitprice "1200.0". The renamed keys are written into
            // the caller's map.
            double revenue = (double)parameters.get("value");
            String currency = (String)parameters.get("currency");

            parameters.put("itemunitprice", Double.toString(revenue));
            parameters.remove("value");
            parameters.put("currencycode", currency);
            parameters.remove("currency");
        }

        // All parameters reach NXLog as a single JSON string, and nested values are serialized
        // along with it.
        String eventParams = NXJsonUtil.toJsonString(parameters);

        NXLog.getInstance().sendNXLog(eventKey, eventParams);
        ToyLog.dd("[NXLog] tracking event - eventKey : " + eventKey + ", parameters :\n" + parameters);
    }

    /**
     * NXLog takes no user id or deep link here, so both calls do nothing.
     */
    @Override
    public void setUserID(final String uid) {

    }

    @Override
    public void deepLink(final Intent intent) {

    }
}
