package com.callalin.nexonanalyticssdk.core;

/**
 * Module state: 0 not initialized, 1 initialized, 3 stopped, 4 started, -1 database error.
 */
public class NxStateManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_ERROR = -1;

    private volatile int currentState = STATE_NONE;

    private NxStateManager() {
    }

    public static NxStateManager getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxStateManager INSTANCE = new NxStateManager();
    }

    /**
     * Logs are taken only after initialization and until a database error.
     */
    public boolean isValidModule() {
        return currentState > STATE_NONE;
    }

    public void setCurrentState(int state) {
        this.currentState = state;
    }
}
