package kr.co.callalin.npaccount.security.device.result.model;

import androidx.annotation.NonNull;

/**
 * Device status reported to the game.
 */
public enum NXPTrustedDeviceStatus {
    UNKNOWN(0),
    REGISTERED(1),
    NOT_REGISTERED_DEVICE(2),
    NOT_REGISTERED_ANY_DEVICE(3),
    CAN_NOT_REGISTER_ANYMORE(4);

    public final int value;

    NXPTrustedDeviceStatus(int value) {
        this.value = value;
    }

    /**
     * Maps an internal status code (TrustedDeviceStatusType.value) to the public status;
     * UNKNOWN for any other code.
     */
    @NonNull
    public static NXPTrustedDeviceStatus valueOf(int value) {
        for (NXPTrustedDeviceStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
