// Stand-in for com.google.android.gms.games.LeaderboardsClient (games library, v1): scores kept in memory per
// leaderboard; a player's entry is the best score in the time span asked for, ranked among the other players'
// best scores (higher is better).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {

    static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    private final Games.PlayerRecord player;

    LeaderboardsClient(Games.PlayerRecord player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        return Games.call(player, p -> {
            List<Games.Submission> scores = Games.submissions.get(leaderboardId);
            if (scores == null) {
                scores = new ArrayList<>();
                Games.submissions.put(leaderboardId, scores);
            }
            scores.add(new Games.Submission(p, score, System.currentTimeMillis()));
            // Empty here; the library's submission data reports, for each time span, whether the
            // score set a new best.
            return new ScoreSubmissionData();
        });
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Games.call(player, p -> new Intent(ACTION_VIEW_LEADERBOARD_SCORES).putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.call(player, p -> new Intent(ACTION_VIEW_LEADERBOARDS));
    }

    /**
     * Null data when the player has no score in the span. Any collection other than the public one holds
     * the player alone, as the service keeps no friends.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        return Games.call(player, p -> {
            long since = spanStart(span);
            Map<Games.PlayerRecord, Games.Submission> best = new HashMap<>();
            List<Games.Submission> scores = Games.submissions.get(leaderboardId);
            for (Games.Submission submission : scores == null ? new ArrayList<Games.Submission>() : scores) {
                if (submission.timestampMillis < since || (collection != LeaderboardScore.COLLECTION_PUBLIC && submission.player != p)) {
                    continue;
                }
                Games.Submission current = best.get(submission.player);
                // Higher always wins here, whereas the library follows each leaderboard's
                // configured sort order, which can favour lower scores.
                if (current == null || submission.score > current.score) {
                    best.put(submission.player, submission);
                }
            }
            Games.Submission mine = best.get(p);
            if (mine == null) {
                return new AnnotatedData<LeaderboardScore>(null);
            }
            long rank = 1;
            for (Games.Submission other : best.values()) {
                rank += other.score > mine.score ? 1 : 0;
            }
            return new AnnotatedData<LeaderboardScore>(new Score(mine, rank));
        });
    }

    /** Start of the span: all time, this week, or else today. */
    private static long spanStart(int span) {
        if (span == LeaderboardScore.TIME_SPAN_ALL_TIME) {
            return 0;
        }
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardScore.TIME_SPAN_WEEKLY) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        }
        return start.getTimeInMillis();
    }

    private static final class Score implements LeaderboardScore {
        private final Games.Submission submission;
        private final long rank;

        Score(Games.Submission submission, long rank) {
            this.submission = submission;
            this.rank = rank;
        }

        @Override
        public String getDisplayRank() {
            return NumberFormat.getIntegerInstance().format(rank);
        }

        @Override
        public String getDisplayScore() {
            return NumberFormat.getIntegerInstance().format(submission.score);
        }

        @Override
        public long getRank() {
            return rank;
        }

        @Override
        public long getRawScore() {
            return submission.score;
        }

        @Override
        public String getScoreHolderDisplayName() {
            return submission.player.getDisplayName();
        }

        @Override
        public String getScoreTag() {
            // Always null here, as submissions take no tag; the library returns the tag given with
            // submitScore.
            return null;
        }

        @Override
        public long getTimestampMillis() {
            return submission.timestampMillis;
        }

        @Override
        public Player getScoreHolder() {
            return submission.player;
        }
    }
}
