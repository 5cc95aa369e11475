/*
 * Fixes the server type to Community, so subclasses give only a path and a result class, and the
 * postman resolves the community server URL.
 */
package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A request to the community server.
 */
public abstract class NXToyCommunityRequest extends NXToyRequest {

    protected NXToyCommunityRequest(String path, Class<? extends NXToyResult> resultClass) {
        super(NXPApplicationConfigInterface.ServerType.Community, path, resultClass);
    }
}
