package kr.co.callalin.npaccount.eventkeys.providers;

import android.content.Context;

import java.util.ArrayList;

import kr.co.callalin.npaccount.eventkeys.core.NXPEventKeysKeyLoader;

/**
 * <b>Nexon Event Keys library</b>
 * <p>
 * 마케팅 분석 도구의 리스트를 담는 클래스
 */

public class NXPEventKeysProviders {

    private NXPEventKeysProviders() {}

    /**
     * 마케팅 도구 설정에 따라 사용할 마케팅 분석 도구 리스트
     * @param context
     * @return ArrayList<NXPEventKeysProvider> 리스트
     */
    public static ArrayList<NXPEventKeysProvider> getProviders(final Context context) {
        // setMarketingTool must have run first. Returns an empty list when no tool is enabled.
        // Each call returns the same singleton providers, so their initialized state carries over
        // between calls.
        ArrayList<NXPEventKeysProvider> providers = new ArrayList<NXPEventKeysProvider>();
        NXPEventKeysKeyLoader loader = NXPEventKeysKeyLoader.getDefaultInstance();

        // 사용 설정된 마케팅 도구로 분기
        if(loader.getMarketingTool().useNxLog)
            providers.add(NXPEventKeysNXLog.getInstance());
        if(loader.getMarketingTool().useFA)
            providers.add(NXPEventKeysFirebaseAnalytics.getInstance());
        if(loader.getMarketingTool().useAdjust)
            providers.add(NXPEventKeysAdjust.getInstance());

        return providers;
    }
}
