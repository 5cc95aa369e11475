// Stand-in for com.google.android.gms.games.PlayersClient (games library, v1): the signed-in account's player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {

    private final Games.PlayerRecord player;

    PlayersClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public Task<Player> getCurrentPlayer() {
        return Games.call(player, p -> p);
    }
}
