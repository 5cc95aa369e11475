package kr.co.callalin.npaccount.eventkeys.core;

import java.util.ArrayList;

import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfo;
import kr.co.callalin.npaccount.eventkeys.result.NXPMarketingToolInfo;

/**
 * 이벤트 이름에 따른 EventKey를 가져오는 클래스
 */
public final class NXPEventKeysKeyLoader
{
	/**
	 * Lazily created singleton. getDefaultInstance is synchronized so concurrent first calls still
	 * share one loader.
	 */
	private static NXPEventKeysKeyLoader instance;

	ArrayList<NXPEventKeysInfo> eventKeys = null;
    NXPMarketingToolInfo marketingTool = null;
	
	private NXPEventKeysKeyLoader() {}
	
	/**
	 * 객체 NXPEventKeysKeyLoader를 반환한다.
	 * @return 객체 NXPEventKeysKeyLoader
	 */
	public static synchronized NXPEventKeysKeyLoader getDefaultInstance()
	{
		if (instance == null)
		{
			instance = new NXPEventKeysKeyLoader();
		}
		return instance;
	}
	
    /**
     * 이벤트 타이틀로 eventKey 값을 가져오는 함수.
     *
     * @param title 이벤트 타이틀
     * @param vendorType 벤더 타입
     * @return 이벤트 타이틀에 속해있는 eventKey(nxlogkey, fakey, adjustkey 등)를 반환한다.
     */
    public String getEventKey(String title, String vendorType) {
        // setEventKeys must have run first, since eventKeys is iterated directly. The first entry
        // whose title matches wins, and later duplicates are never read.
        for (NXPEventKeysInfo info : eventKeys) {
            if (title.equals(info.title)) {
                return getEventKeyWithVendor(info, vendorType);
            }
        }
        // An unknown title or an empty list yields null, which every provider treats as a reason
        // to skip the event.
        return null;
    }

    /**
     * 벤더 타입에 따른 eventKey 값을 가져오는 함수.
     *
     * @param vendorType 벤더 타입 (NXLog, Firebase Analytics, Adjust)
     * @return 벤더 타입에 따른 eventKey를 반환한다.
     */
    private String getEventKeyWithVendor(NXPEventKeysInfo eventInfo, String vendorType) {
        if (vendorType.equals(NXPEventKeysInfo.NXLogKey)) {
            return eventInfo.nxLogKey;
        } else if (vendorType.equals(NXPEventKeysInfo.FirebaseAnalyticsKey)) {
            return eventInfo.fAKey;
        } else if (vendorType.equals(NXPEventKeysInfo.AdjustKey)) {
            return eventInfo.adjustKey;
        } else {
            return null;
        }
    }

    public NXPMarketingToolInfo getMarketingTool() {
        return marketingTool;
    }

    public void setMarketingTool(NXPMarketingToolInfo tool) {
        this.marketingTool = tool;
    }

    public void setEventKeys(ArrayList<NXPEventKeysInfo> eventKeys) {
        // Keeps the caller's list itself, so later changes to that list are seen by lookups.
        this.eventKeys = eventKeys;
    }
}
