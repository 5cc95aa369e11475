package com.callalin.core.requestpostman.result;

/**
 * Base of every server result: error code (0 = success), text, detail and the request tag.
 */
public class NXToyResult {

    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }
}
