// Stand-in for Play Core's task failure (com.google.android.play:core): carries the asset pack error code.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
