package com.callalin.platform.store.vendor.interfaces;

/**
 * A purchase a store vendor holds.
 */
public interface PurchaseInterface {
    /** What the app attached to the purchase when it started it; null or empty for purchases made outside the app. */
    String getDeveloperPayload();

    String getProductId();

    int getQuantity();

    /** The vendor's own record of the purchase, sent to the store server for verification. */
    String getPurchaseData();

    /** The token that consumes or acknowledges the purchase. */
    String getConsumeToken();
}
