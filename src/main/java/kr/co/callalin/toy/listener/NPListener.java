package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Receives a request's result (called on the main thread).
 */
public interface NPListener {
    void onResult(NXToyResult result);
}
