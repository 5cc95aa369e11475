/*
 * Callback that receives the outcome of showing an Eve placement.
 */
package kr.co.callalin.npaccount.listener;

import kr.co.callalin.npaccount.eve.result.NXPEveResult;

public interface NXPEveListener {
    void onResult(NXPEveResult result);
}
