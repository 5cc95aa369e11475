// Stand-in for com.google.android.gms.games.GamesClient (games library, v1): keeps the view popups anchor to.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {

    private final Games.PlayerRecord player;

    GamesClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public Task<Void> setViewForPopups(View view) {
        return Games.call(player, p -> {
            p.popupView = view;
            return null;
        });
    }
}
