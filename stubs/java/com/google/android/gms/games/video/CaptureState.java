// Stand-in for the screen capture state of the Play Games services v1 library.
package com.google.android.gms.games.video;

public final class CaptureState {

    private final boolean overlayVisible;

    public CaptureState(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
