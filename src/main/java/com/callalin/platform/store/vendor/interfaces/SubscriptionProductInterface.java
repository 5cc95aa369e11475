package com.callalin.platform.store.vendor.interfaces;

import com.callalin.platform.store.billing.model.BillingDiscount;
import com.callalin.platform.store.billing.model.BillingPeriod;

import java.util.Map;

/**
 * A subscription product: its regular billing period and its introductory phases.
 */
public interface SubscriptionProductInterface extends ProductInterface {
    BillingPeriod getSubscriptionPeriod();

    Map<BillingDiscount.Mode, BillingDiscount> getSubscriptionIntroductory();
}
