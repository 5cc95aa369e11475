/*
 * Serves store queries, consume and acknowledge through the billing helper, sending each call
 * through whenConnected. whenConnected runs the call at once if the helper is ready; otherwise it
 * queues the call behind a single shared connection attempt. Products and purchases are wrapped as
 * GooglePlayProduct, GooglePlayPurchase or GooglePlaySubscriptionPurchase. A failed connection and
 * a failed helper call both reach the caller in the same way, as an empty list or false. The
 * developer payload itself serves as the stamp id.
 */
package com.callalin.platform.store.vendor.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.vendor.client.GooglePlayBillingClientHelper;
import com.callalin.platform.store.vendor.interfaces.ProductInterface;
import com.callalin.platform.store.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.vendor.interfaces.VendorSubscriptionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor over GooglePlayBillingClientHelper. Every call first makes sure the
 * billing client is connected; calls made while it connects wait for that one connection.
 */
public class GooglePlayVendor implements VendorInterface, VendorSubscriptionInterface {
    /**
     * Each vendor owns one helper, and dispose destroys it.
     */
    private final GooglePlayBillingClientHelper helper = new GooglePlayBillingClientHelper();
    /**
     * Guarded by this object's monitor, since both methods that touch it are synchronized. The
     * first entry added starts the connection, and the list is emptied when that connection
     * reports.
     */
    private final List<GooglePlayBillingClientHelper.ConnectionCallback> waitingForConnection = new ArrayList<>();

    /**
     * When the helper is ready, onConnected runs on the caller's thread while this monitor is
     * still held.
     */
    private synchronized void whenConnected(@NonNull Runnable onConnected, @NonNull Runnable onFailed) {
        if (helper.isReady()) {
            onConnected.run();
            return;
        }
        waitingForConnection.add(new GooglePlayBillingClientHelper.ConnectionCallback() {
            @Override
            public void onSuccess() {
                onConnected.run();
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                ToyLog.e("Billing connection failed: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                onFailed.run();
            }
        });
        // More than one entry means an earlier caller already started the connection. For example,
        // with three calls made while connecting, the first one connects and the other two return
        // here; all three are answered when the result arrives.
        if (waitingForConnection.size() > 1) {
            return;
        }
        helper.startServiceConnection(NXPApplicationManager.getInstance().getApplicationContext(), new GooglePlayBillingClientHelper.ConnectionCallback() {
            @Override
            public void onSuccess() {
                // takeWaiting copies and empties the list under the lock, so the callbacks run
                // outside the monitor. A callback that calls whenConnected again also cannot
                // change the list while it is being iterated.
                for (GooglePlayBillingClientHelper.ConnectionCallback callback : takeWaiting()) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                for (GooglePlayBillingClientHelper.ConnectionCallback callback : takeWaiting()) {
                    callback.onFailed(billingResult);
                }
            }
        });
    }

    private synchronized List<GooglePlayBillingClientHelper.ConnectionCallback> takeWaiting() {
        List<GooglePlayBillingClientHelper.ConnectionCallback> callbacks = new ArrayList<>(waitingForConnection);
        waitingForConnection.clear();
        return callbacks;
    }

    @Nullable
    @Override
    public String getStampIdFromDeveloperPayload(@Nullable String developerPayload) {
        // A payload that Utility.isNotEmpty accepts is returned unchanged as the stamp id. Any
        // other payload gives null.
        return Utility.isNotEmpty(developerPayload) ? developerPayload : null;
    }

    @Override
    public boolean isPromotionPurchase(@NonNull PurchaseInterface purchase) {
        // A purchase counts as a promotion exactly when it has no stamp id.
        return getStampIdFromDeveloperPayload(purchase.getDeveloperPayload()) == null;
    }

    @Override
    public void queryProducts(@NonNull List<String> productIds, @NonNull ProductsCallback callback) {
        // The details keep their order. A failed connection and a failed query both give an empty
        // list, so the callback cannot tell a failure from having no products.
        whenConnected(() -> helper.queryProductDetailsAsync(productIds, new GooglePlayBillingClientHelper.QueryProductDetailsCallback() {
            @Override
            public void onSuccess(@NonNull List<ProductDetails> productDetails) {
                List<ProductInterface> products = new ArrayList<>();
                for (ProductDetails details : productDetails) {
                    products.add(GooglePlayProduct.of(details));
                }
                callback.onResult(products);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                callback.onResult(new ArrayList<>());
            }
        }), () -> callback.onResult(new ArrayList<>()));
    }

    @Override
    public void queryPurchases(@NonNull PurchasesCallback callback) {
        queryPurchases(BillingClient.ProductType.INAPP, callback);
    }

    @Override
    public void querySubscriptionPurchase(@NonNull PurchasesCallback callback) {
        queryPurchases(BillingClient.ProductType.SUBS, callback);
    }

    private void queryPurchases(String productType, @NonNull PurchasesCallback callback) {
        // Worked out once, outside the callback, so that subscription purchases are wrapped in the
        // type that exposes getOriginalId.
        boolean subscriptions = BillingClient.ProductType.SUBS.equals(productType);
        whenConnected(() -> helper.queryPurchases(productType, true, new GooglePlayBillingClientHelper.QueryPurchasesCallback() {
            @Override
            public void onSuccess(@NonNull List<Purchase> purchases) {
                List<PurchaseInterface> result = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    result.add(subscriptions ? new GooglePlaySubscriptionPurchase(purchase) : new GooglePlayPurchase(purchase));
                }
                callback.onResult(result);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                callback.onResult(new ArrayList<>());
            }
        }), () -> callback.onResult(new ArrayList<>()));
    }

    @Override
    public void consume(@NonNull String consumeToken, @NonNull CompletionCallback callback) {
        // Only a helper success gives true, and the returned purchase token is not used. A failed
        // connection gives false.
        whenConnected(() -> helper.consumeAsync(consumeToken, new GooglePlayBillingClientHelper.ConsumeCallback() {
            @Override
            public void onSuccess(@NonNull String purchaseToken) {
                callback.onResult(true);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                callback.onResult(false);
            }
        }), () -> callback.onResult(false));
    }

    @Override
    public void acknowledge(@NonNull String consumeToken, @NonNull CompletionCallback callback) {
        // The token named consumeToken is passed to acknowledgePurchase as the purchase's token.
        whenConnected(() -> helper.acknowledgePurchase(consumeToken, new GooglePlayBillingClientHelper.AcknowledgeCallback() {
            @Override
            public void onSuccess() {
                callback.onResult(true);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                callback.onResult(false);
            }
        }), () -> callback.onResult(false));
    }

    @Override
    public void dispose() {
        // The same helper instance stays in use afterwards, so later calls still go through
        // whenConnected on it.
        helper.destroy();
    }
}
