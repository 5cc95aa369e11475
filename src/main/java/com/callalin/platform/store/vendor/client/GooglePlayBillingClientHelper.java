/*
 * Wraps one Google Play Billing client and turns its asynchronous results into calls on small
 * callback interfaces. startServiceConnection must run first: it builds the client, registers this
 * object as the purchase listener and connects, and most operations return early or report not
 * ready while the client field is null. initiatePurchaseFlow records the callback, product id and
 * profile id of the single purchase in flight. onPurchasesUpdated later matches incoming purchases
 * against that record, sends a match to the stored callback and clears the record, and hands
 * anything else, filtered to completed purchases, to the out-of-app callback. Queries over all
 * product types poll a queue of types and chain one asynchronous request per type, adding results
 * to a shared list until the queue is empty or a request fails.
 */
package com.callalin.platform.store.vendor.client;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.internal.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Helper class for working with the Google Play Billing Library.
 */
public class GooglePlayBillingClientHelper implements PurchasesUpdatedListener {
    /**
     * Null until startServiceConnection runs and again after destroy or a failed setup; the
     * billing operations check it and return without calling their callbacks while it is null.
     */
    private BillingClient billingClient = null;

    /**
     * Callback of the purchase flow in flight, set by initiatePurchaseFlow and nulled by
     * clearPurchaseResponse once one of its methods has been called, so at most one flow is
     * tracked at a time.
     */
    private PurchaseCallback purchaseResponseCallback;
    /**
     * Receives purchase updates that do not match the flow in flight, including every update that
     * arrives while no flow is tracked.
     */
    private OutOfAppPurchasesCallback outOfAppPurchasesCallback;
    /**
     * Product id of the flow in flight; isOutOfAppPurchases compares it with the first product of
     * the first updated purchase, and the error path searches owned purchases for it.
     */
    private String requestProductId;
    /**
     * Profile id passed to the flow in flight; it is only written when that id is non-empty, and
     * clearPurchaseResponse resets it to null after each finished flow.
     */
    private String requestStampId;
    /**
     * True when the last launched flow was for a subscription; failed subscription flows skip the
     * owned-purchase lookup. clearPurchaseResponse does not reset it, and each call to
     * initiatePurchaseFlow overwrites it.
     */
    private boolean isSubscriptionPurchases;

    public GooglePlayBillingClientHelper() {
        ToyLog.d("Create Google Billing Helper.");
    }

    /**
     * Requires all three checks: the field exists, the client reports ready, and its connection
     * state is CONNECTED.
     */
    public boolean isReady() {
        return billingClient != null &&
                billingClient.isReady() &&
                getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    /**
     * Reports DISCONNECTED when no client exists, so callers get a valid state value instead of a
     * null dereference.
     */
    public int getConnectionState() {
        if (billingClient == null) {
            return BillingClient.ConnectionState.DISCONNECTED;
        }

        return billingClient.getConnectionState();
    }

    /**
     * Ends the connection and drops the client, after which the billing operations return early
     * until startServiceConnection builds a new one.
     */
    public void destroy() {
        ToyLog.d("Destroying the Billing Client.");

        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Receives only purchases in the PURCHASED state; pending and other states are filtered out
     * before the call, so the list may be empty.
     */
    public interface OutOfAppPurchasesCallback {
        void onPurchaseUpdated(@NonNull List<Purchase> purchases);
    }

    /**
     * Replaces any earlier callback; passing null makes unmatched updates get dropped after
     * logging.
     */
    public void setOutOfAppPurchasesCallback(OutOfAppPurchasesCallback callback) {
        outOfAppPurchasesCallback = callback;
    }

    /**
     * [Override {@link PurchasesUpdatedListener}]
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Every update from the client arrives here because startServiceConnection registers this
        // object as the listener.
        handlePurchases(billingResult, purchases);
    }

    /**
     * Decides whether an update belongs to the tracked flow. It is out of app when no flow is
     * tracked, when the list is null or empty, when the product differs, or when a non-empty
     * profile id on the purchase differs from the requested one.
     */
    private boolean isOutOfAppPurchases(@Nullable List<Purchase> purchases, @Nullable PurchaseCallback callback) {
        if (callback == null) {
            ToyLog.i("isOutOfAppPurchases:true, callback:null");
            return true;
        }

        if (purchases == null || purchases.isEmpty()) {
            ToyLog.i("isOutOfAppPurchases:true, purchases:null or empty");
            return true;
        }

        // Only the first purchase and its first product are inspected; the rest of the list does
        // not affect the decision.
        Purchase purchase = purchases.get(0);
        String productId = purchase.getProducts().get(0);
        String profileId = null;
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            profileId = accountIdentifiers.getObfuscatedProfileId();
        }

        // Example: a flow started for product A that receives an update for product B counts as
        // out of app, so B goes to the out-of-app callback and the flow callback stays registered
        // for A.
        if (!productId.equals(requestProductId)) {
            ToyLog.i("isOutOfAppPurchases:true," +
                    " pid not equals. requestProductId:" + requestProductId + ", productId:" + productId);
            return true;
        }

        // A purchase with no account identifiers or an empty profile id passes this check, so the
        // product id alone decides the match in that case.
        if (Utility.isNotEmpty(profileId) && !profileId.equals(requestStampId)) {
            ToyLog.i("isOutOfAppPurchases:true," +
                    " stampId not equals. requestStampId:" + requestStampId + ", profileId:" + profileId);
            return true;
        }

        return false;
    }

    /**
     * Synchronized so that updates from the client and the reads and clears of the shared request
     * fields run one at a time on this object.
     */
    private synchronized void handlePurchases(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                // An OK result for a different product or a different profile goes out of app and
                // returns, leaving the tracked flow waiting for its own update.
                if (isOutOfAppPurchases(purchases, purchaseResponseCallback)) {
                    ToyLog.d("onPurchasesUpdated() - Out Of App Purchases.");

                    // The out-of-app list is filtered, so pending purchases never reach this
                    // callback; a null or empty list becomes an empty list.
                    if (outOfAppPurchasesCallback != null) {
                        List<Purchase> newPurchases = filterGrantEntitlementOnPurchases(purchases);
                        outOfAppPurchasesCallback.onPurchaseUpdated(newPurchases);
                    }
                    return;
                }

                // Reaching this line means isOutOfAppPurchases returned false, which guarantees a
                // tracked callback and a non-empty list.
                ToyLog.d("purchases item size:" + purchases.size());

                Purchase purchase = purchases.get(0);
                // Already known to be non-null from the check above, so this return does not fire
                // on the path from the OK branch.
                if (purchaseResponseCallback == null) {
                    return;
                }

                // Only the first purchase's state picks the callback method; exactly one of
                // onSuccess, onPending and onUnhandled is called.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        ToyLog.v("onPurchasesUpdated() - Successful purchase.");
                        purchaseResponseCallback.onSuccess(purchase);
                        break;
                    case Purchase.PurchaseState.PENDING:
                        ToyLog.v("onPurchasesUpdated() - the purchase is in a PENDING state.");
                        purchaseResponseCallback.onPending(purchase);
                        break;
                    default:
                        ToyLog.i("onPurchasesUpdated() - the purchase is in a unhandled state. state:" + purchase.getPurchaseState());
                        purchaseResponseCallback.onUnhandled(purchase);
                        break;
                }

                // Clearing after a PENDING report means a later PURCHASED update for the same
                // product finds no tracked flow and goes to the out-of-app callback.
                clearPurchaseResponse();
                return;
            }
            // Cancel and every non-OK code fall through to the error handling below rather than
            // returning.
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                ToyLog.v("onPurchasesUpdated() - User canceled the purchase.");
                break;
            }
            default: {
                ToyLog.e("onPurchasesUpdated() - Got unknown error. response code: " + responseCode
                        + " DebugMessage: " + billingResult.getDebugMessage());
                break;
            }
        }

        // Errors that arrive while no flow is tracked are only logged.
        if (purchaseResponseCallback != null) {
            handlePurchasesError(billingResult, purchaseResponseCallback);
        }
    }

    /**
     * Turns a failed flow into a final callback. Subscriptions and user cancels fail directly;
     * other in-app errors first look for an existing purchase of the requested product, so an
     * error such as an already owned item can be reported as owned or pending instead.
     */
    private void handlePurchasesError(@NonNull final BillingResult originalBillingResult, @NonNull final PurchaseCallback callback) {
        // With no client there is nothing to query, so the original error is reported and the flow
        // is cleared.
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            callback.onFailed(originalBillingResult);
            clearPurchaseResponse();
            return;
        }

        int responseCode = originalBillingResult.getResponseCode();
        // Only in-app, non-cancel errors continue to the owned-purchase lookup.
        if (isSubscriptionPurchases || responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            callback.onFailed(originalBillingResult);
            clearPurchaseResponse();
            return;
        }

        // Unfiltered query, so pending in-app purchases are included and can be reported through
        // onPending.
        queryPurchases(BillingClient.ProductType.INAPP, false, new QueryPurchasesCallback() {
            @Override
            public void onSuccess(@NonNull List<Purchase> purchases) {
                // Picks the first owned purchase whose first product equals requestProductId as it
                // stands when the query answers.
                Purchase targetPurchase = null;
                for (Purchase purchase : purchases) {
                    String productId = purchase.getProducts().get(0);
                    if (requestProductId.equals(productId)) {
                        targetPurchase = purchase;
                        break;
                    }
                }

                // No owned match means the original error, not the query's result, is passed to
                // onFailed.
                if (targetPurchase == null) {
                    callback.onFailed(originalBillingResult);
                    clearPurchaseResponse();
                    return;
                }

                // Any state other than PENDING counts as already owned here, including states that
                // handlePurchase would reject.
                if (targetPurchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    callback.onAlreadyOwned(targetPurchase);
                } else {
                    callback.onPending(targetPurchase);
                }

                clearPurchaseResponse();
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                ToyLog.e("dispatchPendingStateItemAlreadyOwned(queryPurchases()) got an error response code: " +
                        billingResult.getResponseCode() + ", DebugMessage: " + billingResult.getDebugMessage());

                callback.onFailed(originalBillingResult);
                clearPurchaseResponse();
            }
        });
    }

    /**
     * Resets the per-flow record so the next update no longer matches it; isSubscriptionPurchases
     * is left as it is.
     */
    private void clearPurchaseResponse() {
        purchaseResponseCallback = null;
        requestProductId = null;
        requestStampId = null;
    }

    /**
     * Queries every supported product type for the same ids and returns the combined details; the
     * callback is not called if no client exists.
     */
    public void queryProductDetailsAsync(@NonNull final List<String> productList, @NonNull final QueryProductDetailsCallback callback) {
        List<ProductDetails> productDetails = new LinkedList<>();
        queryProductDetailsAsync(getSupportedProductType(), productList, productDetails, callback);
    }

    /**
     * Handles one product type per call and recurses from the client's answer. Example: with
     * subscriptions supported the queue is INAPP then SUBS, so two requests run and the list holds
     * the in-app details followed by the subscription details.
     */
    private void queryProductDetailsAsync(@NonNull final Queue<String> requestProductTypes, @NonNull final List<String> productIds, @NonNull final List<ProductDetails> productDetails, @NonNull final QueryProductDetailsCallback callback) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        // An empty queue ends the chain and delivers everything gathered so far, possibly an empty
        // list.
        if (requestProductTypes.isEmpty()) {
            callback.onSuccess(productDetails);
            return;
        }

        // poll removes the type, so the queue shrinks by one on each round and the recursion ends.
        String requestProductType = requestProductTypes.poll();
        if (requestProductType == null) {
            callback.onSuccess(productDetails);
            return;
        }

        // Each id is sent with the current type, so ids of the other type simply return no details
        // in this round.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(productId)
                    .setProductType(requestProductType)
                    .build();
            products.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // The client answers asynchronously, so the next round starts from inside this listener
        // rather than after the call returns.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, productDetailsList) -> {
            ToyLog.d("Response from Query ProductDetails(" + requestProductType + "). productDetailsList: " +
                    productDetailsList);

            int billingResponseCode = result.getResponseCode();
            if (billingResponseCode != BillingClient.BillingResponseCode.OK) {
                ToyLog.e("onProductDetailsResponse(" + requestProductType + ")" +
                        " - Got unknown error. response code: " + billingResponseCode +
                        " DebugMessage: " + result.getDebugMessage());

                // A failure in any round ends the chain; details gathered in earlier rounds are
                // not delivered.
                callback.onFailed(result);
                return;
            }

            // A null or empty result list adds nothing but still lets the chain continue to the
            // next type.
            if (!Utility.isNullOrEmpty(productDetailsList)) {
                productDetails.addAll(productDetailsList);
            }

            queryProductDetailsAsync(requestProductTypes, productIds, productDetails, callback);
        });
    }

    /**
     * Launches the purchase screen for one product and records the request so onPurchasesUpdated
     * can match the result. Nothing is recorded and no callback is called when no client exists.
     */
    public void initiatePurchaseFlow(@NonNull final Activity activity,
                                     @NonNull final ProductDetails productDetails,
                                     @Nullable final String obfuscatedAccountId,
                                     @Nullable final String obfuscatedProfileId,
                                     @NonNull PurchaseCallback callback) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        ToyLog.d("Launching in-app purchase flow.");

        BillingFlowParams.ProductDetailsParams productDetailsParams;

        // Set before the offer check, so a subscription without offers still leaves this flag
        // true.
        isSubscriptionPurchases = BillingClient.ProductType.SUBS.equals(productDetails.getProductType());
        if (isSubscriptionPurchases) {
            if (Utility.isNullOrEmpty(productDetails.getSubscriptionOfferDetails())) {
                callback.onNotAvailableSubscriptionOffer();
                return;
            }

            // A subscription flow needs an offer token; the first offer listed in the details is
            // always used.
            String firstOfferToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            productDetailsParams = BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(firstOfferToken)
                    .build();
        } else {
            productDetailsParams = BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetails)
                    .build();
        }

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(Collections.singletonList(productDetailsParams));

        billingFlowParamsBuilder.setIsOfferPersonalized(true);

        // Empty or null ids are left off the flow parameters rather than sent as empty values.
        if (Utility.isNotEmpty(obfuscatedAccountId)) {
            billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }

        // requestStampId is written only here, so it holds a profile id only for flows that
        // supplied one.
        if (Utility.isNotEmpty(obfuscatedProfileId)) {
            billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
            requestStampId = obfuscatedProfileId;
        }

        // The callback and product id are stored before the launch so the update listener can
        // match the result.
        this.purchaseResponseCallback = callback;
        requestProductId = productDetails.getProductId();

        // The launch result is not inspected; the outcome arrives later through
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
    }

    /**
     * Consumes a purchase by token and reports through the callback, which may be null. Nothing
     * happens and no callback is called if no client exists.
     */
    public void consumeAsync(@NonNull final String purchaseToken, final ConsumeCallback callback) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // On OK the callback receives the token the client passes back with the result.
        billingClient.consumeAsync(consumeParams, (billingResult, purToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ToyLog.d("Consume async successful.");
                if (callback != null) {
                    callback.onSuccess(purToken);
                }
            } else {
                ToyLog.e("Consume async got an error response code: " + billingResult.getResponseCode() +
                        ", DebugMessage: " + billingResult.getDebugMessage());
                if (callback != null) {
                    callback.onFailed(billingResult);
                }
            }
        });
    }

    /**
     * Acknowledges a purchase by token; the callback may be null, and without a client the method
     * returns without calling it.
     */
    public void acknowledgePurchase(@NonNull final String purchaseToken, final AcknowledgeCallback callback) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // Only an OK response counts as success; any other code goes to onFailed with the client's
        // result.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ToyLog.d("Acknowledge purchase successful.");
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                ToyLog.e("Acknowledge purchase got an error response code: " + billingResult.getResponseCode() +
                        ", DebugMessage: " + billingResult.getDebugMessage());
                if (callback != null) {
                    callback.onFailed(billingResult);
                }
            }
        });
    }

    /**
     * Synchronous feature check; any non-OK code, or a missing client, yields false.
     */
    public boolean areSubscriptionsSupported() {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return false;
        }

        final BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            ToyLog.e("areSubscriptionsSupported() got an error. response code: " + responseCode +
                    " DebugMessage: " + billingResult.getDebugMessage());
        }

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Returns a new mutable queue on each call because the chained queries consume it with poll;
     * INAPP always comes first.
     */
    private Queue<String> getSupportedProductType() {
        if (areSubscriptionsSupported()) {
            return new LinkedList<>(Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS));
        } else {
            return new LinkedList<>(Collections.singletonList(BillingClient.ProductType.INAPP));
        }
    }

    /**
     * Keeps a purchase only when it is PURCHASED; pending and any other state yield null.
     */
    private Purchase handlePurchase(@NonNull Purchase purchase) {
        ToyLog.d("Got a verified purchase: " + purchase);

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                return purchase;
            case Purchase.PurchaseState.PENDING:
                return null;
            default:
                // Purchase state is not 1 (Success) or 2 (Pending)
                return null;
        }
    }

    /**
     * Example: an input of PURCHASED, PENDING and PURCHASED purchases returns a new list of the
     * two purchased ones in their original order; null or empty input returns an empty list.
     */
    private List<Purchase> filterGrantEntitlementOnPurchases(@Nullable List<Purchase> purchases) {
        if (Utility.isNullOrEmpty(purchases)) {
            return Collections.emptyList();
        }

        List<Purchase> grantEntitlementOnPurchases = new LinkedList<>();

        for (Purchase purchase : purchases) {
            Purchase purchaseEntitlements = handlePurchase(purchase);
            if (purchaseEntitlements != null) {
                grantEntitlementOnPurchases.add(purchaseEntitlements);
            }
        }

        return grantEntitlementOnPurchases;
    }

    /**
     * Queries owned purchases of one product type. With grantEntitlementOnResponse true only
     * PURCHASED ones are delivered; with false the client's list is passed on as is. Without a
     * client it returns without calling the callback.
     */
    public void queryPurchases(final String productType, final boolean grantEntitlementOnResponse, @NonNull final QueryPurchasesCallback callback) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            ToyLog.d("Response from Query Purchases form ProductType(" + productType + ")");

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                ToyLog.e("Querying purchases(" + productType + ") got an error. response code: " +
                        billingResult.getResponseCode() + ", DebugMessage: " + billingResult.getDebugMessage());

                callback.onFailed(billingResult);
                return;
            }

            ToyLog.d("Querying purchases successful.");

            // The filter returns a new list, so the caller never receives the client's own list in
            // this mode.
            if (grantEntitlementOnResponse) {
                List<Purchase> grantEntitlementOnPurchases = filterGrantEntitlementOnPurchases(purchases);
                callback.onSuccess(grantEntitlementOnPurchases);
            } else {
                callback.onSuccess(purchases);
            }
        });
    }

    /**
     * Combines filtered, completed purchases of every supported product type into one list.
     */
    public void queryPurchases(@NonNull final QueryPurchasesCallback callback) {
        List<Purchase> purchasesList = new LinkedList<>();
        queryPurchases(getSupportedProductType(), purchasesList, callback);
    }

    /**
     * Chains one filtered query per type taken from the queue and adds each result to
     * purchasesList; an empty queue delivers the accumulated list.
     */
    private void queryPurchases(@NonNull final Queue<String> requestProductTypes, @NonNull final List<Purchase> purchasesList, @NonNull final QueryPurchasesCallback callback) {
        if (requestProductTypes.isEmpty()) {
            callback.onSuccess(purchasesList);
            return;
        }

        // If no client exists the inner query returns early, so the chain stops here without
        // calling the callback.
        String productType = requestProductTypes.poll();
        queryPurchases(productType, true, new QueryPurchasesCallback() {
            @Override
            public void onSuccess(@NonNull List<Purchase> purchases) {
                ToyLog.d("Success response from Query Purchases(" + productType + "). purchases: " + purchases);

                // Nothing is added for an empty result, but the chain still moves on to the next
                // type.
                if (!Utility.isNullOrEmpty(purchases)) {
                    purchasesList.addAll(purchases);
                }

                queryPurchases(requestProductTypes, purchasesList, callback);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                // The first failing type ends the chain, and purchases gathered from earlier types
                // are not delivered.
                ToyLog.d("Failed response from Query Purchases(" + productType);
                callback.onFailed(billingResult);
            }
        });
    }

    /**
     * Runs one history query and always forwards the result to the listener, even on an error or a
     * null list; the checks here only choose what to log.
     */
    private void queryPurchaseHistoryAsync(final String productType, @NonNull final PurchaseHistoryResponseListener listener) {
        if (billingClient == null) {
            ToyLog.d("BillingClient is null. Try startServiceConnection().");
            return;
        }

        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(productType)
                        .build();

        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, (billingResult, purchaseHistoryRecordList) -> {
            ToyLog.d("querying purchases history. productType: " + productType);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                ToyLog.e("querying purchases history got an error. response code: " +
                        billingResult.getResponseCode() + ", DebugMessage: " + billingResult.getDebugMessage());
            } else if (purchaseHistoryRecordList == null) {
                ToyLog.e("querying purchases history got an error. response code: " +
                        billingResult.getResponseCode() + ", purchaseHistoryRecordList is null");
            } else {
                ToyLog.d("querying purchases history purchases successful.");
            }

            // The listener is called on every answer, so it must handle non-OK codes and a null
            // list itself.
            listener.onPurchaseHistoryResponse(billingResult, purchaseHistoryRecordList);
        });
    }

    /**
     * Combines the history records of every supported product type into one list, in-app records
     * first.
     */
    public void queryPurchaseHistoryAsync(@NonNull final QueryPurchaseHistoryCallback callback) {
        List<PurchaseHistoryRecord> purchaseHistoryRecords = new LinkedList<>();
        queryPurchaseHistoryAsync(getSupportedProductType(), purchaseHistoryRecords, callback);
    }

    /**
     * Chains one history query per type, adding each type's records to the shared list; an empty
     * queue delivers that list.
     */
    private void queryPurchaseHistoryAsync(@NonNull final Queue<String> requestProductTypes, @NonNull final List<PurchaseHistoryRecord> purchaseHistoryRecords, @NonNull final QueryPurchaseHistoryCallback callback) {
        if (requestProductTypes.isEmpty()) {
            callback.onSuccess(purchaseHistoryRecords);
            return;
        }

        String productType = requestProductTypes.poll();
        queryPurchaseHistoryAsync(productType, (billingResult, purchaseHistoryRecordList) -> {
            ToyLog.d("Response from Query Purchases History(" + productType + ")." +
                    " purchaseHistoryRecordList: " + purchaseHistoryRecordList);

            // A non-OK answer ends the chain with the query's result, discarding records from
            // earlier types.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onFailed(billingResult);
                return;
            }

            // An OK answer with a null or empty list adds nothing and the chain continues.
            if (!Utility.isNullOrEmpty(purchaseHistoryRecordList)) {
                purchaseHistoryRecords.addAll(purchaseHistoryRecordList);
            }

            queryPurchaseHistoryAsync(requestProductTypes, purchaseHistoryRecords, callback);
        });
    }

    /**
     * Reports the outcome of startServiceConnection's setup step.
     */
    public interface ConnectionCallback {
        void onSuccess();

        void onFailed(@NonNull BillingResult billingResult);
    }

    /**
     * Builds a new client on every call and replaces the field, ending the connection of the one
     * it replaces.
     */
    public void startServiceConnection(@NonNull Context context, @NonNull final ConnectionCallback callback) {
        // Ending the old connection first means the old client is not left connected once the
        // field points at the new one.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        ToyLog.d("Creating Billing Client.");
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        ToyLog.d("Starting setup.");
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                ToyLog.d("Setup finished. Response code: " + billingResult.getResponseCode() +
                        ", DebugMessage: " + billingResult.getDebugMessage());

                // On a failed setup the callback runs first, then destroy ends the connection and
                // clears the field, so later operations see no client.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onFailed(billingResult);
                    destroy();
                    return;
                }

                ToyLog.d("Setup successful.");
                callback.onSuccess();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the client stays in the field, so isReady and getConnectionState
                // reflect whatever the client then reports.
                ToyLog.d("Service disconnected.");
            }
        });
    }

    /**
     * Result of one purchase flow. After the helper calls any of these except
     * onNotAvailableSubscriptionOffer it clears the flow record, so the same flow gets no second
     * call and later updates go to the out-of-app callback.
     */
    public interface PurchaseCallback {
        void onSuccess(@NonNull Purchase purchase);
        void onFailed(@NonNull BillingResult billingResult);
        void onUnhandled(@NonNull Purchase purchase);
        void onAlreadyOwned(@NonNull Purchase purchase);
        void onNotAvailableSubscriptionOffer();
        void onPending(@NonNull Purchase purchase);
    }

    /**
     * Result of consumeAsync; onSuccess receives the token returned with the client's answer.
     */
    public interface ConsumeCallback {
        void onSuccess(@NonNull String purchaseToken);
        void onFailed(@NonNull BillingResult billingResult);
    }

    /**
     * Result of acknowledgePurchase; onFailed carries the client's result for any non-OK code.
     */
    public interface AcknowledgeCallback {
        void onSuccess();
        void onFailed(@NonNull BillingResult billingResult);
    }

    /**
     * Result of the product detail query across all types; onSuccess may receive an empty list.
     */
    public interface QueryProductDetailsCallback {
        void onSuccess(@NonNull List<ProductDetails> productDetails);
        void onFailed(@NonNull BillingResult billingResult);
    }

    /**
     * Used for both single-type and all-type purchase queries; the list may be empty.
     */
    public interface QueryPurchasesCallback {
        void onSuccess(@NonNull List<Purchase> purchases);
        void onFailed(@NonNull BillingResult billingResult);
    }

    /**
     * Result of the history query across all types; onFailed ends the chain at the first failing
     * type.
     */
    public interface QueryPurchaseHistoryCallback {
        void onSuccess(@NonNull List<PurchaseHistoryRecord> purchaseHistoryRecords);
        void onFailed(@NonNull BillingResult billingResult);
    }
}
