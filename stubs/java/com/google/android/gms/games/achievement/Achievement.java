// Stand-in for com.google.android.gms.games.achievement.Achievement (games library, v1).
package com.google.android.gms.games.achievement;

/**
 * Fewer getters than the library's, e.g. no getDescription.
 */
public interface Achievement {

    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    String getName();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();
}
