/*
 * Exercises NxDatabase directly in three ways: rows whose contents are NULL, number formatting
 * under a locale with non-ASCII digits, and an upgrade from tables that lack needed columns. The
 * first test stops the NxMsgHandlerThread scheduler so nothing else reads the batch buffers. It
 * then starts sending again through NXLog.initialize and waits until a marker log reaches the
 * server's collector path. tearDown calls initialize again so the sender is running for later
 * tests even when a test stopped it.
 */
package com.callalin.nexonanalyticssdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.nexonanalyticssdk.core.NxMsgHandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.callalin.npaccount.stats.NXLog;
import stubserver.AnalyticsRoutes;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NxDatabaseTest {

    @After
    public void tearDown() {
        // A new start brings the sender back.
        NXLog.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test(timeout = 40000)
    public void rowsWithoutContentsGoWithTheirBatchAndTheSenderGoesOn() throws Exception {
        PlatformServer server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        NxDatabase database = NxDatabase.getInstance(RuntimeEnvironment.getApplication());
        // No sender may read the batch buffers meanwhile: stop it and let a running batch end.
        NxMsgHandlerThread.getInstance().stopScheduler();
        CountDownLatch handled = new CountDownLatch(1);
        // The latch opens only when the handler reaches this task, which is after any message
        // queued ahead of it.
        NxMsgHandlerThread.getInstance().getNxMsgHandler().post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        Thread.sleep(1500);
        database.getBulkLog();
        database.getLogIds();

        // insertTimeDiff creates a log key with a time difference of 5000, and getLatestLogKey
        // returns that key for the rows below.
        database.insertTimeDiff(5000);
        long logKey = database.getLatestLogKey();
        SQLiteDatabase db = database.getWritableDatabase();
        // Raw SQL is used so the contents column can be set to NULL.
        String insertEmpty = "INSERT INTO log (contents, log_time, log_key, log_type, is_nxlog_type) VALUES (NULL, 1000, ?, 'Empty', 1)";
        db.execSQL(insertEmpty, new Object[]{logKey});
        database.insertLog("{\"createdate\":\"YYYY-MM-DDTHH:MM:SS.SSSZ\",\"timesync\":\"XXXXX\",\"type\":\"Kept\"}",
                logKey, 1000, "Kept", true);
        try {
            // loadNxLogInfo counts both rows, including the NULL one, but only the kept row
            // reaches the bulk text and the type list. deleteLog then removes both ids, so the
            // empty row leaves together with its batch.
            assertEquals(2, database.loadNxLogInfo(logKey, 100));
            // The placeholders in the kept row are filled from its log_time plus the key's time
            // difference: 1000 + 5000 = 6000 ms, written as 00:00:06.000. timesync becomes false.
            assertEquals("[{\"createdate\":\"1970-01-01T00:00:06.000Z\",\"timesync\":\"false\",\"type\":\"Kept\"}]",
                    database.getBulkLog());
            assertEquals(1, database.getBulkNxLogType().size());
            assertEquals(2, database.deleteLog(database.getLogIds()));

            // A key left with only such a row: the sender, started again, gets past it and
            // delivers the next log.
            db.execSQL(insertEmpty, new Object[]{logKey});
            NXLog.getInstance().initialize(RuntimeEnvironment.getApplication());
            String marker = UUID.randomUUID().toString();
            assertTrue(NXLog.getInstance().sendNXLog("AfterEmpty", "{\"marker\":\"" + marker + "\"}"));
            // This loop has no bound of its own; the 40 second test timeout ends it if the marker
            // never arrives.
            while (!server.received(AnalyticsRoutes.COLLECTOR_PATH).toString().contains(marker)) {
                Thread.sleep(100);
            }
            // No row is left under the key, which shows the sender dropped the NULL row on the
            // way.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "log", "log_key = ?", new String[]{String.valueOf(logKey)}));
        } finally {
            // Runs even when an assertion fails: it deletes the test rows and the key, and stops
            // the server so the port is freed.
            db.execSQL("DELETE FROM log WHERE log_key = ?", new Object[]{logKey});
            database.deleteLogKey(logKey);
            server.stop();
        }
    }

    @Test
    public void queriesKeepAsciiDigitsWhateverTheDefaultLocale() throws Exception {
        NxDatabase database = NxDatabase.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = database.getWritableDatabase();
        Locale saved = Locale.getDefault();
        // Arabic formats numbers with its own digits.
        Locale.setDefault(new Locale("ar"));
        try {
            // The key -7 is then looked up with ASCII "-7". A count of 1 shows the insert did not
            // write the key in the locale's digits.
            database.insertLog("{}", -7, 1000, "LocaleCheck", false);
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "log", "log_key = ?", new String[]{"-7"}));
        } finally {
            // Restoring the default locale in finally keeps the Arabic locale from leaking into
            // other tests.
            Locale.setDefault(saved);
            db.execSQL("DELETE FROM log WHERE log_key = ?", new Object[]{-7});
        }
    }

    @Test
    public void anUpgradeThatCannotReadTheOldTablesMakesThemAnew() {
        NxDatabase database = NxDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Version 4 tables that the rebuild can't read: log_common_info has no base_time.
        SQLiteDatabase unreadable = SQLiteDatabase.create(null);
        unreadable.execSQL("CREATE TABLE log_common_info(log_key INTEGER PRIMARY KEY AUTOINCREMENT, time_sync INTEGER DEFAULT 0)");
        unreadable.execSQL("CREATE TABLE log(log_id INTEGER PRIMARY KEY AUTOINCREMENT, contents TEXT, log_key INTEGER)");
        // onUpgrade from 4 to 5 must not throw on these tables. The inserts after it name columns
        // the old tables lacked, such as time_diff, log_type and is_nxlog_type, so they succeed
        // only if the tables were created again.
        database.onUpgrade(unreadable, 4, 5);
        unreadable.execSQL("INSERT INTO log_common_info (time_diff) VALUES (?)", new Object[]{0});
        unreadable.execSQL("INSERT INTO log (contents, log_time, log_key, log_type, is_nxlog_type) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"{}", 0, 1, "T", 1});
        assertEquals(1, DatabaseUtils.queryNumEntries(unreadable, "log"));
        unreadable.close();
    }
}
