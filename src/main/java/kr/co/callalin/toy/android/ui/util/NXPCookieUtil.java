package kr.co.callalin.toy.android.ui.util;

import android.webkit.CookieManager;

import com.callalin.core.util.NXActivityUtil;

import kr.co.callalin.npaccount.listener.AsyncEmptyCallback;

public class NXPCookieUtil {
    private NXPCookieUtil() {}

    /**
     * Removes the web views' session cookies, then completes the callback on the main thread.
     */
    public static void removeSessionCookies(AsyncEmptyCallback callback) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(removed -> {
            cookieManager.flush();
            NXActivityUtil.runOnUiThread(callback::onComplete);
        });
    }
}
