// Stand-in for the Play Billing library type of the same name (com.android.billingclient.api); only the members this app calls.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
