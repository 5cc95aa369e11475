package com.callalin.platform.store.billing.result;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * The user's paid stamps waiting for delivery.
 */
public class NXToyRestoreResult extends NXToyResult {
    public List<RestoreStamp> restore_stamps;

    public static class RestoreStamp {
        public String stamp_id;
        public String stamp_token;
        public List<String> product_ids;
        public int quantity;
        /** base64 of a JSON object */
        public String service_payload;
        /** base64 of a JSON object */
        public String stamp_payload;

        @NonNull
        @Override
        public String toString() {
            return "RestoreStamp { stamp_id:" + stamp_id + ", product_ids:" + product_ids + ", quantity:" + quantity + " }";
        }
    }
}
