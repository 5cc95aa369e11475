/*
 * Recovers unfinished purchases in two flows, each started on the main thread. The in-app flow
 * first turns every purchase the vendor still reports into a Transaction, then asks the server for
 * its restore stamps and builds PaymentCompleted transactions from them. The subscription flow
 * turns vendor subscription purchases into transactions, matches them against the server's linked
 * subscriptions, and keeps those that end PaymentCompleted for the requesting user. In both flows
 * resolve drives the transactions through Order one at a time, and server errors or empty results
 * are reported as an empty list rather than a failure.
 */
package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.request.NXToyGetSubscriptionsRequest;
import com.callalin.platform.store.billing.request.NXToyRestoreRequest;
import com.callalin.platform.store.billing.result.NXToyGetSubscriptionsResult;
import com.callalin.platform.store.billing.result.NXToyRestoreResult;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.vendor.VendorHolder;
import com.callalin.platform.store.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.vendor.interfaces.SubscriptionPurchaseInterface;
import com.callalin.platform.store.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.vendor.interfaces.VendorSubscriptionInterface;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and stores nothing between calls; each restore run carries its state in
 * the lambdas it chains.
 */
class Restore {
    /**
     * Posting to the main handler makes the vendor query and Order processing start on the main
     * thread. Delivery restoration is chained as the completion of payment restoration, so server
     * stamps are fetched only after every vendor purchase has been resolved.
     */
    static void restore(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull final RestoreCallback callback) {
        NXActivityUtil.getMainHandler().post(() -> {
            ToyLog.dd("==================================================");
            ToyLog.dd("*** Start to Restore for Inapp ***");
            restorePayment(restoreInfo, () -> restoreDelivery(restoreInfo.getUserId(), filterProductIds, callback));
        });
    }

    private static void restorePayment(@NonNull final RestoreInfo restoreInfo, @NonNull final RestorePaymentCallback callback) {
        // Each purchase the vendor still reports becomes one Transaction. An empty result goes
        // straight to the completion callback.
        VendorHolder.get().queryPurchases(purchases -> {
            ToyLog.dd("In restorePayment, Restore purchases size:" + purchases.size());
            if (purchases.isEmpty()) {
                callback.onRestored();
                return;
            }

            ToyLog.i("In restorePayment, Vendor Purchase Restore. purchases:" + purchases.size(), "restoreInfo", restoreInfo);
            LinkedList<Transaction> transactions = new LinkedList<>();
            String userId = restoreInfo.getUserId();
            for (PurchaseInterface vendorIs : purchases) {
                String developerPayload = vendorIs.getDeveloperPayload();
                VendorInterface vendor = VendorHolder.get();
                // The stamp id is read from the developer payload the purchase carries.
                String stampId = vendor.getStampIdFromDeveloperPayload(developerPayload);

                Transaction transaction;
                // Promotion purchases take the restore request's user id, payloads and stamp
                // parameters and start from PromotionInitialized. Ordinary purchases start from
                // VendorPurchased and carry the stamp id instead.
                if (vendor.isPromotionPurchase(vendorIs)) {
                    ToyLog.i("In restorePayment, promotion purchase type!!!");
                    transaction = new Transaction(Transaction.State.PromotionInitialized)
                            .setProductId(vendorIs.getProductId())
                            .setProductType(Transaction.Type.Inapp)
                            .setUserId(userId)
                            .setQuantity(vendorIs.getQuantity())
                            .setPurchaseData(vendorIs.getPurchaseData())
                            .setConsumeToken(vendorIs.getConsumeToken())
                            .setServicePayload(restoreInfo.getServicePayload())
                            .setMeta(restoreInfo.getMeta())
                            .setStampParameters(getStampParameters(restoreInfo));
                } else {
                    transaction = new Transaction(Transaction.State.VendorPurchased)
                            .setProductId(vendorIs.getProductId())
                            .setProductType(Transaction.Type.Inapp)
                            .setStampId(stampId)
                            .setUserId(userId)
                            .setQuantity(vendorIs.getQuantity())
                            .setPurchaseData(vendorIs.getPurchaseData())
                            .setConsumeToken(vendorIs.getConsumeToken());
                }

                ToyLog.i("In restorePayment, Vendor Purchase Transaction:" + transaction);
                transactions.add(transaction);
            }

            // The method reference passes onRestored as the ResolveCallback, so the delivery step
            // begins only after the last transaction finishes.
            resolve(transactions, callback::onRestored);
        });
    }

    /**
     * Consumes the list as it goes: pop removes the head, Order processes it, and the completion
     * recurses on the remainder, so processing is strictly sequential. With A, B and C the order
     * is pop A, process A, pop B, process B, pop C, process C, then onResolved. A null or empty
     * list completes at once, and callers that still need the list afterwards pass a copy.
     */
    private static void resolve(final LinkedList<Transaction> transactions, @NonNull final ResolveCallback resolveCallback) {
        if (transactions == null || transactions.isEmpty()) {
            resolveCallback.onResolved();
            return;
        }

        Order order = new Order(transactions.pop());
        order.process(attachedTransaction -> {
            ToyLog.dd("*** Restored - " + attachedTransaction);
            resolve(transactions, resolveCallback);
        });
    }

    /**
     * Fetches the user's restore stamps from the server and rebuilds items that were paid for. A
     * null or empty user id, a non-zero error code, or an empty stamp list each report an empty
     * list without reaching Order.
     */
    private static void restoreDelivery(final String userId, final Set<String> filterProductIds, @NonNull final RestoreCallback callback) {
        if (Utility.isNullOrEmpty(userId)) {
            // The empty list is handed to the callback before the log line runs.
            callback.onRestored(new LinkedList<>());
            ToyLog.dd("Parameter is invalid. userId:" + userId);
            return;
        }

        NXToyRestoreRequest restoreRequest = new NXToyRestoreRequest(userId);
        NXToyRequestPostman.getInstance().postRequest(restoreRequest, result -> {
            int errorCode = result.errorCode;

            if (errorCode != 0) {
                callback.onRestored(new LinkedList<>());
                return;
            }

            List<NXToyRestoreResult.RestoreStamp> items = ((NXToyRestoreResult) result).restore_stamps;
            if (items == null || items.size() == 0) {
                callback.onRestored(new LinkedList<>());
                return;
            }

            LinkedList<Transaction> transactions = new LinkedList<>();
            for (int i = 0; i < items.size(); i++) {
                NXToyRestoreResult.RestoreStamp restoreItem = items.get(i);
                ToyLog.dd("restoreItem:" + restoreItem);

                // Quantities of zero or below become 1: a stamp with quantity 0 restores one unit,
                // while 3 stays 3.
                int quantity = Math.max(restoreItem.quantity, 1);
                String stampId = restoreItem.stamp_id;
                String stampToken = restoreItem.stamp_token;
                List<String> refProductIds = restoreItem.product_ids;
                // A stamp missing its id, its token or any product id is skipped, and the rest of
                // the restore goes on.
                if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(stampToken) || Utility.isNullOrEmpty(refProductIds)) {
                    ToyLog.e("In makeConsumedStateTransaction, Purchased Info invalid. info:" + restoreItem);
                    continue;
                }

                // Filter by product Id from restore item.
                String itemProductId = refProductIds.get(0);
                // Only the first product id of a stamp is checked and used. A null or empty filter
                // set admits every stamp.
                if (!Utility.isNullOrEmpty(filterProductIds) && !filterProductIds.contains(itemProductId)) {
                    continue;
                }

                JSONObject servicePayload = null;
                String encode_service_payload = restoreItem.service_payload;
                // Both payloads arrive Base64-encoded. Each is decoded and parsed to JSON only
                // when present; otherwise it is left null on the transaction.
                if (Utility.isNotEmpty(encode_service_payload)) {
                    servicePayload = Utility.toJSONObject(Utility.base64DecodeStr(encode_service_payload));
                }

                JSONObject stampPayload = null;
                String encodeStampPayload = restoreItem.stamp_payload;
                if (Utility.isNotEmpty(encodeStampPayload)) {
                    stampPayload = Utility.toJSONObject(Utility.base64DecodeStr(encodeStampPayload));
                }
                // These transactions start at PaymentCompleted, and no user id is set on them
                // here.
                Transaction transaction = new Transaction(Transaction.State.PaymentCompleted)
                        .setProductId(itemProductId)
                        .setProductType(Transaction.Type.Inapp)
                        .setQuantity(quantity)
                        .setStampId(stampId)
                        .setStampToken(stampToken)
                        .setServicePayload(servicePayload)
                        .setStampParameters(stampPayload);

                ToyLog.dd("restore Transaction info:" + transaction);
                transactions.add(transaction);
            }

            // resolve gets a copy because it pops its list, so the callback still receives every
            // transaction built above after Order has processed it.
            resolve(new LinkedList<>(transactions), () -> {
                ToyLog.dd("==================================================");
                callback.onRestored(transactions);
            });
        });
    }

    /**
     * The subscription counterpart of restore. It also starts on the main thread and adapts the
     * caller's callback to the internal callback typed with LinkedList.
     */
    public static void restoreSubscriptions(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull final RestoreCallback callback) {
        NXActivityUtil.getMainHandler().post(() -> {
            ToyLog.dd("==================================================");
            ToyLog.dd("*** Start to Restore for Subscriptions ***");
            handleSubscriptionPaymentRestoration(restoreInfo, filterProductIds, callback::onRestored);
        });
    }

    /**
     * A vendor without subscription support reports an empty list at once. Otherwise the steps run
     * in a fixed order: build transactions from the vendor's subscriptions, relabel any the server
     * already links, then resolve and filter.
     */
    private static void handleSubscriptionPaymentRestoration(@NonNull final RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull RestoreSubscriptionCallback callback) {
        VendorInterface vendorInterface = VendorHolder.get();
        if (!(vendorInterface instanceof VendorSubscriptionInterface)) {
            ToyLog.e("In handleSubscriptionPaymentRestoration, Vendor does not support subscription");
            callback.onRestored(new LinkedList<>());
            return;
        }

        ((VendorSubscriptionInterface) vendorInterface).querySubscriptionPurchase(list -> {
            ToyLog.dd("In handleSubscriptionPaymentRestoration, Restore purchases size:" + list.size());
            if (list.isEmpty()) {
                callback.onRestored(new LinkedList<>());
                return;
            }

            String userId = restoreInfo.getUserId();
            LinkedList<Transaction> transactions = createSubscriptionTransactions(list, restoreInfo);
            skipSubscriptionLinkWhenActivated(userId, transactions, allTransactions ->
                resolveSubscriptions(allTransactions, userId, filterProductIds, callback));
        });
    }

    /**
     * Purchases that are not SubscriptionPurchaseInterface are skipped, because they cannot supply
     * the original id that the later server match compares. Promotion purchases start as
     * RecoverInitialized with the restore request's user id, payloads and stamp parameters. All
     * others start as VendorPurchased with the payload's stamp id, and no user id is set on them.
     */
    private static LinkedList<Transaction> createSubscriptionTransactions(@NonNull List<PurchaseInterface> purchases, RestoreInfo restoreInfo) {
        LinkedList<Transaction> transactions = new LinkedList<>();

        for (PurchaseInterface vendorSubscription : purchases) {
            String developerPayload = vendorSubscription.getDeveloperPayload();
            VendorInterface vendor = VendorHolder.get();
            String stampId = vendor.getStampIdFromDeveloperPayload(developerPayload);

            if(! (vendorSubscription instanceof SubscriptionPurchaseInterface)) {
                ToyLog.dd("In createSubscriptionTransactions, Do not proceed with purchase restoration. isImplemented");
                continue;
            }


            Transaction transaction;
            if (vendor.isPromotionPurchase(vendorSubscription)) {
                ToyLog.i("In createSubscriptionTransactions, out-of-app subscription type!!!");
                transaction = new Transaction(Transaction.State.RecoverInitialized)
                        .setProductId(vendorSubscription.getProductId())
                        .setProductType(Transaction.Type.Subscription)
                        .setQuantity(vendorSubscription.getQuantity())
                        .setPurchaseData(vendorSubscription.getPurchaseData())
                        .setConsumeToken(vendorSubscription.getConsumeToken())
                        .setOriginalId(((SubscriptionPurchaseInterface)vendorSubscription).getOriginalId())
                        .setUserId(restoreInfo.getUserId())
                        .setServicePayload(restoreInfo.getServicePayload())
                        .setMeta(restoreInfo.getMeta())
                        .setStampParameters(getStampParameters(restoreInfo));
            } else {
                transaction = new Transaction(Transaction.State.VendorPurchased)
                        .setProductId(vendorSubscription.getProductId())
                        .setProductType(Transaction.Type.Subscription)
                        .setStampId(stampId)
                        .setQuantity(vendorSubscription.getQuantity())
                        .setPurchaseData(vendorSubscription.getPurchaseData())
                        .setConsumeToken(vendorSubscription.getConsumeToken())
                        .setOriginalId(((SubscriptionPurchaseInterface)vendorSubscription).getOriginalId());
            }

            ToyLog.i("In createSubscriptionTransactions, Vendor Subscription Purchase Transaction:" + transaction);
            transactions.add(transaction);
        }

        return transactions;
    }

    // Transactions whose subscription is already linked on the server take the linked user id and are marked as purchased.
    private static void skipSubscriptionLinkWhenActivated(@NonNull final String userId, @NonNull final LinkedList<Transaction> transactions, @NonNull final RestoreSubscriptionCallback callback) {
        // An empty user id or a server error reports an empty list, which drops every vendor
        // subscription from the result. When the server returns no subscriptions, the transactions
        // pass through unchanged.
        if (Utility.isNullOrEmpty(userId)) {
            callback.onRestored(new LinkedList<>());
            ToyLog.dd("in skipSubscriptionLinkWhenActivated, Parameter is invalid. userId:" + userId);
            return;
        }

        NXToyGetSubscriptionsRequest subRequest = new NXToyGetSubscriptionsRequest(userId);
        NXToyRequestPostman.getInstance().postRequest(subRequest, subscriptionResult -> {
            int errorCode = subscriptionResult.errorCode;

            if (errorCode != 0) {
                ToyLog.e("in skipSubscriptionLinkWhenActivated, stamp error:" + errorCode + ", " + subscriptionResult.errorText);
                callback.onRestored(new LinkedList<>());
                return;
            }

            List<NXToyGetSubscriptionsResult.StampSubscription> items = ((NXToyGetSubscriptionsResult) subscriptionResult).subscriptions;
            if (items != null && !items.isEmpty()) {
                for (NXToyGetSubscriptionsResult.StampSubscription itemInfo : items) {
                    ToyLog.dd("in skipSubscriptionLinkWhenActivated, stamp subscription:" + itemInfo);

                    String subscriptionKey = itemInfo.subscription_key;
                    String postedUserId = itemInfo.user_id;
                    if (Utility.isNullOrEmpty(subscriptionKey) || Utility.isNullOrEmpty(postedUserId)) {
                        ToyLog.e("In skipSubscriptionLinkWhenActivated, Subscription Info invalid. info:" + itemInfo);
                        continue;
                    }

                    for (Transaction transaction : transactions) {
                        String originId = transaction.getOriginalId();

                        // A match needs the server key to end with the package name, a colon and
                        // the transaction's original id. For example, with package a.b and
                        // original id X, any key ending in a.b:X matches. Every server entry is
                        // compared with every transaction, so a transaction matched by several
                        // entries ends up with the last entry's user id.
                        String originSubscriptionKey = String.format("%s:%s", NexonStore.getPackageName(), originId);
                        if (subscriptionKey.endsWith(originSubscriptionKey)) {
                            transaction.setUserId(postedUserId);
                            // The transaction's user id is replaced with the server's, so only
                            // subscriptions linked to the requesting user can pass the user check
                            // in resolveSubscriptions.
                            transaction.setState(Transaction.State.Purchased);
                            ToyLog.i("in skipSubscriptionLinkWhenActivated, update vendor subscription transaction :" + transaction);
                        }
                    }
                }

                callback.onRestored(transactions);
            }else {
                callback.onRestored(transactions);
                ToyLog.dd("in skipSubscriptionLinkWhenActivated, stamp subscription is empty.");
            }
        });
    }

    /**
     * Resolves a copy, so the original list is still available for filtering after Order has
     * advanced each transaction's state. The result keeps only transactions that pass the product
     * filter, reached PaymentCompleted and belong to the requesting user. For example, a
     * subscription linked to another account keeps that account's id and is left out.
     */
    private static void resolveSubscriptions(@NonNull final LinkedList<Transaction> transactions, @NonNull final String userId, final Set<String> filterProductIds, @NonNull final RestoreSubscriptionCallback callback) {
        resolve(new LinkedList<>(transactions), () -> {
            LinkedList<Transaction> completedTransactions = new LinkedList<>();
            for (Transaction transaction : transactions) {
                String productId = transaction.getProductId();

                if (!Utility.isNullOrEmpty(filterProductIds) && !filterProductIds.contains(productId)) {
                    ToyLog.i("in resolveSubscriptions,transaction filter productId:" + productId);
                    continue;
                }

                if (transaction.getState() == Transaction.State.PaymentCompleted && userId.equals(transaction.getUserId())) {
                    completedTransactions.add(transaction);
                }
            }

            callback.onRestored(completedTransactions);
        });
    }

    private interface ResolveCallback {
        void onResolved();
    }

    private interface RestoreSubscriptionCallback {
        void onRestored(@NonNull LinkedList<Transaction> transactions);
    }

    /**
     * Builds the stamp parameters used by promotion and out-of-app transactions: a JSON object
     * holding character_id when the restore request has one, otherwise an empty object, and never
     * null. If a JSONException occurs it is logged, and the object is still returned.
     */
    private static JSONObject getStampParameters(RestoreInfo restoreInfo) {
        String characterId = restoreInfo.getCharacterId();
        JSONObject duplicationParams = new JSONObject();
        try {
            if (Utility.isNotEmpty(characterId)) {
                duplicationParams.put("character_id", characterId);
            }
        } catch (JSONException e) {
            ToyLog.dd("getStampParameters exception:" + e.getMessage());
        }
        return duplicationParams;
    }

    /**
     * Receives the restored transactions. Every path passes a non-null list, which is empty when
     * nothing could be restored.
     */
    interface RestoreCallback {
        void onRestored(List<Transaction> transactions);
    }

    private interface RestorePaymentCallback {
        void onRestored();
    }
}
