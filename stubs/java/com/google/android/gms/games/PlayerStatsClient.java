// Stand-in for com.google.android.gms.games.PlayerStatsClient (games library, v1): statistics worked out from
// the sessions the service has seen (a session runs from a sign-in to the last call made with it).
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
            int others = 0;
            int fewer = 0;
            for (Games.PlayerRecord other : Games.allPlayers()) {
                if (other != p) {
                    others++;
                    fewer += other.sessions < p.sessions ? 1 : 0;
                }
            }
            float sessionPercentile = others == 0 ? PlayerStats.UNSET_PERCENTILE : fewer / (float) others;
            return new AnnotatedData<PlayerStats>(new Stats(averageMinutes, days, p.sessions, sessionPercentile));
        });
    }

    /** No purchases go through the game service, so purchases are 0 and spending has no percentile. */
    private static final class Stats implements PlayerStats {
        private final float averageSessionLength;
        private final int daysSinceLastPlayed;
        private final int numberOfSessions;
        private final float sessionPercentile;

        Stats(float averageSessionLength, int daysSinceLastPlayed, int numberOfSessions, float sessionPercentile) {
            this.averageSessionLength = averageSessionLength;
            this.daysSinceLastPlayed = daysSinceLastPlayed;
            this.numberOfSessions = numberOfSessions;
            this.sessionPercentile = sessionPercentile;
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
            return sessionPercentile;
        }

        @Override
        public float getSpendPercentile() {
            return UNSET_PERCENTILE;
        }
    }
}
