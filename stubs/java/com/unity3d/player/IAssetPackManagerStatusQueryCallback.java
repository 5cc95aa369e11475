// Stand-in for the Unity player's asset pack status callback (Unity's player classes are not available here).
package com.unity3d.player;

public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
