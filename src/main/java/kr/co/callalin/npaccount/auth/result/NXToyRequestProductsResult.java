package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBillingProduct;

/**
 * Result of a products request: the store's products with their prices.
 */
public class NXToyRequestProductsResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXToyBillingProduct> products = new ArrayList<>();
    }
}
