package com.callalin.core.android;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class: hands the attach and create steps to NXPApplicationManager.
 */
public class NXPToyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        NXPApplicationManager.getInstance().onAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NXPApplicationManager.getInstance().onCreate(this);
    }
}
