/*
 * Wraps a vendor product description in a flat set of display fields that are copied once at
 * construction. It keeps the vendor object for later subscription and raw JSON lookups. A non-null
 * vendor object gives a valid product. A null vendor object, a bare product id or the no-argument
 * constructor each give an invalid placeholder. The subscription getters return null whenever the
 * wrapped object is absent or is not a subscription product.
 */
package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.store.billing.model.BillingDiscount;
import com.callalin.platform.store.billing.model.BillingPeriod;
import com.callalin.platform.store.vendor.interfaces.ProductInterface;
import com.callalin.platform.store.vendor.interfaces.SubscriptionProductInterface;

import java.util.Map;

import org.json.JSONObject;

public class Product {
    private String type;
    private String localizedDescription;
    private String localizedPrice;
    private String localizedTitle;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String productId;
    /**
     * Marked transient, so Java serialisation of a Product leaves it out. It is null in every
     * placeholder instance.
     */
    private transient ProductInterface productDetail;
    /**
     * True only when built from a non-null vendor object; every other constructor leaves it false.
     */
    private boolean valid;

    public Product(ProductInterface productDetail) {
        // With a null argument every string field stays null and only valid and the price are set.
        // The no-argument constructor differs by filling the strings with empty text.
        if(productDetail != null) {
            this.productDetail   = productDetail;
            this.type            = productDetail.getType();
            this.localizedDescription = productDetail.getDescription();
            this.localizedPrice = productDetail.getPrice();
            this.localizedTitle = productDetail.getTitle();
            this.priceAmountMicros = productDetail.getPriceAmountMicros();
            this.priceCurrencyCode = productDetail.getPriceCurrencyCode();
            this.productId = productDetail.getProductId();
            this.valid = true;
        } else {
            //dummy Product
            valid = false;
            priceAmountMicros = 0;
        }
    }

    /**
     * A placeholder that remembers only the requested id; the type, price texts and currency stay
     * null.
     */
    public Product(String productId) {
        this.productId = productId;
        valid = false;
        priceAmountMicros = 0;
    }

    /**
     * A placeholder with empty strings in place of nulls; priceAmountMicros keeps Java's default
     * of 0.
     */
    public Product() {
        this.productDetail   = null;
        this.type            = "";
        this.localizedDescription = "";
        this.localizedPrice = "";
        this.localizedTitle = "";
        this.priceCurrencyCode = "";
        this.productId = "";
        this.valid = false;
    }

    public String getType() {
        return type;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    @Nullable
    public BillingPeriod getSubscriptionPeriod() {
        // instanceof is also false for null, so placeholders fall through to null without a
        // separate check.
        if (productDetail instanceof SubscriptionProductInterface)
        {
            return ((SubscriptionProductInterface) productDetail).getSubscriptionPeriod();
        }else {
            return null;
        }
    }

    @Nullable
    public Map<BillingDiscount.Mode, BillingDiscount> getSubscriptionIntroductory() {
        if (productDetail instanceof SubscriptionProductInterface)
        {
            return ((SubscriptionProductInterface) productDetail).getSubscriptionIntroductory();
        }else {
            return null;
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns null for placeholder products; otherwise returns the vendor object's own JSON form.
     */
    public JSONObject getOriginalProductDetailJson() {
        if (productDetail == null) {
            return null;
        }

        return productDetail.toJson();
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the class's simple name followed by NXJsonUtil's JSON rendering of this instance.
        return Product.class.getSimpleName() + ": " + NXJsonUtil.toJsonString(this);
    }
}
