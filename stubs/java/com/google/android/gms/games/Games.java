// Stand-in for com.google.android.gms.games.Games (the games library, v1 client API, is not on the class path
// here): the client factories, and the game service's state kept in memory per signed-in account (player,
// sessions, achievements, capture overlay) plus the leaderboard scores of all players.
package com.google.android.gms.games;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Games {

    public static final Scope SCOPE_GAMES = new Scope("games");

    static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    /** The achievements the game defines: id, name, total steps (0 for a standard one), hidden at first. */
    private static final Object[][] ACHIEVEMENTS = {
            {"achievement_first_login", "First login", 0, false},
            {"achievement_ten_battles", "Ten battles", 10, false},
            {"achievement_secret_room", "Secret room", 0, true},
    };

    /**
     * Players, with their achievements and sessions, live only in this process, so all progress is
     * lost when it ends, unlike the game service, which keeps them with the account.
     */
    private static final Map<String, PlayerRecord> players = new HashMap<>();
    /** Leaderboard id to every score submitted to it, in order. */
    static final Map<String, List<Submission>> submissions = new HashMap<>();

    private Games() {
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(player(account));
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient(player(account));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(player(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(player(account));
    }

    public static VideosClient getVideosClient(Activity activity, GoogleSignInAccount account) {
        return new VideosClient(player(account));
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity, GoogleSignInAccount account) {
        return new PlayerStatsClient(player(account));
    }

    /**
     * The player of a signed-in account, created on its first use; null for an account that is not
     * (or no longer) signed in. A new sign-in of the account starts a new session.
     */
    private static synchronized PlayerRecord player(GoogleSignInAccount account) {
        if (account == null || !account.equals(GoogleSignIn.getLastSignedInAccount(null))) {
            return null;
        }
        String name = account.getAccount() != null ? account.getAccount().name : account.getId();
        PlayerRecord player = players.get(name);
        if (player == null) {
            player = new PlayerRecord(name, account);
            players.put(name, player);
        }
        player.touch(account, System.currentTimeMillis());
        return player;
    }

    /** Runs a call for a signed-in player; a signed-out one gets the sign-in-required failure. */
    static <T> Task<T> call(PlayerRecord player, Call<T> call) {
        if (player == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
        }
        // The call runs at once under the class lock and the task is already complete on return,
        // whereas the library's tasks finish later, after the service answers.
        try {
            synchronized (Games.class) {
                return Tasks.forResult(call.run(player));
            }
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }

    interface Call<T> {
        T run(PlayerRecord player) throws ApiException;
    }

    static final class PlayerRecord implements Player {
        final String playerId;
        final String displayName;
        final Uri imageUri;
        final Map<String, AchievementRecord> achievements = new LinkedHashMap<>();
        boolean overlayVisible;
        GoogleSignInAccount sessionAccount;
        int sessions;
        long sessionStart;
        long lastActivity;
        long closedSessionsMillis;
        long lastPlayedBeforeSession;

        PlayerRecord(String name, GoogleSignInAccount account) {
            // The id is made from the account name, so one account always gets the same id here,
            // while the service assigns player ids itself.
            long digits = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
            this.playerId = String.format("g%020d", digits);
            int at = name.indexOf('@');
            // The name comes from the account or from the text before '@', while the service shows
            // the player's games profile name instead.
            this.displayName = account.getDisplayName() != null ? account.getDisplayName() : (at > 0 ? name.substring(0, at) : name);
            this.imageUri = account.getPhotoUrl();
            for (Object[] definition : ACHIEVEMENTS) {
                AchievementRecord achievement = new AchievementRecord((String) definition[0], (String) definition[1],
                        (Integer) definition[2], (Boolean) definition[3]);
                achievements.put(achievement.id, achievement);
            }
        }

        void touch(GoogleSignInAccount account, long now) {
            if (account != sessionAccount) {
                if (sessionAccount != null) {
                    closedSessionsMillis += lastActivity - sessionStart;
                    lastPlayedBeforeSession = lastActivity;
                }
                sessionAccount = account;
                sessions++;
                sessionStart = now;
                overlayVisible = false;
            }
            lastActivity = now;
        }

        AchievementRecord achievement(String id) throws ApiException {
            AchievementRecord achievement = achievements.get(id);
            if (achievement == null) {
                throw new ApiException(new Status(STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id));
            }
            return achievement;
        }

        @Override
        public String getPlayerId() {
            return playerId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getIconImageUri() {
            // Both image getters return the account photo, which may be null, while the service
            // gives the player's own icon and a separate high-resolution image.
            return imageUri;
        }

        @Override
        public Uri getHiResImageUri() {
            return imageUri;
        }
    }

    static final class AchievementRecord implements Achievement {
        final String id;
        final String name;
        final int totalSteps;
        int state;
        int currentSteps;

        AchievementRecord(String id, String name, int totalSteps, boolean hidden) {
            this.id = id;
            this.name = name;
            this.totalSteps = totalSteps;
            this.state = hidden ? STATE_HIDDEN : STATE_REVEALED;
        }

        AchievementRecord copy() {
            AchievementRecord copy = new AchievementRecord(id, name, totalSteps, false);
            copy.state = state;
            copy.currentSteps = currentSteps;
            return copy;
        }

        void unlock() {
            state = STATE_UNLOCKED;
            currentSteps = totalSteps;
        }

        /** Moves the steps forward to the given count (never back) and unlocks at the total. */
        boolean reachSteps(int steps) throws ApiException {
            if (getType() != TYPE_INCREMENTAL) {
                throw new ApiException(new Status(STATUS_ACHIEVEMENT_NOT_INCREMENTAL, "Achievement " + id + " is not incremental"));
            }
            if (state == STATE_UNLOCKED) {
                return true;
            }
            currentSteps = Math.max(currentSteps, Math.min(totalSteps, steps));
            state = currentSteps >= totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
            return state == STATE_UNLOCKED;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getType() {
            return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentSteps() {
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            return totalSteps;
        }
    }

    static final class Submission {
        final PlayerRecord player;
        final long score;
        final long timestampMillis;

        Submission(PlayerRecord player, long score, long timestampMillis) {
            this.player = player;
            this.score = score;
            this.timestampMillis = timestampMillis;
        }
    }
}
