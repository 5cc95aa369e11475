/*
 * Checks that NXToyRequestPostman sends a request to a local PlatformServer and returns a result
 * of the request's declared result class. It covers three cases: a successful reply, an
 * unreachable server and an error status. It also checks that integer error codes map to enum
 * constants. setUp gives each test its own server, and tearDown stops it unless the test already
 * stopped it and cleared the field. The post helper keeps idling the main looper until the
 * callback runs, because work queued on that looper stays pending under Robolectric until it is
 * idled.
 */
package com.callalin.core.requestpostman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.npaccount.eventkeys.request.NXPEventKeysInfoRequest;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfoResult;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXToyRequestPostmanTest {

    /**
     * Set to null by a test that stops the server itself, so tearDown does not stop it a second
     * time.
     */
    private PlatformServer server;

    @Before
    public void setUp() {
        // A new server is started before each test so requests posted during the test have
        // something to reach, and tearDown stops it so the port is free for the next test.
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void requestReachesServerAndResultComesBackAsItsClassOnMainThread() {
        AtomicReference<Thread> callbackThread = new AtomicReference<>();
        // callbackThread records which thread ran the callback, so it can be compared with the
        // main looper's thread.
        NXToyResult result = post(new NXPEventKeysInfoRequest(), callbackThread);

        assertSame(Looper.getMainLooper().getThread(), callbackThread.get());
        assertTrue(result instanceof NXPEventKeysInfoResult);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), result.errorCode);
        assertEquals("app_launch", ((NXPEventKeysInfoResult) result).result.eventKeys.get(0).nxLogKey);
        // The server keeps each request body it received, so the service_id the postman actually
        // sent can be read back here.
        assertEquals("2468", server.received("/toy/eventkeys/info").get(0)
                .getAsJsonObject().get("service_id").getAsString());
    }

    @Test
    public void unreachableServerGivesErrorResultOfRequestClass() {
        // Stopping the server makes the connection fail, which the postman reports as
        // NETWORK_ERROR with some error text. Clearing the field keeps tearDown away from it.
        server.stop();
        server = null;

        NXToyResult result = post(new NXPEventKeysInfoRequest(), new AtomicReference<>());

        assertTrue(result instanceof NXPEventKeysInfoResult);
        assertEquals(NXToyErrorCode.NETWORK_ERROR.getCode(), result.errorCode);
        assertNotNull(result.errorText);
    }

    @Test
    public void serverErrorStatusGivesErrorResultOfRequestClass() {
        // UnroutedRequest posts to a path the server has no route for. The 404 reply becomes
        // INVALID_SERVER_RESPONSE with the status inside errorDetail, and the result still has the
        // request's declared class.
        NXToyResult result = post(new UnroutedRequest(), new AtomicReference<>());

        assertTrue(result instanceof NXPEventKeysInfoResult);
        assertEquals(NXToyErrorCode.INVALID_SERVER_RESPONSE.getCode(), result.errorCode);
        assertTrue(result.errorDetail.contains("404"));
    }

    @Test
    public void unknownErrorCodeConvertsToFallback() {
        // A code with no matching constant, such as 123456, falls back to UNKNOWN_ERROR, while a
        // known code maps back to its own constant.
        assertEquals(NXToyErrorCode.UNKNOWN_ERROR, NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(123456));
        assertEquals(NXToyErrorCode.AUTH_BANNED_USER,
                NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(NXToyErrorCode.AUTH_BANNED_USER.getCode()));
    }

    /**
     * Posts the request, then loops: each pass idles the main looper so a queued callback can run,
     * then sleeps 10 ms. The loop gives up after 10 seconds of wall time, and the test fails with
     * "no result delivered" if nothing came.
     */
    private static NXToyResult post(NXToyRequest request, AtomicReference<Thread> callbackThread) {
        AtomicReference<NXToyResult> delivered = new AtomicReference<>();
        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            callbackThread.set(Thread.currentThread());
            delivered.set(result);
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (delivered.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the interruption is not lost while polling goes
                // on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("no result delivered", delivered.get());
        return delivered.get();
    }

    /**
     * Uses the event keys result class with an endpoint the server does not serve, so the error
     * path can be checked against a known result type.
     */
    private static class UnroutedRequest extends NXToyRequest {
        UnroutedRequest() {
            super(NXPApplicationConfigInterface.ServerType.Bolt, "/no-such-endpoint", NXPEventKeysInfoResult.class);
        }
    }
}
