package com.navercorp.naverid.internal.log;

import android.util.Log;

/**
 * Release variant of ILogger: only e reaches logcat; v and d are dropped.
 */
class RealLogger implements ILogger {

    private String prefix;

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void v(String tag, String text) {
        /*
        Not support logging in the release version.
         */
    }

    @Override
    public void d(String tag, String text) {
        /*
        Not support logging in the release version.
         */
    }

    @Override
    public void e(String tag, String text) {
        Log.e(prefix + tag, text);
    }
}
