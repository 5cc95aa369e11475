package com.callalin.core.requestpostman.constants;

/**
 * Tags put on results so listeners can tell which call they answer.
 */
public enum NXToyRequestTag {
    ShowCommunity(1),
    LoginWithNXArena(2);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
