package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.request.NXToyPurchaseRequest;
import com.callalin.platform.store.billing.result.NXToyStampResult;
import com.callalin.platform.store.vendor.VendorHolder;
import com.callalin.platform.store.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.vendor.interfaces.VendorSubscriptionInterface;

/**
 * Moves one transaction through the store server. A vendor purchase the app started is verified
 * against its stamp; one made outside the app (promotion, recovered subscription) gets a new stamp.
 * Then the vendor purchase is consumed (in-app) or acknowledged (subscription) and the transaction
 * ends in PaymentCompleted. PaymentCompleted and Purchased transactions pass through unchanged.
 * The callback always runs once, with the transaction in the state it reached.
 */
public class Order {
    public interface Callback {
        void onProcessed(@NonNull Transaction transaction);
    }

    private final Transaction transaction;

    public Order(@NonNull Transaction transaction) {
        this.transaction = transaction;
    }

    public void process(@NonNull Callback callback) {
        NXToyPurchaseRequest request;
        switch (transaction.getState()) {
            case VendorPurchased:
                request = NXToyPurchaseRequest.verify(transaction);
                break;
            case PromotionInitialized:
            case RecoverInitialized:
                request = NXToyPurchaseRequest.stamp(transaction);
                break;
            default:
                callback.onProcessed(transaction);
                return;
        }

        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                ToyLog.e("Order - store server refused " + transaction + ". error:" + result.errorCode + ", " + result.errorText);
                callback.onProcessed(transaction);
                return;
            }

            NXToyStampResult stamp = (NXToyStampResult) result;
            // The user id becomes the stamp's owner, as the server knows it.
            transaction.setStampId(stamp.stamp_id).setStampToken(stamp.stamp_token).setUserId(stamp.user_id);
            completePayment(callback);
        });
    }

    private void completePayment(@NonNull Callback callback) {
        VendorInterface vendor = VendorHolder.get();
        VendorInterface.CompletionCallback completion = success -> {
            if (success) {
                transaction.setState(Transaction.State.PaymentCompleted);
            } else {
                ToyLog.e("Order - vendor did not finish the purchase: " + transaction);
            }
            callback.onProcessed(transaction);
        };

        // Subscription transactions exist only for a VendorSubscriptionInterface vendor (Restore checks it).
        if (transaction.getProductType() != Transaction.Type.Subscription) {
            vendor.consume(transaction.getConsumeToken(), completion);
        } else {
            ((VendorSubscriptionInterface) vendor).acknowledge(transaction.getConsumeToken(), completion);
        }
    }
}
