package kr.co.callalin.npaccount.eventkeys.providers;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * <b>Nexon Event Keys library</b>
 * <p>
 * 마케팅 분석 도구에 등록한 이벤트를 tracking하기 위한 Provider 클래스
 */

abstract public class NXPEventKeysProvider {
	/**
	 * Set by subclasses. Adjust reads it from the app config and keeps it across activity
	 * recreation. setUserID and deepLink do nothing by default, so providers override only what
	 * they use.
	 */
	protected boolean useDebugMode;

	 /**
	 * 해당 마케팅 분석 도구의 context 및 의존성 확인
	 * @param context
	 */
	abstract public void initializeEventKeys(final Context context);

	 /**
	 *  타이틀값에 따라 마케팅 분석 도구에서의 이벤트 값 전달
	 * @param title 이벤트 타이틀
	 */
	abstract public void trackingEvent(final String title);

	 /**
	 *  타이틀값, 해당 타이틀에 해당하는 이벤트의 values 값 전달
	 * @param title 이벤트 타이틀
	 * @param parameters 마케팅 분석 도구의 values 값
	 */
	abstract public void trackingEvent(final String title, Map<String, Object> parameters);

	 /**
	 * 유저의 정보 전달을 위한 함수
	 * @param uid 유저의 ID 정보
	 */
	public void setUserID(final String uid) {};

	 /**
	 * 딥링크 URL을 전달하는 함수
	 * @param intent
	 */
	public void deepLink(final Intent intent) {};
}
