package com.callalin.platform.store.billing.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The paid stamp the store server holds for a verified or stamped purchase, and its owner.
 */
public class NXToyStampResult extends NXToyResult {
    public String stamp_id;
    public String stamp_token;
    public String user_id;
}
