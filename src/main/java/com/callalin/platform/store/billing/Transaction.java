package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * One purchase on its way through the store: what was bought, for whom, the vendor's record and
 * the store server's stamp. Setters return this for chaining.
 */
public class Transaction {
    /**
     * VendorPurchased: the vendor holds a purchase the app started (it carries a stamp id).
     * PromotionInitialized / RecoverInitialized: the vendor holds an in-app / subscription purchase
     * made outside the app, with no stamp yet. PaymentCompleted: the store server has a paid stamp
     * and the vendor purchase is consumed or acknowledged. Purchased: a subscription already linked
     * on the server.
     */
    public enum State { PromotionInitialized, RecoverInitialized, VendorPurchased, Purchased, PaymentCompleted }

    public enum Type { Inapp, Subscription }

    private State state;
    private Type productType;
    private String productId;
    private String userId;
    private int quantity;
    private String purchaseData;
    private String consumeToken;
    private String originalId;
    private String stampId;
    private String stampToken;
    private JSONObject servicePayload;
    private JSONObject meta;
    private JSONObject stampParameters;

    public Transaction(@NonNull State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public Type getProductType() {
        return productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getConsumeToken() {
        return consumeToken;
    }

    public String getOriginalId() {
        return originalId;
    }

    public String getStampId() {
        return stampId;
    }

    public String getStampToken() {
        return stampToken;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public JSONObject getStampParameters() {
        return stampParameters;
    }

    public Transaction setState(State state) {
        this.state = state;
        return this;
    }

    public Transaction setProductType(Type productType) {
        this.productType = productType;
        return this;
    }

    public Transaction setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public Transaction setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Transaction setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public Transaction setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
        return this;
    }

    public Transaction setConsumeToken(String consumeToken) {
        this.consumeToken = consumeToken;
        return this;
    }

    public Transaction setOriginalId(String originalId) {
        this.originalId = originalId;
        return this;
    }

    public Transaction setStampId(String stampId) {
        this.stampId = stampId;
        return this;
    }

    public Transaction setStampToken(String stampToken) {
        this.stampToken = stampToken;
        return this;
    }

    public Transaction setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public Transaction setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public Transaction setStampParameters(JSONObject stampParameters) {
        this.stampParameters = stampParameters;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        // Payloads, purchase data and tokens stay out of log output.
        return "Transaction { state:" + state + ", type:" + productType + ", productId:" + productId
                + ", userId:" + userId + ", quantity:" + quantity + ", stampId:" + stampId
                + ", originalId:" + originalId + ", purchaseData:hidden, payloads:hidden }";
    }
}
