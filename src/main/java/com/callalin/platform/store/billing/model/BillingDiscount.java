package com.callalin.platform.store.billing.model;

/**
 * An introductory phase of a subscription before its regular price applies.
 */
public class BillingDiscount {
    /** FreeTrial costs nothing; PayAsYouGo charges each period; PayUpFront charges once for the whole phase. */
    public enum Mode { FreeTrial, PayAsYouGo, PayUpFront }

    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final BillingPeriod period;
    private final int cycles;

    public BillingDiscount(String price, long priceAmountMicros, String priceCurrencyCode, BillingPeriod period, int cycles) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.period = period;
        this.cycles = cycles;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public BillingPeriod getPeriod() {
        return period;
    }

    public int getCycles() {
        return cycles;
    }
}
