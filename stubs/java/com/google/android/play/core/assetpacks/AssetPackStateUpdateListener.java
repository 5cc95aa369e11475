// Stand-in for Play Core's asset pack state listener (com.google.android.play:core). Its update carries an
// AssetPackState; the parameter is typed Object as AssetPackWrapperImpl implements it.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(Object state);
}
