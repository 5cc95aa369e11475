/*
 * Wraps a billing-library ProductDetails as a ProductInterface. The static factory picks the
 * subscription subclass for SUBS products, so callers get the right wrapper from one call. Price
 * fields come from the one-time purchase offer, and each price getter falls back to null or 0 when
 * that offer is absent. toJson collects the getters and the product name into one object; since it
 * calls the getters, a subclass that overrides them changes the JSON as well.
 */
package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.vendor.interfaces.ProductInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app product, over the billing library's ProductDetails.
 */
public class GooglePlayProduct implements ProductInterface {
    protected final ProductDetails productDetails;

    GooglePlayProduct(@NonNull ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    /**
     * The product type decides the class: SUBS gets GooglePlaySubscriptionProduct, and every other
     * type gets this class.
     */
    static ProductInterface of(@NonNull ProductDetails productDetails) {
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            return new GooglePlaySubscriptionProduct(productDetails);
        }
        return new GooglePlayProduct(productDetails);
    }

    @Override
    public String getType() {
        return productDetails.getProductType();
    }

    @Override
    public String getDescription() {
        return productDetails.getDescription();
    }

    @Override
    public String getPrice() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer == null ? null : offer.getFormattedPrice();
    }

    @Override
    public String getTitle() {
        return productDetails.getTitle();
    }

    @Override
    public long getPriceAmountMicros() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        // Amounts are in millionths of the currency unit, so 1990000 means 1.99; 0 also stands for
        // a missing one-time offer.
        return offer == null ? 0 : offer.getPriceAmountMicros();
    }

    @Override
    public String getPriceCurrencyCode() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer == null ? null : offer.getPriceCurrencyCode();
    }

    @Override
    public String getProductId() {
        return productDetails.getProductId();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put removes the key when the value is null. A product without a one-time
            // offer therefore has no price or price_currency_code keys, while price_amount_micros
            // is still present as 0.
            json.put("productId", getProductId())
                    .put("type", getType())
                    .put("title", getTitle())
                    .put("name", productDetails.getName())
                    .put("description", getDescription())
                    .put("price", getPrice())
                    .put("price_amount_micros", getPriceAmountMicros())
                    .put("price_currency_code", getPriceCurrencyCode());
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, holding the keys put before
            // the exception.
            ToyLog.e("GooglePlayProduct toJson failed: " + e.getMessage());
        }
        return json;
    }
}
