// Stand-in for the Play Billing library's client implementation: connects at once, serves product details
// from billing_catalogue.json (in stubs/resources, on the classpath next to this class) and takes no payments.
// Purchases come only from DeviceBillingAccount, which only test code fills.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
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
    private final PurchasesUpdatedListener purchasesUpdatedListener;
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
                if (in == null) {
                    throw new IOException("billing_catalogue.json is not on the classpath");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                catalogue = new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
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
        if (connectionState == ConnectionState.DISCONNECTED) {
            connectionState = ConnectionState.CONNECTING;
        }
        mainHandler.post(() -> {
            if (connectionState == ConnectionState.CLOSED) {
                listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "The client was ended; build a new one."));
                return;
            }
            if (connectionState != ConnectionState.CONNECTED) {
                connectionState = ConnectionState.CONNECTED;
                DeviceBillingAccount.connected(this, true);
            }
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        DeviceBillingAccount.connected(this, false);
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature: " + feature);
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
     * Shows no payment sheet and takes no payment: the flow is launched, and its update reports that the product
     * is already owned (a purchase test code added) or that the payment was not completed. It never yields a purchase.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            BillingResult result = disconnected();
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
            return result;
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        }
        ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        BillingResult update = DeviceBillingAccount.owns(productDetails.getProductType(), productDetails.getProductId())
                ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "The item is already owned.")
                : result(BillingResponseCode.ERROR, "No payment was made, so the purchase was not completed.");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(update, null));
        return result(BillingResponseCode.OK, "");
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
