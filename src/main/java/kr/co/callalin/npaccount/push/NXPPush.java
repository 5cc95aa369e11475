package kr.co.callalin.npaccount.push;

import kr.co.callalin.npaccount.listener.NXPEveRedDotListener;

/**
 * Push registrations of the SDK parts.
 */
public class NXPPush {
    private static NXPEveRedDotListener eveRedDotListener;

    private NXPPush() {}

    /**
     * Keeps the listener that Eve red-dot pushes are handed to (the last one registered wins).
     */
    public static synchronized void registerEvePush(NXPEveRedDotListener listener) {
        eveRedDotListener = listener;
    }
}
