package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every request the postman sends: where it goes (server type + path), its JSON body and
 * the result class the reply is parsed into.
 */
public abstract class NXToyRequest {

    private final NXPApplicationConfigInterface.ServerType serverType;
    private final String path;
    private final Class<? extends NXToyResult> resultClass;
    private final Map<String, Object> body = new LinkedHashMap<>();

    protected NXToyRequest(NXPApplicationConfigInterface.ServerType serverType, String path,
                           Class<? extends NXToyResult> resultClass) {
        this.serverType = serverType;
        this.path = path;
        this.resultClass = resultClass;
    }

    protected void putBody(String key, Object value) {
        body.put(key, value);
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public NXPApplicationConfigInterface.ServerType getServerType() {
        return serverType;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }
}
