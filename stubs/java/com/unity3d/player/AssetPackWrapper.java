// Stand-in for the Unity player's asset pack wrapper interface (Unity's player classes are not available here);
// the members AssetPackWrapperImpl implements.
package com.unity3d.player;

import android.app.Activity;

public interface AssetPackWrapper {
    void cancelPacks(String[] packs);

    void monitorDownloads(String[] packs, IAssetPackManagerDownloadStatusCallback callback);

    void queryPackStatus(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void removePack(String packName);

    Object registerStatusListener(IAssetPackManagerDownloadStatusCallback callback);

    void unregisterListener(Object listener);

    String getPackPath(String packName);

    void showCellularDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);
}
