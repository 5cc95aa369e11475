/*
 * Callback that receives the red-dot marks of Eve placements.
 */
package kr.co.callalin.npaccount.listener;

import kr.co.callalin.npaccount.eve.result.NXPEveRedDotResult;

public interface NXPEveRedDotListener {
    void onResult(NXPEveRedDotResult result);
}
