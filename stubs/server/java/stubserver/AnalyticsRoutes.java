// Part of the platform server stand-in (see PlatformServer): the log collector.
package stubserver;

import com.google.gson.JsonObject;

/** Routes of the platform server stand-in for this area: the log collector. */
public final class AnalyticsRoutes {

    /** Where the SDK posts its log batches: AnalyticsRegionHost + "/client.all". */
    public static final String COLLECTOR_PATH = "/nxlog/client.all";
    /** Data file nxlog.json; its "available" switch lets a test take the collector out of service. */
    private static final String DATA_NAME = "nxlog";

    private AnalyticsRoutes() {
    }

    /**
     * The collector takes each batch (a JSON array of logs; the server keeps every body it is
     * sent) and answers 200, or 500 while "available" is false.
     */
    public static void install(PlatformServer server) {
        server.post(COLLECTOR_PATH, body -> {
            if (!server.data(DATA_NAME).get("available").getAsBoolean()) {
                throw new IllegalStateException("log collector out of service");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("result", 0);
            return reply;
        });
    }

    public static void setAvailable(PlatformServer server, boolean available) {
        server.data(DATA_NAME).addProperty("available", available);
    }
}
