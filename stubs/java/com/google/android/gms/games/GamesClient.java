// Stand-in for com.google.android.gms.games.GamesClient (games library, v1): popups are not drawn, so setting their
// view only needs a signed-in player.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {

    private final Games.PlayerRecord player;

    GamesClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public Task<Void> setViewForPopups(View view) {
        return Games.call(player, p -> null);
    }
}
