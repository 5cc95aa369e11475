package kr.co.callalin.npaccount.security.device.internal;

import androidx.annotation.NonNull;

/**
 * A device status together with the npToken it was fetched with.
 */
public class TrustedDeviceStatus {
    @NonNull
    public final TrustedDeviceStatusType type;
    @NonNull
    public final String npToken;

    public TrustedDeviceStatus(@NonNull TrustedDeviceStatusType type, @NonNull String npToken) {
        this.type = type;
        this.npToken = npToken;
    }
}
