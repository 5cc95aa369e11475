/*
 * Builds the Bolt request that validates this device for the signed-in account. The credential
 * applies the account's authentication to the request, and the device UUID from the common
 * preferences, read when the request is built, names the device. The reply is parsed into the
 * internal NXPValidateTrustedDeviceResult.
 */
package kr.co.callalin.npaccount.security.device.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.security.device.internal.NXPValidateTrustedDeviceResult;

/**
 * Asks the toy server for this device's trusted-device status of the signed-in account.
 */
public class NXPValidateTrustedDeviceRequest extends NXToyRequest {

    public NXPValidateTrustedDeviceRequest(NXPAuthRequestCredential credential) {
        super(NXPApplicationConfigInterface.ServerType.Bolt, "/trusted-device/validate", NXPValidateTrustedDeviceResult.class);
        credential.applyTo(this);
        putBody("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
    }
}
