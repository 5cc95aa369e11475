/*
 * Bundles what an Eve placement display needs: the placement and character IDs, the command
 * identifiers and three optional JSON payloads. Instances come only from Builder. Its constructors
 * take the required values, its chained setters fill the optional JSON objects, and build copies
 * everything into a new NXPEveInfo. NXPEveManager.showEve checks the two IDs and hands the object
 * to its dialog.
 */
package kr.co.callalin.npaccount.eve;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class NXPEveInfo {
    /**
     * Eve Placement ID
     */
    private final String placementID;

    /**
     * 현재 유저의 게임 내 캐릭터 아이디
     */
    private final String characterID;

    /**
     * Eve Placement EveCommand 호출 실행에 필요한 캐릭터정보
     */
    private NXPEveCommandInfo eveCommandInfo;

    /**
     * Eve Placement 노출에 필요한 추가정보
     */
    private JSONObject optionalInfo;

    /**
     * 결제 메타 정보
     */
    private JSONObject billingMeta;

    /**
     * 결제 Service Payload
     */
    private JSONObject billingServicePayload;

    /**
     * Copies each builder field by reference, so the JSON objects are shared with the builder and
     * not duplicated.
     */
    private NXPEveInfo(Builder builder) {
        this.placementID = builder.placementID;
        this.characterID = builder.characterID;
        this.eveCommandInfo = builder.eveCommandInfo;
        this.optionalInfo = builder.optionalInfo;
        this.billingMeta = builder.billingMeta;
        this.billingServicePayload = builder.billingServicePayload;
    }

    @NonNull
    public String getPlacementID() {
        return placementID;
    }

    @NonNull
    public String getCharacterID() {
        return characterID;
    }

    /**
     * When the deprecated two-argument builder was used, this returns a command info whose three
     * IDs are empty strings.
     */
    @NonNull
    public NXPEveCommandInfo getEveCommandInfo() {
        return eveCommandInfo;
    }

    /**
     * Stays null unless setOptionalInfo was called with a value. The same holds for the two
     * billing getters below.
     */
    @Nullable
    public JSONObject getOptionalInfo() {
        return optionalInfo;
    }

    @Nullable
    public JSONObject getBillingMeta() {
        return billingMeta;
    }

    @Nullable
    public JSONObject getBillingServicePayload() {
        return billingServicePayload;
    }

    /**
     * Prints the IDs and the command info but writes "hidden" in place of the three JSON payloads,
     * so logging this object does not dump their contents.
     */
    @NonNull
    @Override
    public String toString() {
        return "NXPEveInfo { " +
                "placementID:" + placementID + ",\n" +
                "characterID:" + characterID + ",\n" +
                "eveCommandInfo:" + eveCommandInfo + ",\n" +
                "optionalData:hidden,\n" +
                "billingMeta:hidden,\n" +
                "billingServicePayload:hidden" +
                " }";
    }

    public static class Builder {
        private String placementID;
        private String characterID;
        private NXPEveCommandInfo eveCommandInfo;
        private JSONObject optionalInfo;
        private JSONObject billingMeta;
        private JSONObject billingServicePayload;

        /**
         * Fills eveCommandInfo with empty-string IDs so that older callers still get a non-null
         * command info.
         */
        @Deprecated
        public Builder(@NonNull String placementID, @NonNull String characterID) {
            this(placementID, characterID, new NXPEveCommandInfo("", "", ""));
        }

        public Builder(@NonNull String placementID, @NonNull String characterID, @NonNull NXPEveCommandInfo eveCommandInfo) {
            this.placementID = placementID;
            this.characterID = characterID;
            this.eveCommandInfo = eveCommandInfo;
        }

        // Optional data 설정
        public Builder setOptionalInfo(JSONObject optionalInfo) {
            // Passing null clears a value set earlier. Each setter returns the builder so calls
            // can be chained.
            this.optionalInfo = optionalInfo;
            return this;
        }

        // BillingMeta 설정
        public Builder setBillingMeta(JSONObject billingMeta) {
            this.billingMeta = billingMeta;
            return this;
        }

        // BillingServicePayload 설정
        public Builder setBillingServicePayload(JSONObject billingServicePayload) {
            this.billingServicePayload = billingServicePayload;
            return this;
        }

        // NXPEveInfo 객체 생성
        public NXPEveInfo build() {
            // Each call makes a fresh instance from the builder's current fields. One builder can
            // therefore produce several objects that share the same JSON references.
            return new NXPEveInfo(this);
        }
    }

}
