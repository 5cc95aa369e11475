// Stand-in for the Play Billing library's client implementation: connects at once, serves product details
// from billing_catalogue.json (in stubs/resources, on the classpath next to this class) and takes no payments.
// Purchases come only from DeviceBillingAccount, which only test code fills.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class LocalBillingClient extends BillingClient {
    private static JSONArray catalogue;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    LocalBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.");
    }

    private static synchronized JSONArray catalogue() {
        if (catalogue == null) {
            try (InputStream in = LocalBillingClient.class.getResourceAsStream("billing_catalogue.json")) {
                catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Unreadable billing catalogue", e);
            }
        }
        return catalogue;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Always reports OK after one turn of the main looper, as there is no store service to
        // reach; the Play Billing library binds to that service, can fail setup, and can later
        // call onBillingServiceDisconnected, which this stub never calls.
        mainHandler.post(() -> {
            // Ended before the connection was made.
            if (connectionState == ConnectionState.CLOSED) {
                listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "The client was ended; build a new one."));
                return;
            }
            connectionState = ConnectionState.CONNECTED;
            DeviceBillingAccount.connected(this, true);
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        DeviceBillingAccount.connected(this, false);
    }

    /** Subscriptions, the only feature asked about, are supported. */
    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Answers OK for any feature string while connected; the Play Billing library answers per
        // feature and can return FEATURE_NOT_SUPPORTED.
        return isReady() ? result(BillingResponseCode.OK, "") : disconnected();
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        JSONArray products = catalogue();
        for (QueryProductDetailsParams.Product requested : params.productList) {
            for (int i = 0; i < products.length(); i++) {
                ProductDetails details = new ProductDetails(products.optJSONObject(i));
                if (details.getProductId().equals(requested.productId) && details.getProductType().equals(requested.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Shows no payment sheet and takes no payment: the flow's update reports that the payment was not completed,
     * so it never yields a purchase.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = isReady() ? result(BillingResponseCode.ERROR, "No payment was made, so the purchase was not completed.")
                : disconnected();
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = !isReady() ? disconnected()
                : DeviceBillingAccount.consume(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned in-app purchase has this token.");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = !isReady() ? disconnected()
                : DeviceBillingAccount.acknowledge(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = DeviceBillingAccount.owned(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> records = DeviceBillingAccount.history(params.productType);
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }
}
