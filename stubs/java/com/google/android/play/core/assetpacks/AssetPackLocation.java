// Stand-in for Play Core's asset pack location (com.google.android.play:core).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
