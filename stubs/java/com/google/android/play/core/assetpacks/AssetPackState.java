// Stand-in for Play Core's asset pack state (com.google.android.play:core). Status and error values follow the
// library's documented AssetPackStatus / AssetPackErrorCode numbers.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long totalBytesToDownload;
    private final long bytesDownloaded;

    AssetPackState(String name, int status, int errorCode, long totalBytesToDownload, long bytesDownloaded) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.totalBytesToDownload = totalBytesToDownload;
        this.bytesDownloaded = bytesDownloaded;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * From downloaded bytes here (50 of 200 gives 25); the library reports the transfer step's own
     * progress.
     */
    public int transferProgressPercentage() {
        return totalBytesToDownload == 0 ? 0 : (int) (bytesDownloaded * 100 / totalBytesToDownload);
    }
}
