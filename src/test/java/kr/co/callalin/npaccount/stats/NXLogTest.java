/*
 * Robolectric tests of NXLog, checking what a PlatformServer's collector receives: each received
 * batch is a JSON array of entries with a type, common fields and a body. Every test puts a random
 * marker in its logs so entries from the app start or other tests are told apart, and waitForEntry
 * requires exactly one matching entry. setUp restarts the log sender once the server is up. Some
 * tests read the library's SQLite store through NxDatabase to see rows kept while
 * AnalyticsRoutes.setAvailable has the collector refusing batches.
 */
package kr.co.callalin.npaccount.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.core.NxMsgHandlerThread;
import com.callalin.nexonanalyticssdk.feature.logfilter.NxLogFieldFilterType;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import stubserver.AnalyticsRoutes;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXLogTest {
    /**
     * Upper bound for each wait; waitUntil polls every 100 ms.
     */
    private static final long WAIT_MILLIS = 20000;

    private PlatformServer server;
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own marker.
     */
    private final String marker = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        // The app start has initialized NXLog; the sender now runs every second.
        assertTrue(NXLog.getInstance().restartLogSender());
    }

    @After
    public void tearDown() {
        // Signing out stops this test's npsn from showing up in later logs.
        NXToySessionManager.getInstance().setSession(null);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void appStartAndSentLogsReachCollectorAsJsonArrays() {
        // Every app start of this process reports onCreate; any of them will do.
        Predicate<JsonObject> onCreate = e -> type(e).equals("Mobile_ApplicationFlow")
                && "onCreate".equals(body(e).get("applicationflowtype").getAsString());
        waitUntil(() -> !entries(onCreate).isEmpty());
        JsonObject flow = entries(onCreate).get(0);
        // The app start's entry must report ostype A in its body and serviceid 1357 as a common
        // field.
        assertEquals("A", body(flow).get("ostype").getAsString());
        assertEquals("1357", flow.get("serviceid").getAsString());

        assertTrue(NXLog.getInstance().sendNXLog("TestType", "{\"marker\":\"" + marker + "\",\"n\":1}"));
        JsonObject log = waitForEntry(e -> type(e).equals("TestType") && hasMarker(e));
        // The body's n arrives as a JSON number and is compared as the double 1.0.
        assertEquals(1.0, body(log).get("n").getAsDouble(), 0);
        // createdate must be an ISO-8601 UTC time with milliseconds, and timesync the string
        // false.
        assertTrue(log.get("createdate").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals("false", log.get("timesync").getAsString());
    }

    @Test
    public void userInfoGoesIntoLogsAndAChangedUserDropsItsExtraInfo() {
        NXToySessionManager.getInstance().setSession(new NXToySession(1234L, "token", 1));
        NXLog.getInstance().setUserInfo("account-1", "session-1");
        assertTrue(NXLog.getInstance().setUserExtraInfo("guild", "g1"));
        NXLog.getInstance().sendNXLog("UserType", "{\"marker\":\"" + marker + "\",\"step\":\"first\"}");
        // The same NXLog user object changes; the library must see a new user.
        NXLog.getInstance().setUserInfo("account-2", "session-2");
        NXLog.getInstance().sendNXLog("UserType", "{\"marker\":\"" + marker + "\",\"step\":\"second\"}");

        JsonObject first = waitForEntry(e -> hasMarker(e) && "first".equals(body(e).get("step").getAsString()));
        JsonObject second = waitForEntry(e -> hasMarker(e) && "second".equals(body(e).get("step").getAsString()));
        // npsn 1234 comes from the session, while accountno and sessionid come from setUserInfo.
        assertEquals(1234L, first.get("npsn").getAsLong());
        assertEquals("account-1", first.get("accountno").getAsString());
        assertEquals("session-1", first.get("sessionid").getAsString());
        assertEquals("g1", first.get("guild").getAsString());
        assertEquals("account-2", second.get("accountno").getAsString());
        // Once the user changed, the guild extra info set for the first user is gone.
        assertFalse(second.has("guild"));

        NXLog.getInstance().clearUserInfo();
        NXLog.getInstance().sendNXLog("UserType", "{\"marker\":\"" + marker + "\",\"step\":\"out\"}");
        JsonObject out = waitForEntry(e -> hasMarker(e) && "out".equals(body(e).get("step").getAsString()));
        // After clearUserInfo the entry has no npsn, although the session is only cleared in
        // tearDown.
        assertFalse(out.has("npsn"));
    }

    @Test
    public void extraCommonFieldsGoIntoLogsThroughThePresetFilters() throws Exception {
        // Field names carry the marker, so presets from earlier runs or tests cannot match them.
        String masked = "masked_" + marker, hashed = "hashed_" + marker, excluded = "excluded_" + marker;
        NexonAnalytics.getInstance().presetCommonFieldFilter(masked, NxLogFieldFilterType.NxLogFieldFilterTypeMasking);
        NexonAnalytics.getInstance().presetCommonFieldFilter(hashed, NxLogFieldFilterType.NxLogFieldFilterTypeHashing);
        NexonAnalytics.getInstance().presetCommonFieldFilter(excluded, NxLogFieldFilterType.NxLogFieldFilterTypeExclude);
        assertTrue(NXLog.getInstance().setExtraCommonField(masked, "abcd"));
        assertTrue(NXLog.getInstance().setExtraCommonField(hashed, "abcd"));
        assertTrue(NXLog.getInstance().setExtraCommonField(excluded, "abcd"));
        NXLog.getInstance().sendNXLog("FieldType", "{\"marker\":\"" + marker + "\"}");

        JsonObject log = waitForEntry(e -> type(e).equals("FieldType") && hasMarker(e));
        // Masking turns each of the four characters into an asterisk, both in the sent log and in
        // getCommonField.
        assertEquals("****", log.get(masked).getAsString());
        assertEquals("****", NXLog.getInstance().getCommonField(masked));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("abcd".getBytes(StandardCharsets.UTF_8));
        // The expected hash is SHA-256 of the UTF-8 bytes of abcd in lowercase hex; %064x on a
        // positive BigInteger keeps leading zeros to 64 digits.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), log.get(hashed).getAsString());
        assertFalse(log.has(excluded));

        assertTrue(NXLog.getInstance().removeExtraCommonField(masked));
        NXLog.getInstance().sendNXLog("FieldType2", "{\"marker\":\"" + marker + "\"}");
        // After removal, a later log no longer carries the masked field.
        assertFalse(waitForEntry(e -> type(e).equals("FieldType2") && hasMarker(e)).has(masked));
    }

    @Test
    public void facadeLogsCarryTheirBodiesAndTheGameState() {
        NXLog nxLog = NXLog.getInstance();
        // The game state shows up as nasdk_gamestate in the funnel body; the finally block resets
        // the state and raises the dev level so later tests are unaffected.
        assertTrue(nxLog.setCurrentGameState("state_" + marker));
        try {
            assertTrue(nxLog.sendFunnel("Funnel_" + marker, "{\"k\":1}"));
            assertTrue(nxLog.enqueueStageLog(101, "first " + marker));
            assertTrue(nxLog.enqueueStageLog(102, "second " + marker));
            assertTrue(nxLog.enqueueErrorLog(7, "error " + marker));
            assertTrue(nxLog.setNexonAnalyticsDevLogLevel(2));
            // With the dev level at 2, the level-1 call still returns true, but only one dev log
            // entry with the marker may arrive, because waitForEntry requires exactly one.
            assertTrue(nxLog.sendDevLog(1, "below level " + marker));
            assertTrue(nxLog.sendDevLog(3, "at level " + marker));
            assertTrue(nxLog.enqueueSystemInfoLog("{\"gpu\":\"" + marker + "\"}"));
            assertFalse(nxLog.assignInfoUser("level_" + marker, null)); // the handler's map takes no null
            assertTrue(nxLog.assignInfoUser("level_" + marker, "5"));

            JsonObject funnel = waitForEntry(e -> type(e).equals("Mobile_Funnel") && hasMarker(e));
            assertEquals("state_" + marker, body(funnel).get("nasdk_gamestate").getAsString());
            assertEquals(1.0, body(funnel).getAsJsonObject("funnelinfo").get("k").getAsDouble(), 0);
            JsonObject stage = waitForEntry(e -> body(e).has("comment")
                    && ("second " + marker).equals(body(e).get("comment").getAsString()));
            // The second stage log records 101, the stage of the log before it, as prevStage.
            assertEquals(101, body(stage).get("prevStage").getAsInt());
            JsonObject error = waitForEntry(e -> body(e).has("errorCode") && hasMarker(e));
            assertEquals(7, body(error).get("errorCode").getAsInt());
            waitForEntry(e -> type(e).equals("NXLog_DevLog") && hasMarker(e)); // only the log at the level
            JsonObject snapshot = waitForEntry(e -> type(e).equals("SystemSnapshot") && hasMarker(e));
            assertTrue(body(snapshot).has("totalmemory"));
            JsonObject infoUser = waitForEntry(e -> type(e).equals("Info_User") && hasMarker(e));
            assertEquals("5", body(infoUser).getAsJsonObject("info_user").get("level_" + marker).getAsString());
        } finally {
            nxLog.setCurrentGameState(null);
            nxLog.setNexonAnalyticsDevLogLevel(99999);
        }
    }

    @Test
    public void logSentWhileCollectorIsDownIsKeptAndDeliveredLater() {
        AnalyticsRoutes.setAvailable(server, false);
        assertTrue(NXLog.getInstance().sendNXLog("OfflineType", "{\"marker\":\"" + marker + "\"}"));
        // The server records refused batches too, so two marked entries mean two attempts were
        // refused while the log stayed stored as one row.
        waitUntil(() -> entries(this::hasMarker).size() >= 2); // refused twice by the collector
        assertEquals(1, storedRows());

        AnalyticsRoutes.setAvailable(server, true);
        waitUntil(() -> storedRows() == 0); // rows are deleted only once a batch is accepted
        // Every recorded attempt is the same log, so the first one found has the OfflineType type.
        assertEquals("OfflineType", type(entries(this::hasMarker).get(0)));
    }

    @Test
    public void enqueueLogOnlyOnceSendsOnce() {
        String logId = "Once_" + marker;
        assertTrue(NXLog.getInstance().enqueueLogOnlyOnce(logId, "{\"k\":\"v\"}"));
        // The same id a second time returns false; the ordinary log that follows is waited for
        // before the once-log's entries are counted.
        assertFalse(NXLog.getInstance().enqueueLogOnlyOnce(logId, "{\"k\":\"v\"}"));
        assertTrue(NXLog.getInstance().enqueueLog("After_" + marker, "{\"k\":\"v\"}"));

        waitForEntry(e -> type(e).equals("After_" + marker));
        assertEquals(1, entries(e -> type(e).equals(logId)).size());
    }

    @Test
    public void crashWrittenByHandlerArrivesAsExceptionLogAfterNextStart() throws Exception {
        // The thread dies with an uncaught exception; calling initialize again plays a next start,
        // which must send an Exception log whose crashdumps hold the stack trace and time.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash " + marker);
        });
        crashing.start();
        crashing.join();

        NXLog.getInstance().initialize(RuntimeEnvironment.getApplication());
        JsonObject exception = waitForEntry(e -> type(e).equals("Exception")
                && body(e).toString().contains("crash " + marker));
        JsonObject dump = body(exception).getAsJsonArray("crashdumps").get(0).getAsJsonObject();
        assertTrue(dump.get("stacktrace").getAsString().contains("IllegalStateException"));
        assertNotNull(dump.get("occurredtime"));
    }

    @Test
    public void logsBeyondStorageLimitAreDroppedOldestFirstAndCounted() throws Exception {
        NxDatabase database = NxDatabase.getInstance(RuntimeEnvironment.getApplication());
        AnalyticsRoutes.setAvailable(server, false);
        // Popping the summary first clears counters left by earlier logs, so the counts below
        // cover only these five.
        database.popSummaryInfo();
        database.setStorageLimitCount(3);
        try {
            String type = "LimitType_" + marker;
            for (int i = 1; i <= 5; i++) {
                NXLog.getInstance().enqueueLog(type, "{\"i\":" + i + "}");
            }
            // Logs of other parts of the app may be stored around these; only the newest 3 rows stay.
            CountDownLatch handled = new CountDownLatch(1);
            // The runnable is posted after the five enqueues; an Android Handler runs messages
            // posted for the same time in order, so its countdown means they were handled.
            NxMsgHandlerThread.getInstance().getNxMsgHandler().post(handled::countDown);
            waitUntil(() -> handled.getCount() == 0 && storedRows() <= 3);
            List<Integer> kept = new ArrayList<>();
            try (Cursor cursor = database.getReadableDatabase().rawQuery(
                    "SELECT contents FROM log WHERE log_type = ? ORDER BY log_id", new String[]{type})) {
                while (cursor.moveToNext()) {
                    kept.add(body(com.google.gson.JsonParser.parseString(cursor.getString(0)).getAsJsonObject())
                            .get("i").getAsInt());
                }
            }
            List<Integer> newest = new ArrayList<>();
            // Expected ids are the last kept.size() of 1 to 5, so 3 kept rows give [3, 4, 5] and 2
            // give [4, 5].
            for (int i = 6 - kept.size(); i <= 5; i++) {
                newest.add(i);
            }
            assertEquals(newest, kept);
            java.util.Map<String, Object> summary = database.popSummaryInfo();
            // Summary counts: 5 requested, 5 minus the kept count deleted, and once the collector
            // is back, the kept count sent.
            assertEquals(5 - kept.size(), logTypeCount(summary, "deleted_messages", type));
            assertEquals(5, logTypeCount(summary, "requested_messages", type));

            AnalyticsRoutes.setAvailable(server, true);
            waitUntil(() -> storedRows() == 0);
            assertEquals(kept.size(), logTypeCount(database.popSummaryInfo(), "sent_messages", type));
        } finally {
            // Restores the storage limit even when an assertion fails.
            database.setStorageLimitCount(1000);
        }
    }

    @SuppressWarnings("unchecked")
    private static int logTypeCount(java.util.Map<String, Object> summary, String key, String type) {
        assertNotNull(summary);
        java.util.Map<String, Object> part = (java.util.Map<String, Object>) summary.get(key);
        if (part == null) {
            return 0;
        }
        Integer count = ((java.util.Map<String, Integer>) part.get("logtypes")).get(type);
        return count == null ? 0 : count;
    }

    private int storedRows() {
        NxDatabase database = NxDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM log WHERE contents LIKE ?", new String[]{"%" + marker + "%"})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private boolean hasMarker(JsonObject entry) {
        return body(entry).toString().contains(marker);
    }

    private static String type(JsonObject entry) {
        // Entries without a type become an empty string, so predicates can call equals on it.
        return entry.has("type") ? entry.get("type").getAsString() : "";
    }

    private static JsonObject body(JsonObject entry) {
        return entry.getAsJsonObject("body");
    }

    private List<JsonObject> entries(Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        // Flattens every batch the collector received into its entries, refused batches included.
        for (JsonElement batch : server.received(AnalyticsRoutes.COLLECTOR_PATH)) {
            for (JsonElement entry : batch.getAsJsonArray()) {
                if (filter.test(entry.getAsJsonObject())) {
                    found.add(entry.getAsJsonObject());
                }
            }
        }
        return found;
    }

    private JsonObject waitForEntry(Predicate<JsonObject> filter) {
        waitUntil(() -> !entries(filter).isEmpty());
        List<JsonObject> found = entries(filter);
        // Exactly one match; a log delivered twice fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // The condition is checked before the timeout, and each round idles the main looper and
        // then sleeps.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
