// Stands in for the Adjust 4.x SDK's event: token, callback parameters and revenue.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Stores any key or value unchecked; the Adjust SDK rejects null or empty ones.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return eventToken + " callbackParameters=" + callbackParameters
                + (revenue == null ? "" : " revenue=" + revenue + " " + currency);
    }
}
