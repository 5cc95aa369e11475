package kr.co.callalin.npaccount.auth.result.model;

/**
 * A store product and its price (micros of the currency unit).
 */
public class NXToyBillingProduct {

    public String productId;
    public long priceAmountMicros;
    public String priceCurrencyCode;

    public NXToyBillingProduct() {
    }

    public NXToyBillingProduct(String productId, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }
}
