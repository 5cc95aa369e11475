// Stand-in for com.google.android.gms.games.VideosClient (games library, v1): the capture overlay counts as
// shown once its intent is handed out, until the player's next sign-in.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;

public class VideosClient {

    static final String ACTION_SHOW_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_CAPTURE_OVERLAY";

    private final Games.PlayerRecord player;

    VideosClient(Games.PlayerRecord player) {
        this.player = player;
    }

    /** Screen capture needs the platform's media projection (API 21). */
    public Task<Boolean> isCaptureSupported() {
        return Games.call(player, p -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public Task<CaptureState> getCaptureState() {
        return Games.call(player, p -> new CaptureState(p.overlayVisible));
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Games.call(player, p -> {
            p.overlayVisible = true;
            return new Intent(ACTION_SHOW_CAPTURE_OVERLAY).putExtra("playerId", p.playerId);
        });
    }
}
