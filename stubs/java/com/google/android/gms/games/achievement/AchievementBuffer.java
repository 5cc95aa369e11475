// Stand-in for com.google.android.gms.games.achievement.AchievementBuffer (games library, v1): a loaded list of
// achievements that close() releases.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {

    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements == null ? Collections.<Achievement>emptyIterator() : achievements.iterator();
    }

    /**
     * Library buffers also offer get(int) and getCount().
     */
    public void close() {
        achievements = null;
    }
}
