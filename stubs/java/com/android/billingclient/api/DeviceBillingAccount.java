// Stand-in for the store account on the device that the Play Billing library talks to: the purchases it owns,
// its purchase history and the connected clients. It takes no payments: a purchase exists only if test code puts
// one into it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceBillingAccount {
    static final Map<String, List<Purchase>> owned = new LinkedHashMap<>();
    static final Map<String, Map<String, Purchase>> latestByProduct = new LinkedHashMap<>();
    static final List<LocalBillingClient> connectedClients = new ArrayList<>();

    private DeviceBillingAccount() {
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

    /** True when an owned purchase has this token. No acknowledged flag is kept, as nothing reads one. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return true;
                }
            }
        }
        return false;
    }
}
