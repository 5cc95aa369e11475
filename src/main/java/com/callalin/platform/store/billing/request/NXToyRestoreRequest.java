package com.callalin.platform.store.billing.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.platform.store.billing.result.NXToyRestoreResult;

/**
 * Asks the store server for the user's paid stamps that still wait for delivery.
 */
public class NXToyRestoreRequest extends NXToyRequest {

    public NXToyRestoreRequest(String userId) {
        super(NXPApplicationConfigInterface.ServerType.Store, "/restore", NXToyRestoreResult.class);
        putBody("user_id", userId);
    }
}
