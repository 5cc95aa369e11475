/*
 * Maps each login provider to the int code a session stores as its type, and checks whether a code
 * is known.
 */
package com.callalin.core.requestpostman.constants;

/**
 * Login providers and their codes.
 */
public enum NXToyLoginType {
    LoginTypeGuest(1),
    LoginTypeNXArena(2),
    LoginTypeGameCenter(3);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan of the constants: 2 is valid; 0 and 4 are not.
     */
    public static boolean isValidLoginType(int value) {
        for (NXToyLoginType type : values()) {
            if (type.value == value) {
                return true;
            }
        }
        return false;
    }
}
