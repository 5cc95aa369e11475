/*
 * Builds the store server request for one Transaction. The private constructor fills the fields
 * both endpoints share, taken from the transaction and the app's package name. Each factory then
 * picks the server type and path and adds its own fields: verify goes to StoreVerify /verify with
 * the stamp id, and stamp goes to Store /stamp with the three JSON payloads as text. Both parse
 * the reply as NXToyStampResult, which Order reads for the stamp id, token and user id.
 */
package com.callalin.platform.store.billing.request;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.platform.store.billing.result.NXToyStampResult;

import org.json.JSONObject;

/**
 * Sends a vendor purchase to the store server: verify checks it against the stamp the app opened
 * for it and marks the stamp paid; stamp opens a paid stamp for a purchase made outside the app.
 */
public class NXToyPurchaseRequest extends NXToyRequest {

    private NXToyPurchaseRequest(NXPApplicationConfigInterface.ServerType serverType, String path, @NonNull Transaction transaction) {
        super(serverType, path, NXToyStampResult.class);
        putBody("user_id", transaction.getUserId());
        putBody("product_id", transaction.getProductId());
        // Any type other than Subscription, a null type included, is sent as "inapp".
        putBody("product_type", transaction.getProductType() == Transaction.Type.Subscription ? "subscription" : "inapp");
        putBody("quantity", transaction.getQuantity());
        putBody("purchase_data", transaction.getPurchaseData());
        putBody("consume_token", transaction.getConsumeToken());
        putBody("original_id", transaction.getOriginalId());
        // This is null when the application context is not yet available.
        putBody("package_name", NexonStore.getPackageName());
    }

    public static NXToyPurchaseRequest verify(@NonNull Transaction transaction) {
        NXToyPurchaseRequest request = new NXToyPurchaseRequest(NXPApplicationConfigInterface.ServerType.StoreVerify, "/verify", transaction);
        request.putBody("stamp_id", transaction.getStampId());
        return request;
    }

    public static NXToyPurchaseRequest stamp(@NonNull Transaction transaction) {
        NXToyPurchaseRequest request = new NXToyPurchaseRequest(NXPApplicationConfigInterface.ServerType.Store, "/stamp", transaction);
        request.putBody("service_payload", text(transaction.getServicePayload()));
        request.putBody("meta", text(transaction.getMeta()));
        request.putBody("stamp_parameters", text(transaction.getStampParameters()));
        return request;
    }

    /**
     * A missing object stays null rather than becoming "{}".
     */
    private static String text(JSONObject json) {
        return json == null ? null : json.toString();
    }
}
