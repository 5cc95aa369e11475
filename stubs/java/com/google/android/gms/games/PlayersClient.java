// Stand-in for the players client of the Play Games services v1 library: the signed-in account's player.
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
