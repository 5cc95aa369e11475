package com.callalin.nexonanalyticssdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.callalin.nexonanalyticssdk.core.NxMsgHandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.callalin.npaccount.stats.NXLog;

@RunWith(RobolectricTestRunner.class)
public class NxDatabaseTest {

    @After
    public void tearDown() {
        // A new start brings the sender back.
        NXLog.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test(timeout = 20000)
    public void rowWithoutContentsIsSkippedAndTheBatchBuiltFromTheRest() throws Exception {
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
        db.execSQL("INSERT INTO log (contents, log_time, log_key, log_type, is_nxlog_type) VALUES (NULL, 1000, ?, 'Empty', 1)",
                new Object[]{logKey});
        database.insertLog("{\"createdate\":\"YYYY-MM-DDTHH:MM:SS.SSSZ\",\"timesync\":\"XXXXX\",\"type\":\"Kept\"}",
                logKey, 1000, "Kept", true);
        try {
            assertEquals(2, database.loadNxLogInfo(logKey, 100));
            assertEquals("[{\"createdate\":\"1970-01-01T00:00:06.000Z\",\"timesync\":\"false\",\"type\":\"Kept\"}]",
                    database.getBulkLog());
            assertEquals(1, database.getBulkNxLogType().size());
            assertEquals(1, database.deleteLog(database.getLogIds()));
        } finally {
            db.execSQL("DELETE FROM log WHERE log_key = ?", new Object[]{logKey});
            assertTrue(database.deleteLogKey(logKey));
        }
    }
}
