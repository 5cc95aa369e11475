// Stand-in for com.google.android.gms.games.AchievementsClient (games library, v1): unlocks and step changes of
// the signed-in player's achievements in memory; the plain calls drop their failures, as the library's do.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {

    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Games.PlayerRecord player;

    AchievementsClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> unlockImmediate(String id) {
        return Games.call(player, p -> {
            p.achievement(id).unlock();
            return null;
        });
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /** Reports whether the achievement is unlocked now. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return Games.call(player, p -> {
            Games.AchievementRecord achievement = p.achievement(id);
            return achievement.reachSteps(achievement.currentSteps + Math.max(0, numSteps));
        });
    }

    public void setSteps(String id, int numSteps) {
        setStepsImmediate(id, numSteps);
    }

    /** Reports whether the achievement is unlocked now. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        return Games.call(player, p -> p.achievement(id).reachSteps(numSteps));
    }

    /** A copy of every achievement as it stands; hidden ones included. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Games.call(player, p -> {
            List<Achievement> copies = new ArrayList<>();
            for (Games.AchievementRecord achievement : p.achievements.values()) {
                copies.add(achievement.copy());
            }
            return new AnnotatedData<>(new AchievementBuffer(copies));
        });
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.call(player, p -> new Intent(ACTION_VIEW_ACHIEVEMENTS).putExtra("playerId", p.playerId));
    }
}
