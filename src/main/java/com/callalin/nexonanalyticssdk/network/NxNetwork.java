/*
 * Sends one JSON array body to the given URL by HTTP POST and reports whether the collector
 * accepted it.
 */
package com.callalin.nexonanalyticssdk.network;

import com.callalin.nexonanalyticssdk.util.NxLogcat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts log batches to the collector.
 */
public class NxNetwork {
    private static final int TIMEOUT_MILLIS = 10000;

    private NxNetwork() {
    }

    public static NxNetwork getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxNetwork INSTANCE = new NxNetwork();
    }

    /**
     * True when the collector answers 2xx.
     */
    public boolean postNxLog(String jsonArrayBody, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10000 ms.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonArrayBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            NxLogcat.d("postNxLog(), response code : " + code);
            return code >= 200 && code < 300;
        } catch (Exception e) {
            NxLogcat.e("postNxLog(), " + e);
            return false;
        } finally {
            // Runs on every path; connection is null only when opening it failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
