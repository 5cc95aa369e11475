/*
 * Server reply for a purchase. It holds the completed transactions under
 * result.billingTransactions, and both objects start out non-null.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;

/**
 * Result of a purchase: the transactions it completed.
 */
public class NXToyBillingResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXToyBillingTransaction> billingTransactions = new ArrayList<>();
    }
}
