// Stand-in for com.google.android.gms.games.PlayerStatsClient (games library, v1): statistics worked out from
// the player's sessions (a session runs from a sign-in to the last call made with it).
package com.google.android.gms.games;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public class PlayerStatsClient {

    private final Games.PlayerRecord player;

    PlayerStatsClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        return Games.call(player, p -> {
            long playedMillis = p.closedSessionsMillis + (p.lastActivity - p.sessionStart);
            float averageMinutes = playedMillis / (float) TimeUnit.MINUTES.toMillis(1) / p.sessions;
            int days = p.lastPlayedBeforeSession == 0 ? 0
                    : (int) TimeUnit.MILLISECONDS.toDays(p.sessionStart - p.lastPlayedBeforeSession);
            return new AnnotatedData<PlayerStats>(new Stats(averageMinutes, days, p.sessions));
        });
    }

    /**
     * No purchases go through the game service, so purchases are 0 and spending has no percentile;
     * the service compares no players, so sessions have none either.
     */
    private static final class Stats implements PlayerStats {
        private final float averageSessionLength;
        private final int daysSinceLastPlayed;
        private final int numberOfSessions;

        Stats(float averageSessionLength, int daysSinceLastPlayed, int numberOfSessions) {
            this.averageSessionLength = averageSessionLength;
            this.daysSinceLastPlayed = daysSinceLastPlayed;
            this.numberOfSessions = numberOfSessions;
        }

        @Override
        public float getAverageSessionLength() {
            return averageSessionLength;
        }

        @Override
        public int getDaysSinceLastPlayed() {
            return daysSinceLastPlayed;
        }

        @Override
        public int getNumberOfPurchases() {
            return 0;
        }

        @Override
        public int getNumberOfSessions() {
            return numberOfSessions;
        }

        @Override
        public float getSessionPercentile() {
            return UNSET_PERCENTILE;
        }

        @Override
        public float getSpendPercentile() {
            return UNSET_PERCENTILE;
        }
    }
}
