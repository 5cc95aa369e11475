package kr.co.callalin.npaccount.auth.result.model;

/**
 * A completed purchase: the product and the stamp the store server gave it.
 */
public class NXToyBillingTransaction {

    public String productId;
    public String stampId;
}
