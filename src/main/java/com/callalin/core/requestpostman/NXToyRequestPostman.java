/*
 * Sends each NXToyRequest as an HTTP POST with a JSON body and delivers exactly one NXToyResult
 * per call to an NPListener. postRequest runs send on a shared cached thread pool, keeping
 * blocking network work off the caller's thread, then posts the result to the main looper. send
 * builds the URL from the configured server for the request's server type plus its path. Any
 * status other than 200, an empty or unparsable reply, and any I/O error become a result carrying
 * an NXToyErrorCode, built by failure.
 */
package com.callalin.core.requestpostman;

import android.os.Handler;
import android.os.Looper;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.callalin.toy.listener.NPListener;

/**
 * Posts requests as JSON to the platform servers off the main thread and hands the parsed result
 * (always an instance of the request's result class) to the listener on the main thread.
 */
public class NXToyRequestPostman {

    /**
     * A cached pool grows a new thread when none is idle, so concurrent requests do not wait on
     * each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();

    private static class Holder {
        private static final NXToyRequestPostman INSTANCE = new NXToyRequestPostman();
    }

    public static NXToyRequestPostman getInstance() {
        return Holder.INSTANCE;
    }

    private NXToyRequestPostman() {
    }

    public void postRequest(final NXToyRequest request, final NPListener listener) {
        // Bound to the main looper whatever thread calls, so the listener always runs on the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final NXToyResult result = send(request);
            mainHandler.post(() -> listener.onResult(result));
        });
    }

    private NXToyResult send(NXToyRequest request) {
        // The path is appended as-is, so it must carry its own separator when the base URL lacks
        // one.
        String url = NXPApplicationConfigManager.getInstance().getServerURL(request.getServerType()) + request.getPath();
        ToyLog.d("postRequest " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body map serializes in insertion order (LinkedHashMap) and is encoded as
                // UTF-8 to match the header.
                out.write(gson.toJson(request.getBody()).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only 200 counts; any other code, including other 2xx codes such as 204, becomes
            // INVALID_SERVER_RESPONSE without reading the response body.
            if (status != HttpURLConnection.HTTP_OK) {
                return failure(request, NXToyErrorCode.INVALID_SERVER_RESPONSE, "HTTP " + status + " from " + url);
            }
            String reply;
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Gson returns null for an empty reply, handled next; malformed JSON throws
            // JsonParseException, caught below.
            NXToyResult result = gson.fromJson(reply, request.getResultClass());
            if (result == null) {
                return failure(request, NXToyErrorCode.INVALID_SERVER_RESPONSE, "empty reply from " + url);
            }
            return result;
        } catch (JsonParseException e) {
            return failure(request, NXToyErrorCode.INVALID_SERVER_RESPONSE, "bad reply from " + url + ": " + e.getMessage());
        } catch (IOException e) {
            return failure(request, NXToyErrorCode.NETWORK_ERROR, "cannot reach " + url + ": " + e);
        } finally {
            // Runs on every path, including the early failure returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A new instance of the request's result class (built as Gson builds replies) carrying the error.
     */
    private NXToyResult failure(NXToyRequest request, NXToyErrorCode errorCode, String detail) {
        ToyLog.e("postRequest failed : " + detail);
        // Parsing "{}" gives a blank instance of the requested class, so a listener that casts to
        // that class also works on errors.
        NXToyResult result = gson.fromJson("{}", request.getResultClass());
        result.errorCode = errorCode.getCode();
        result.errorText = errorCode.name();
        result.errorDetail = detail;
        return result;
    }
}
