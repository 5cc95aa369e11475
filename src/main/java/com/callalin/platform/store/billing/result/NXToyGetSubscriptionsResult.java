/*
 * The reply to NXToyGetSubscriptionsRequest: a list of linked subscriptions, each holding a
 * subscription key and the user id that owns it.
 */
package com.callalin.platform.store.billing.result;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * The subscriptions linked on the store server.
 */
public class NXToyGetSubscriptionsResult extends NXToyResult {
    public List<StampSubscription> subscriptions;

    public static class StampSubscription {
        /** Ends with "<package name>:<original id>". */
        public String subscription_key;
        public String user_id;

        @NonNull
        @Override
        public String toString() {
            // Both fields print as they are, including null.
            return "StampSubscription { subscription_key:" + subscription_key + ", user_id:" + user_id + " }";
        }
    }
}
