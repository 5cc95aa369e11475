/*
 * Wraps one subscription's billing-library product details and answers its regular price,
 * currency, period and introductory discounts, all read from the pricing phases of the first
 * offer. phases() gives that phase list, or an empty one when there is no offer. regularPhase()
 * turns an empty list into null, and each getter turns that null into null or 0. Nothing is
 * cached, so every getter reads the product details again.
 */
package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.callalin.platform.store.billing.model.BillingDiscount;
import com.callalin.platform.store.billing.model.BillingPeriod;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.vendor.interfaces.SubscriptionProductInterface;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A subscription product. Only its first offer is used, as in the purchase flow: the
 * offer's last phase is the regular price, the phases before it are introductory.
 */
public class GooglePlaySubscriptionProduct extends GooglePlayProduct implements SubscriptionProductInterface {

    GooglePlaySubscriptionProduct(@NonNull ProductDetails productDetails) {
        super(productDetails);
    }

    /**
     * Only offer 0 is read, even when the product lists more offers. A null or empty offer list
     * gives an empty list, so callers never need a null check.
     */
    private List<ProductDetails.PricingPhase> phases() {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (Utility.isNullOrEmpty(offers)) {
            return Collections.emptyList();
        }
        return offers.get(0).getPricingPhases().getPricingPhaseList();
    }

    @Nullable
    private ProductDetails.PricingPhase regularPhase() {
        List<ProductDetails.PricingPhase> phases = phases();
        // For example, phases [free P1W, 9.99 P1M] give the P1M phase. A single phase is the
        // regular phase and nothing else.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    @Override
    public String getPrice() {
        ProductDetails.PricingPhase phase = regularPhase();
        return phase == null ? null : phase.getFormattedPrice();
    }

    @Override
    public long getPriceAmountMicros() {
        ProductDetails.PricingPhase phase = regularPhase();
        // A missing phase gives 0, the same value a free phase gives, so this value alone cannot
        // tell the two apart.
        return phase == null ? 0 : phase.getPriceAmountMicros();
    }

    @Override
    public String getPriceCurrencyCode() {
        ProductDetails.PricingPhase phase = regularPhase();
        return phase == null ? null : phase.getPriceCurrencyCode();
    }

    @Override
    public BillingPeriod getSubscriptionPeriod() {
        ProductDetails.PricingPhase phase = regularPhase();
        // The billing library gives the period as an ISO 8601 duration such as "P1M", which is
        // handed to BillingPeriod.parse.
        return phase == null ? null : BillingPeriod.parse(phase.getBillingPeriod());
    }

    @Override
    public Map<BillingDiscount.Mode, BillingDiscount> getSubscriptionIntroductory() {
        // Keyed by mode, so when two introductory phases share a mode, the later phase replaces
        // the earlier one.
        Map<BillingDiscount.Mode, BillingDiscount> discounts = new EnumMap<>(BillingDiscount.Mode.class);
        List<ProductDetails.PricingPhase> phases = phases();
        // Stops before the last phase, which is the regular price. One phase gives no iterations,
        // and an empty list gives a bound of -1, so the result is an empty map.
        for (int i = 0; i < phases.size() - 1; i++) {
            ProductDetails.PricingPhase phase = phases.get(i);
            // The zero-price test comes first, so a free non-recurring phase counts as FreeTrial.
            // For example, 0 gives FreeTrial, 1.99 non-recurring gives PayUpFront, and 1.99
            // recurring gives PayAsYouGo.
            BillingDiscount.Mode mode = phase.getPriceAmountMicros() == 0 ? BillingDiscount.Mode.FreeTrial
                    : phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING ? BillingDiscount.Mode.PayUpFront
                    : BillingDiscount.Mode.PayAsYouGo;
            discounts.put(mode, new BillingDiscount(phase.getFormattedPrice(), phase.getPriceAmountMicros(),
                    phase.getPriceCurrencyCode(), BillingPeriod.parse(phase.getBillingPeriod()), phase.getBillingCycleCount()));
        }
        return discounts;
    }
}
