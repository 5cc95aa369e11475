// Stand-in for the Play Billing library type of the same name (com.android.billingclient.api); only the members this app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One product of the catalogue file (billing_catalogue.json next to this class). */
public final class ProductDetails {
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject json) {
        this.json = json;
        // Offers come from the catalogue entry's own "price" object and "offers" array. With
        // neither key, both offer getters give null, as the library does for the offer kind a
        // product's type lacks.
        JSONObject price = json.optJSONObject("price");
        oneTimePurchaseOfferDetails = price == null ? null : new OneTimePurchaseOfferDetails(new PricingPhase(price));
        JSONArray offers = json.optJSONArray("offers");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + json + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject json) {
            offerToken = json.optString("offerToken");
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray array = json.optJSONArray("phases");
            for (int i = 0; array != null && i < array.length(); i++) {
                phases.add(new PricingPhase(array.optJSONObject(i)));
            }
            pricingPhases = new PricingPhases(phases);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        /** ISO 8601 period such as P1M. */
        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return json.optInt("billingCycleCount");
        }

        public int getRecurrenceMode() {
            return json.optInt("recurrenceMode", RecurrenceMode.NON_RECURRING);
        }
    }

    /**
     * Only the non-recurring constant is defined here, though the library also names infinite (1)
     * and finite (2) recurrence. This stub's getRecurrenceMode gives 3 when a phase has no
     * recurrenceMode key.
     */
    public static final class RecurrenceMode {
        public static final int NON_RECURRING = 3;

        private RecurrenceMode() {
        }
    }
}
