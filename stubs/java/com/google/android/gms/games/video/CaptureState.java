// Stand-in for com.google.android.gms.games.video.CaptureState (games library, v1).
package com.google.android.gms.games.video;

/**
 * The library's also reports isCapturing.
 */
public final class CaptureState {

    private final boolean overlayVisible;

    public CaptureState(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
