// Stand-in for Play Core's asset pack manager factory (com.google.android.play:core): hands out one
// LocalAssetPackManager per process.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalAssetPackManager(context.getApplicationContext());
        }
        return instance;
    }
}
