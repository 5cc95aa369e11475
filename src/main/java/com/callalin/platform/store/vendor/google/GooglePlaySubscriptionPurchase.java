package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.callalin.platform.store.vendor.interfaces.SubscriptionPurchaseInterface;

/**
 * A subscription purchase of the billing library.
 */
public class GooglePlaySubscriptionPurchase extends GooglePlayPurchase implements SubscriptionPurchaseInterface {

    GooglePlaySubscriptionPurchase(@NonNull Purchase purchase) {
        super(purchase);
    }

    /**
     * The order id of the first payment: renewals add a "..N" suffix to it, which is dropped here.
     */
    @Override
    public String getOriginalId() {
        String orderId = purchase.getOrderId();
        if (orderId == null) {
            return null;
        }
        int renewal = orderId.indexOf("..");
        return renewal < 0 ? orderId : orderId.substring(0, renewal);
    }
}
