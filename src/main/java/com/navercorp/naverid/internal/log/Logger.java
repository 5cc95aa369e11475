package com.navercorp.naverid.internal.log;

/**
 * Static facade over one ILogger. It starts as RealLogger, which drops verbose and debug output,
 * until setForceLogging swaps it.
 */
public class Logger {

    private static ILogger instance;

    /**
     * Synchronized so concurrent first calls create only one RealLogger.
     */
    public static synchronized ILogger getInstance() {
        if (instance == null) {
            instance = new RealLogger();
        }
        return instance;
    }

    public static void setPrefix(String prefix) {
        getInstance().setPrefix(prefix);
    }

    /**
     * Replaces the logger outright, so any prefix set before is not carried over. Call setPrefix
     * again after this.
     */
    public static void setForceLogging(boolean shouldLog) {
        instance = shouldLog ? new DebugLogger() : new RealLogger();
    }

    public static void d(String tag, String text) {
        getInstance().d(tag, text);
    }

    /**
     * Info has no level of its own in ILogger and goes out as verbose.
     */
    public static void i(String tag, String text) {
        getInstance().v(tag, text);
    }

    public static void e(String tag, String text) {
        getInstance().e(tag, text);
    }

    /**
     * A null exception logs a fixed text instead of failing on the message lookup, and one without
     * a message logs its class name, since the platform log refuses a null message.
     */
    private static String getExceptionMessage(Exception e) {
        if (e == null) {
            return "Unknown Exception!";
        } else if (e.getLocalizedMessage() == null) {
            return e.toString();
        } else {
            return e.getLocalizedMessage();
        }
    }

    public static void e(String tag, Exception e) {
        getInstance().e(tag, getExceptionMessage(e));
    }
}
