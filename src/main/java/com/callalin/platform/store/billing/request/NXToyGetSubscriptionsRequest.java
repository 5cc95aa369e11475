package com.callalin.platform.store.billing.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.platform.store.billing.result.NXToyGetSubscriptionsResult;

/**
 * Asks the store server for the subscriptions already linked to the user.
 */
public class NXToyGetSubscriptionsRequest extends NXToyRequest {

    public NXToyGetSubscriptionsRequest(String userId) {
        super(NXPApplicationConfigInterface.ServerType.Store, "/subscriptions", NXToyGetSubscriptionsResult.class);
        putBody("user_id", userId);
    }
}
