// Stand-in for the Play Billing library type of the same name (com.android.billingclient.api); only the members this app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it, read from its JSON (the form getOriginalJson returns). */
public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    /**
     * The signature argument is dropped here, while the library keeps it and returns it from
     * getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    /**
     * Only "productIds" is read, so a lone "productId" key, which the library falls back to, gives
     * an empty list.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(array.optString(i));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String profileId = json.optString("obfuscatedProfileId", null);
        return profileId == null ? null : new AccountIdentifiers(profileId);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
