/*
 * Logging contract: a settable tag prefix plus verbose, debug and error levels.
 */
package com.navercorp.naverid.internal.log;

interface ILogger {
    void setPrefix(String prefix);

    void v(String tag, String text);

    void d(String tag, String text);

    void e(String tag, String text);
}
