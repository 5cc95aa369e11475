package com.callalin.platform.store.billing.request;

import androidx.annotation.NonNull;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.platform.store.billing.Transaction;

/**
 * Tells the store server that the vendor purchase behind a stamp was consumed (in-app) or
 * acknowledged (subscription).
 */
public class NXToyConsumeReportRequest extends NXToyRequest {

    public NXToyConsumeReportRequest(@NonNull Transaction transaction) {
        super(NXPApplicationConfigInterface.ServerType.Store, "/consume", NXToyResult.class);
        putBody("stamp_id", transaction.getStampId());
        putBody("stamp_token", transaction.getStampToken());
        putBody("consume_token", transaction.getConsumeToken());
    }
}
