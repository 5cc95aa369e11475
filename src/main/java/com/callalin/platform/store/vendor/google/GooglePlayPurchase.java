package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.callalin.platform.store.vendor.interfaces.PurchaseInterface;

import java.util.List;

/**
 * An in-app purchase, over the billing library's Purchase.
 */
public class GooglePlayPurchase implements PurchaseInterface {
    protected final Purchase purchase;

    GooglePlayPurchase(@NonNull Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * The stamp id the app passed as obfuscated profile id when it launched the purchase flow
     * (GooglePlayBillingClientHelper.initiatePurchaseFlow); empty for purchases made outside the app.
     */
    @Override
    public String getDeveloperPayload() {
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        String profileId = identifiers == null ? null : identifiers.getObfuscatedProfileId();
        return profileId == null ? "" : profileId;
    }

    @Override
    public String getProductId() {
        List<String> products = purchase.getProducts();
        return products.isEmpty() ? null : products.get(0);
    }

    @Override
    public int getQuantity() {
        return purchase.getQuantity();
    }

    @Override
    public String getPurchaseData() {
        return purchase.getOriginalJson();
    }

    @Override
    public String getConsumeToken() {
        return purchase.getPurchaseToken();
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{productId=" + getProductId() + ", orderId=" + purchase.getOrderId() + "}";
    }
}
