// Stand-in for the store account on the device that the Play Billing library talks to: the purchases it owns,
// its purchase history and the connected clients. TEST-ONLY entry points: the public methods below are for test
// code; main code never calls them. The stand-in takes no payments, so no purchase exists unless a test adds it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TestBillingAccount {
    private static final Map<String, List<Purchase>> owned = new LinkedHashMap<>();
    private static final Map<String, Map<String, Purchase>> latestByProduct = new LinkedHashMap<>();
    private static final List<LocalBillingClient> connectedClients = new ArrayList<>();

    private TestBillingAccount() {
    }

    /**
     * Test code only. Adds a PURCHASED, unacknowledged purchase of quantity 1 with purchase token
     * "token-" + orderId. The obfuscated profile id is what the app passed when it launched the flow (may be null).
     */
    public static synchronized Purchase addPurchase(String productType, String productId, String orderId, String obfuscatedProfileId) {
        Purchase purchase;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", orderId)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", "token-" + orderId)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedProfileId != null) {
                json.put("obfuscatedProfileId", obfuscatedProfileId);
            }
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
        latestByProduct.computeIfAbsent(productType, type -> new LinkedHashMap<>()).put(productId, purchase);
        return purchase;
    }

    /**
     * Test code only. A purchase completed outside the app (for example a redeemed code): adds it and sends it to the
     * purchases listener of every connected client.
     */
    public static synchronized Purchase sendPurchasesUpdate(String productType, String productId, String orderId, String obfuscatedProfileId) {
        Purchase purchase = addPurchase(productType, productId, orderId, obfuscatedProfileId);
        for (LocalBillingClient client : connectedClients) {
            client.deliverPurchasesUpdate(Collections.singletonList(purchase));
        }
        return purchase;
    }

    /** Test code only. The number of clients connected and not yet ended. */
    public static synchronized int connectedClients() {
        return connectedClients.size();
    }

    /** Test code only. Forgets every purchase. */
    public static synchronized void reset() {
        owned.clear();
        latestByProduct.clear();
    }

    static synchronized void connected(LocalBillingClient client, boolean isConnected) {
        connectedClients.remove(client);
        if (isConnected) {
            connectedClients.add(client);
        }
    }

    static synchronized List<Purchase> owned(String productType) {
        return new ArrayList<>(owned.getOrDefault(productType, Collections.emptyList()));
    }

    static synchronized boolean owns(String productType, String productId) {
        for (Purchase purchase : owned.getOrDefault(productType, Collections.emptyList())) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : latestByProduct.getOrDefault(productType, Collections.emptyMap()).values()) {
            records.add(new PurchaseHistoryRecord(purchase));
        }
        return records;
    }

    /** Only in-app purchases can be consumed; consuming removes them from the owned list. */
    static synchronized boolean consume(String purchaseToken) {
        List<Purchase> purchases = owned.getOrDefault(BillingClient.ProductType.INAPP, Collections.emptyList());
        return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                    purchases.set(i, purchases.get(i).acknowledged());
                    return true;
                }
            }
        }
        return false;
    }
}
