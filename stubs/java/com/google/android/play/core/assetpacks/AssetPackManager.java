// Stand-in for Play Core's asset pack manager (com.google.android.play:core); only the members AssetPackWrapperImpl
// calls.
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import java.util.List;

public interface AssetPackManager {
    void registerListener(AssetPackStateUpdateListener listener);

    void unregisterListener(AssetPackStateUpdateListener listener);

    Task<AssetPackStates> fetch(List<String> packNames);

    AssetPackStates cancel(List<String> packNames);

    Task<AssetPackStates> getPackStates(List<String> packNames);

    Task<Void> removePack(String packName);

    AssetPackLocation getPackLocation(String packName);

    Task<Integer> showCellularDataConfirmation(Activity activity);
}
