/*
 * Drives the static Logger through its shared global state in one fixed sequence, and reads the
 * output back from Robolectric's ShadowLog by tag. Each tag is the prefix joined to the given tag.
 * The order of the steps matters: each one depends on the force-logging flag and the prefix left
 * by the step before.
 */
package com.navercorp.naverid.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void releaseLoggerDropsDebugUntilLoggingIsForced() {
        Logger.setForceLogging(false);
        Logger.setPrefix("NID_");
        Logger.d("Login", "hidden");
        Logger.i("Login", "hidden too");
        Logger.e("Login", (Exception) null);
        assertEquals(1, ShadowLog.getLogsForTag("NID_Login").size());
        // With forcing off, only the error line is written, and a null exception is logged as the
        // fixed text "Unknown Exception!".
        assertEquals("Unknown Exception!", ShadowLog.getLogsForTag("NID_Login").get(0).msg);

        Logger.setForceLogging(true);
        Logger.d("Login", "shown without the old prefix");
        // The tag "nullLogin" shows the prefix is null once forcing is switched on, which is why
        // it is set again below.
        assertTrue(ShadowLog.getLogsForTag("nullLogin").get(0).msg.contains("shown"));

        Logger.setPrefix("NID_");
        Logger.i("Login", "info goes out as verbose");
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("NID_Login").get(1);
        // Index 1 because the error from the first block is entry 0 under this tag; an info call
        // is expected at VERBOSE level.
        assertEquals(android.util.Log.VERBOSE, last.type);

        // An exception without a message still logs a text: the platform's log refuses null.
        Logger.e("Login", new IllegalStateException());
        assertEquals("java.lang.IllegalStateException", ShadowLog.getLogsForTag("NID_Login").get(2).msg);
    }
}
