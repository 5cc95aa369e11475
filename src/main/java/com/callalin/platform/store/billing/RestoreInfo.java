/*
 * Carries the user id, optional JSON payloads and character id that a restore run attaches to the
 * transactions it creates. The setters return this for chaining. toString masks both payloads as
 * hidden and puts each field on its own line.
 */
package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class RestoreInfo {
    private String userId;
    private JSONObject servicePayload;
    private JSONObject meta;
    private String characterId;

    public RestoreInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public String getCharacterId() {
        return characterId;
    }

    public RestoreInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public RestoreInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public RestoreInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public RestoreInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "RestoreInfo { userId:" + userId + ",\nservicePayload:hidden,\nmeta:hidden,\ncharacterId:" + characterId + " }";
    }
}
