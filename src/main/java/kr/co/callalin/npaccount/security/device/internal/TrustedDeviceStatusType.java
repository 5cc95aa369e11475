package kr.co.callalin.npaccount.security.device.internal;

import androidx.annotation.Nullable;

/**
 * Device status codes of the validate reply.
 */
public enum TrustedDeviceStatusType {
    /** This device is registered. */
    REGISTERED(1),
    /** Other devices are registered, this one is not. */
    NOT_REGISTERED_DEVICE(2),
    /** No device is registered. */
    NOT_REGISTERED_ANY_DEVICE(3),
    /** This device is not registered and the account has no free slot. */
    CAN_NOT_REGISTER_ANYMORE(4);

    public final int value;

    TrustedDeviceStatusType(int value) {
        this.value = value;
    }

    /**
     * The type of a code, or null for a code this client does not know.
     */
    @Nullable
    public static TrustedDeviceStatusType valueOf(int value) {
        for (TrustedDeviceStatusType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
