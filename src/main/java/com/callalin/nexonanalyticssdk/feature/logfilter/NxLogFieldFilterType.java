package com.callalin.nexonanalyticssdk.feature.logfilter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * How a common field is filtered before a log is built.
 */
public enum NxLogFieldFilterType {
    /** The field is left out. */
    NxLogFieldFilterTypeExclude,
    /** The value is replaced by its SHA-256 digest in hex. */
    NxLogFieldFilterTypeHashing,
    /** Every character of the value is replaced by '*'. */
    NxLogFieldFilterTypeMasking;

    /**
     * The filtered value; null means the field is dropped.
     */
    public Object apply(Object value) {
        if (this == NxLogFieldFilterTypeExclude || value == null) {
            return null;
        }
        String text = String.valueOf(value);
        if (this == NxLogFieldFilterTypeMasking) {
            return "*".repeat(text.length());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
