// Stand-in for the Unity player's asset pack download callback (Unity's player classes are not available here).
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
