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
        NxMsgHandlerThread.getInstance().getNxMsgHandler().post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        Thread.sleep(1500);
        database.getBulkLog();
        database.getLogIds();

        database.insertTimeDiff(5000);
        long logKey = database.getLatestLogKey();
        SQLiteDatabase db = database.getWritableDatabase();
        String insertEmpty = "INSERT INTO log (contents, log_time, log_key, log_type, is_nxlog_type) VALUES (NULL, 1000, ?, 'Empty', 1)";
        db.execSQL(insertEmpty, new Object[]{logKey});
        database.insertLog("{\"createdate\":\"YYYY-MM-DDTHH:MM:SS.SSSZ\",\"timesync\":\"XXXXX\",\"type\":\"Kept\"}",
                logKey, 1000, "Kept", true);
        try {
            assertEquals(2, database.loadNxLogInfo(logKey, 100));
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
            while (!server.received(AnalyticsRoutes.COLLECTOR_PATH).toString().contains(marker)) {
                Thread.sleep(100);
            }
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "log", "log_key = ?", new String[]{String.valueOf(logKey)}));
        } finally {
            db.execSQL("DELETE FROM log WHERE log_key = ?", new Object[]{logKey});
            database.deleteLogKey(logKey);
            server.stop();
        }
    }
}
