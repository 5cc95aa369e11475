/*
 * Holds the inputs for one payment request: a product id and user id fixed by the constructor,
 * plus optional JSON payloads, item, character and inflow fields set through chainable setters.
 * Getters return the stored references directly, so a caller that mutates a returned JSONObject
 * changes the one held here. Fields that are never set stay null, or false for the serverless
 * flag.
 */
package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class PaymentInfo {
    private String productId;
    private String userId;
    private JSONObject meta;
    private JSONObject servicePayload;
    private String itemId;
    private String characterId;
    /**
     * Defaults to false until setIsServerless is called.
     */
    private boolean isServerless;
    /**
     * Neither inflow field is set by the constructor, so both stay null unless their setters are
     * called.
     */
    @Nullable
    private String inflowPath;
    @Nullable
    private String inflowTransactionId;

    public PaymentInfo(String productId, String userId) {
        this.productId = productId;
        this.userId = userId;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public boolean isServerless() {
        return isServerless;
    }

    @Nullable
    public String getInflowPath() {
        return inflowPath;
    }

    @Nullable
    public String getInflowTransactionId() {
        return inflowTransactionId;
    }

    /**
     * Each setter returns this so a request can be built in one chain, e.g. new PaymentInfo(p,
     * u).setItemId(i).setIsServerless(true).
     */
    public PaymentInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public PaymentInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public PaymentInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public PaymentInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public PaymentInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PaymentInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    public PaymentInfo setIsServerless(boolean isServerless) {
        this.isServerless = isServerless;
        return this;
    }

    public PaymentInfo setInflowPath(@Nullable String inflowPath) {
        this.inflowPath = inflowPath;
        return this;
    }

    public PaymentInfo setInflowTransactionId(@Nullable String inflowTransactionId) {
        this.inflowTransactionId = inflowTransactionId;
        return this;
    }

    /**
     * Both JSON payloads print as hidden, so logging this object never shows their contents. The
     * other fields print as they are, and unset ones appear as the literal text null.
     */
    @NonNull
    @Override
    public String toString() {
        return "productId:" + productId
                + ", userId:" + userId
                + ", meta:hidden"
                + ", servicePayload:hidden"
                + ", itemId:" + itemId
                + ", characterId:" + characterId
                + ", isServerless:" + isServerless
                + ", inflowPath:" + inflowPath
                + ", inflowTransactionId:" + inflowTransactionId;
    }
}
