// Stand-in for com.google.android.gms.games.leaderboard.ScoreSubmissionData (games library, v1); its contents
// are not read.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
}
