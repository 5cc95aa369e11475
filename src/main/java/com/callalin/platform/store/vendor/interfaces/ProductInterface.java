package com.callalin.platform.store.vendor.interfaces;

import org.json.JSONObject;

/**
 * A product as a store vendor describes it.
 */
public interface ProductInterface {
    String getType();

    String getDescription();

    /** The formatted price, e.g. "¥160". */
    String getPrice();

    String getTitle();

    long getPriceAmountMicros();

    String getPriceCurrencyCode();

    String getProductId();

    JSONObject toJson();
}
