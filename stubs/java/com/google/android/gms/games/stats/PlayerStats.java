// Stand-in for com.google.android.gms.games.stats.PlayerStats (games library, v1).
package com.google.android.gms.games.stats;

public interface PlayerStats {

    float UNSET_PERCENTILE = -1.0f;

    float getAverageSessionLength();

    int getDaysSinceLastPlayed();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();
}
