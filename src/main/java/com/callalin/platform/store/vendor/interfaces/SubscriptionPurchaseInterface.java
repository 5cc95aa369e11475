package com.callalin.platform.store.vendor.interfaces;

/**
 * A subscription purchase; its original id stays the same across renewals.
 */
public interface SubscriptionPurchaseInterface extends PurchaseInterface {
    String getOriginalId();
}
