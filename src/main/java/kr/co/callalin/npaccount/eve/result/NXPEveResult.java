package kr.co.callalin.npaccount.eve.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Outcome of showing an Eve placement.
 */
public class NXPEveResult extends NXToyResult {

    public NXPEveResult(int errorCode, String errorText) {
        super(errorCode, errorText, "");
    }
}
