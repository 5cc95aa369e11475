// Stand-in for the score submission result of the Play Games services v1 library (its contents are not read).
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
}
