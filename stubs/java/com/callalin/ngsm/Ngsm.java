// Stand-in for the native game security module (libngsm.so and its Java binding are not available here). It keeps
// the module's state in memory: init with a service id, run for a user once initialized, pause and resume, and it
// answers each call on its own thread, as the native module does.
package com.callalin.ngsm;

import android.app.Activity;
import android.util.Log;

public final class Ngsm {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_NOT_INITIALIZED = -1;
    private static final String TAG = "Ngsm";
    private static final Ngsm instance = new Ngsm();

    public interface Callback {
        void onResult(Result result);
    }

    public static final class Result {
        private final int response;
        private final String message;

        Result(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    private int serviceId;
    private boolean paused;

    private Ngsm() {
    }

    public static Ngsm getInst() {
        return instance;
    }

    public String getNativeVersion() {
        return "1.0.0-standin";
    }

    private static void answer(Callback callback, int response, String message) {
        new Thread(() -> callback.onResult(new Result(response, message)), "ngsm").start();
    }

    public synchronized void ngsmInit(Activity activity, int serviceId, Callback callback) {
        this.serviceId = serviceId;
        Log.d(TAG, "init serviceId:" + serviceId + " activity:" + activity.getLocalClassName());
        answer(callback, RESPONSE_OK, "initialized");
    }

    public synchronized void ngsmRun(String npaCode, String npsn, Callback callback) {
        if (serviceId == 0) {
            answer(callback, RESPONSE_NOT_INITIALIZED, "not initialized");
            return;
        }
        Log.d(TAG, "run npaCode:" + npaCode + " npsn:" + npsn);
        answer(callback, RESPONSE_OK, "running for " + npsn);
    }

    public synchronized void ngsmResume() {
        paused = false;
        Log.d(TAG, "resumed, paused:" + paused);
    }

    public synchronized void ngsmPause() {
        paused = true;
        Log.d(TAG, "paused, paused:" + paused);
    }
}
