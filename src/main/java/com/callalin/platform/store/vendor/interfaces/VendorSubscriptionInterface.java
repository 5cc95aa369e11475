package com.callalin.platform.store.vendor.interfaces;

import androidx.annotation.NonNull;

/**
 * A vendor that sells subscriptions.
 */
public interface VendorSubscriptionInterface {
    /** The subscription purchases the vendor holds. */
    void querySubscriptionPurchase(@NonNull VendorInterface.PurchasesCallback callback);

    void acknowledge(@NonNull String consumeToken, @NonNull VendorInterface.CompletionCallback callback);
}
