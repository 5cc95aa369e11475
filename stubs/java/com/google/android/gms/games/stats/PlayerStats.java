// Stand-in for the player statistics type of the Play Games services v1 library (not served by Maven Central).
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
