package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.callalin.platform.store.vendor.interfaces.PurchaseInterface;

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
     * (GooglePlayBillingClientHelper.initiatePurchaseFlow); null for purchases made outside the app.
     */
    @Override
    public String getDeveloperPayload() {
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        return identifiers == null ? null : identifiers.getObfuscatedProfileId();
    }

    @Override
    public String getProductId() {
        return purchase.getProducts().get(0);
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
}
