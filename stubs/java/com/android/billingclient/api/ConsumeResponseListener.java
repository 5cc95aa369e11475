// Stand-in for the Play Billing library type of the same name (com.android.billingclient.api); only the members this app calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
