/*
 * Carries the billing transactions that the purchase-histories request returns for one player.
 */
package kr.co.callalin.npaccount.eventkeys.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;

/**
 * Reply of {@link kr.co.callalin.npaccount.eventkeys.request.NXPPurchaseHistoriesRequest}: the
 * player's earlier purchases.
 */
public class NXPEventKeysPurchaseHistoriesResult extends NXToyResult {

    /**
     * Starts as an empty list rather than null.
     */
    public List<NXToyBillingTransaction> histories = new ArrayList<>();
}
