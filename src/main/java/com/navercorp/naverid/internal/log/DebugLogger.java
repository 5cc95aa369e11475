/*
 * Writes verbose, debug and error messages to the platform log, with the stored prefix joined to
 * the front of each tag.
 */
package com.navercorp.naverid.internal.log;

import android.util.Log;

class DebugLogger implements ILogger {

    /**
     * Null until setPrefix runs, so tags then begin with the text null.
     */
    private String prefix;

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void v(String tag, String text) {
        Log.v(prefix + tag, text);
    }

    @Override
    public void d(String tag, String text) {
        Log.d(prefix + tag, text);
    }

    @Override
    public void e(String tag, String text) {
        Log.e(prefix + tag, text);
    }
}
