// Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScore (games library, v1).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {

    /**
     * The library defines these on LeaderboardVariant instead.
     */
    int TIME_SPAN_WEEKLY = 1;
    int TIME_SPAN_ALL_TIME = 2;

    int COLLECTION_PUBLIC = 0;

    String getDisplayRank();

    String getDisplayScore();

    long getRank();

    long getRawScore();

    String getScoreHolderDisplayName();

    String getScoreTag();

    long getTimestampMillis();

    Player getScoreHolder();
}
