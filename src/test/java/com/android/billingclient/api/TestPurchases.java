package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;

/**
 * Test code only: puts purchases into the device account of the billing stand-in, which itself
 * takes no payments.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    /**
     * Adds a PURCHASED purchase of quantity 1 with purchase token "token-" + orderId.
     * The obfuscated profile id is what the app passed when it launched the flow (may be null).
     */
    public static Purchase addPurchase(String productType, String productId, String orderId, String obfuscatedProfileId) {
        Purchase purchase;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", orderId)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", "token-" + orderId)
                    .put("quantity", 1);
            if (obfuscatedProfileId != null) {
                json.put("obfuscatedProfileId", obfuscatedProfileId);
            }
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (DeviceBillingAccount.class) {
            DeviceBillingAccount.owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
            DeviceBillingAccount.latestByProduct.computeIfAbsent(productType, type -> new LinkedHashMap<>()).put(productId, purchase);
        }
        return purchase;
    }

    /**
     * A purchase completed outside the app (for example a redeemed code): added, then sent to the
     * purchases listener of every connected client.
     */
    public static Purchase sendOutOfAppPurchase(String productType, String productId, String orderId) {
        Purchase purchase = addPurchase(productType, productId, orderId, null);
        List<LocalBillingClient> clients;
        synchronized (DeviceBillingAccount.class) {
            clients = new ArrayList<>(DeviceBillingAccount.connectedClients);
        }
        for (LocalBillingClient client : clients) {
            client.purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return purchase;
    }

    /** The number of clients connected and not yet ended. */
    public static int connectedClients() {
        synchronized (DeviceBillingAccount.class) {
            return DeviceBillingAccount.connectedClients.size();
        }
    }

    /** Forgets every purchase. */
    public static void reset() {
        synchronized (DeviceBillingAccount.class) {
            DeviceBillingAccount.owned.clear();
            DeviceBillingAccount.latestByProduct.clear();
        }
    }
}
