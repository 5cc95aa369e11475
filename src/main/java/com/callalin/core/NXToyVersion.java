/*
 * Exposes the library version as a compile-time string constant.
 */
package com.callalin.core;

public class NXToyVersion {
    /**
     * 버전
     */
    public static final String VERSION = "1.5.61";
}
