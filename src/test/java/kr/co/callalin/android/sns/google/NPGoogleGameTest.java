/*
 * Tests NPGoogleGame against a MainActivity built fresh for each test. Every result is gathered
 * into results through one NPAuthListener. Calls that open a screen are completed by answer. It
 * takes the intent the game started for a result, checks its request code and feeds a result back
 * through the activity, so the game is driven entirely through the activity-result path. login
 * runs the whole sign-in with an account-chooser reply and is where most tests start. Later steps
 * read JSON strings out of the result Bundle with Gson. tearDown resets the process-wide
 * application config, because one test installs a config without a game app id.
 */
package kr.co.callalin.android.sns.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.android.NXPContextInterface;
import com.callalin.core.android.NXPDefaultApplicationConfig;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.talesm.jp.MainActivity;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;

@RunWith(RobolectricTestRunner.class)
public class NPGoogleGameTest {

    /** One reported result. */
    private static final class Result {
        /**
         * 0 is success, as login asserts.
         */
        final int code;
        final String message;
        /**
         * May be null: the getFriends callback in the last test records its results without a
         * bundle.
         */
        final Bundle extra;

        Result(int code, String message, Bundle extra) {
            this.code = code;
            this.message = message;
            this.extra = extra;
        }
    }

    /** The settings with no game app id. */
    public static final class NoGameAppIdConfig extends NXPDefaultApplicationConfig {
        public NoGameAppIdConfig(NXPContextInterface contextInterface) {
            super(contextInterface);
        }

        /**
         * The empty id is the case the last test checks: every call is then expected to report the
         * same code and start no intent.
         */
        @Override
        public String getGoogleGameAppId() {
            return "";
        }
    }

    /**
     * Shared by listener and the getFriends callback; last() reads the newest entry, so tests tell
     * results apart only by order.
     */
    private final List<Result> results = new ArrayList<>();
    private final NPAuthListener listener = (code, message, extra) -> results.add(new Result(code, message, extra));
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The config is set back to null after each test, since one test replaces it with
        // NoGameAppIdConfig.
        NXPApplicationConfigManager.getInstance().setApplicationConfig(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Result last() {
        // Pending main-looper work runs first, so results delivered later are in the list. An
        // empty list then fails with a message instead of an index error.
        idle();
        assertFalse("no result reported", results.isEmpty());
        return results.get(results.size() - 1);
    }

    /** The intent last started for the request code, handed back to MainActivity with this result. */
    private void answer(int requestCode, int resultCode, Intent data) {
        idle();
        // Reading the started intent consumes it, so each one can be answered once; null means the
        // call started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(requestCode, started.requestCode);
        // Passing back the intent that was started lets Robolectric match it to the pending
        // request, so MainActivity's onActivityResult sees the same request code.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** Logs in through the sign-in intent, the account chooser answering with this account. */
    private NPGoogleGame login(String accountName) {
        NPGoogleGame game = new NPGoogleGame(activity);
        game.login(activity, listener);
        answer(NPGoogleGame.RC_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Result result = last();
        // Any failed sign-in stops the calling test here, before it uses the game.
        assertEquals(0, result.code);
        return game;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void loginReportsThePlayerAndLogoutDisconnects() {
        NPGoogleGame game = login("akane@example.com");
        Bundle extra = last().extra;
        assertEquals("akane", extra.getString("KEY_PERSON_NAME"));
        String playerId = extra.getString("KEY_ID");
        // The id must be "g" followed by exactly 20 digits; passing playerId as the message prints
        // the actual id on failure.
        assertTrue(playerId, playerId.matches("g\\d{20}"));
        assertTrue(game.isConnected());

        game.getUserInfo(activity, listener);
        // getUserInfo must return the same id that login reported.
        assertEquals(playerId, last().extra.getString("KEY_ID"));

        // Logging in again while connected answers at once.
        game.login(activity, listener);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), last().code);
        assertEquals(playerId, last().extra.getString("KEY_ID"));

        game.logout(activity, listener);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), last().code);
        assertFalse(game.isConnected());

        // After logout, both an activity-based call and getPlayerStats must report
        // GOOGLE_NOT_CONNECTED.
        game.loadAchievementData(activity, true, listener);
        assertEquals(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), last().code);
        game.getPlayerStats(false, listener);
        assertEquals(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), last().code);
    }

    @Test
    public void cancelledOrEmptySignInIsReported() {
        NPGoogleGame game = new NPGoogleGame(activity);
        game.login(activity, listener);
        // A cancelled sign-in screen is expected to report the raw code 90201, not a named error
        // code.
        answer(NPGoogleGame.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(90201, last().code);

        game.login(activity, listener);
        // The failure result code the sign-in screen can return is mapped to
        // GOOGLE_GAME_SIGN_IN_FAILED.
        answer(NPGoogleGame.RC_SIGN_IN, NPGoogleGame.CODE_GOOGLEGAME_SIGN_IN_FAILED, null);
        assertEquals(NXToyErrorCode.GOOGLE_GAME_SIGN_IN_FAILED.getCode(), last().code);

        // The chooser closed without an account: the player cannot be loaded.
        game.login(activity, listener);
        answer(NPGoogleGame.RC_SIGN_IN, Activity.RESULT_OK, new Intent());
        assertEquals(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), last().code);
        // The failed player load must leave the game signed out.
        assertFalse(game.isConnected());
    }

    @Test
    public void achievementChangesShowInLoadedData() {
        NPGoogleGame game = login("bunta@example.com");
        game.unlockAchievement(activity, "achievement_first_login");
        game.incrementAchievement(activity, "achievement_ten_battles", 3);
        // Setting 2 steps after an increment of 3 leaves the current steps at 3, as asserted
        // below, so this call does not lower progress.
        game.setStepsAchievement(activity, "achievement_ten_battles", 2);
        // The three calls above take no listener; idling lets their work finish before the data is
        // loaded.
        idle();

        game.loadAchievementData(activity, true, listener);
        // The data comes as a JSON string under KEY_ACH_LIST. Its "achievements" array holds one
        // object per achievement, found by achievementID.
        JsonArray list = json(last().extra.getString("KEY_ACH_LIST")).getAsJsonArray("achievements");
        JsonObject firstLogin = find(list, "achievement_first_login");
        assertEquals(Achievement.STATE_UNLOCKED, firstLogin.get("state").getAsInt());
        JsonObject battles = find(list, "achievement_ten_battles");
        assertEquals(Achievement.TYPE_INCREMENTAL, battles.get("type").getAsInt());
        // A partly done incremental achievement stays REVEALED at 3 of 10 steps.
        assertEquals(Achievement.STATE_REVEALED, battles.get("state").getAsInt());
        assertEquals(3, battles.get("currentSteps").getAsInt());
        assertEquals(10, battles.get("totalSteps").getAsInt());
        // This achievement was never touched, so it keeps its HIDDEN state.
        assertEquals(Achievement.STATE_HIDDEN, find(list, "achievement_secret_room").get("state").getAsInt());

        // Setting 8 and then adding 5 gives 13, which the assertions below expect capped at the
        // total of 10, with the state UNLOCKED.
        game.setStepsAchievementImmediate(activity, "achievement_ten_battles", 8, listener);
        assertEquals(0, last().code);
        game.incrementAchievementImmediate(activity, "achievement_ten_battles", 5, listener);
        assertEquals(0, last().code);
        // A HIDDEN achievement can be unlocked directly, without being revealed first.
        game.unlockAchievementImmediate(activity, "achievement_secret_room", listener);
        assertEquals(0, last().code);
        game.loadAchievementData(activity, false, listener);
        list = json(last().extra.getString("KEY_ACH_LIST")).getAsJsonArray("achievements");
        battles = find(list, "achievement_ten_battles");
        assertEquals(Achievement.STATE_UNLOCKED, battles.get("state").getAsInt());
        assertEquals(10, battles.get("currentSteps").getAsInt());
        assertEquals(Achievement.STATE_UNLOCKED, find(list, "achievement_secret_room").get("state").getAsInt());
    }

    @Test
    public void achievementErrorsReachTheListener() {
        NPGoogleGame game = login("chika@example.com");
        game.unlockAchievementImmediate(activity, "achievement_missing", listener);
        Result result = last();
        assertEquals(NXToyErrorCode.GOOGLE_GAME_UNLOCK_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), result.code);
        // Only the numeric prefix of the message is checked; the message itself is printed if it
        // does not match.
        assertTrue(result.message, result.message.startsWith("3001"));

        // Incrementing achievement_first_login is expected to fail with its own error code and a
        // message starting with 3002.
        game.incrementAchievementImmediate(activity, "achievement_first_login", 1, listener);
        result = last();
        assertEquals(NXToyErrorCode.GOOGLE_GAME_INCREMENT_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), result.code);
        assertTrue(result.message, result.message.startsWith("3002"));
    }

    private static JsonObject find(JsonArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            if (id.equals(item.get("achievementID").getAsString())) {
                return item;
            }
        }
        // The message includes the whole list, so a missing id shows what was actually loaded.
        throw new AssertionError("no achievement " + id + " in " + list);
    }

    @Test
    public void submittedScoreComesBackAsTheCurrentPlayerScore() {
        NPGoogleGame game = login("daichi@example.com");
        // 1200 is submitted first and 900 later; the loaded score must still be 1200, so a lower
        // later submission does not replace it.
        game.submitScoreImmediate(activity, "leaderboard_stage_one", 1200, listener);
        assertEquals(0, last().code);
        game.submitScore(activity, "leaderboard_stage_one", 900);
        idle();

        game.loadCurrentPlayerLeaderboardScore(activity, "leaderboard_stage_one", LeaderboardScore.TIME_SPAN_ALL_TIME, LeaderboardScore.COLLECTION_PUBLIC, listener);
        // The score comes as a JSON string under KEY_PLAYER_SCORE, holding a "score" object.
        JsonObject score = json(last().extra.getString("KEY_PLAYER_SCORE")).getAsJsonObject("score");
        assertEquals(1200, score.get("rawScore").getAsLong());
        assertEquals(1, score.get("rank").getAsLong());
        // The score holder's name is the part of the login account name before the at sign.
        assertEquals("daichi", score.get("scoreHolderDisplayName").getAsString());

        game.loadCurrentPlayerLeaderboardScore(activity, "leaderboard_stage_two", 0, LeaderboardScore.COLLECTION_PUBLIC, listener);
        assertEquals(0, last().code);
        // A board with no score for the player still reports success, with KEY_PLAYER_SCORE set to
        // the empty string rather than left out.
        assertEquals("", last().extra.getString("KEY_PLAYER_SCORE"));
    }

    @Test
    public void showCallsStartTheirIntentsAndReportResults() {
        NPGoogleGame game = login("emi@example.com");
        game.showAchievement(activity, listener);
        // Leaving the achievements screen with RESULT_CANCELED still reports code 0.
        answer(NPGoogleGame.REQUEST_ACHIEVEMENTS, Activity.RESULT_CANCELED, null);
        assertEquals(0, last().code);

        game.showAllLeaderBoard(activity, listener);
        // Result code 10005 from the leaderboard screen is expected to report 90202.
        answer(NPGoogleGame.REQUEST_LEADERBOARD, 10005, null);
        assertEquals(90202, last().code);

        game.screenCapture(activity, listener);
        answer(NPGoogleGame.REQUEST_SCREEN_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(0, last().code);
        game.screenCapture(activity, listener);
        // The second capture call answers at once, without answering an intent first, and reports
        // GOOGLE_CAPTURE_STATE_ALREADY_START.
        assertEquals(NXToyErrorCode.GOOGLE_CAPTURE_STATE_ALREADY_START.getCode(), last().code);

        game.showLeaderBoard(activity, "leaderboard_stage_one", listener);
        answer(NPGoogleGame.REQUEST_LEADERBOARD, NPGoogleGame.CODE_GOOGLEGAME_RECONNECT_REQUIRED, null);
        assertEquals(NXToyErrorCode.GOOGLE_GAME_RECONNECT_REQUIRED.getCode(), last().code);
        // CODE_GOOGLEGAME_RECONNECT_REQUIRED from a screen drops the connection, so the next call
        // reports GOOGLE_NOT_CONNECTED.
        assertFalse(game.isConnected());
        game.showAchievement(activity, listener);
        assertEquals(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), last().code);
    }

    @Test
    public void playerStatsReportTheSession() {
        NPGoogleGame game = login("fumi@example.com");
        game.getPlayerStats(true, listener);
        JsonObject stats = json(last().extra.getString("KEY_PLAYER_STATS"));
        // Right after one login, the stats must count exactly one session.
        assertEquals(1, stats.get("numberOfSessions").getAsInt());
    }

    @Test
    public void withoutAGameAppIdEveryCallIsNotSupported() {
        // The config must be installed before NPGoogleGame is constructed.
        NXPApplicationConfigManager.getInstance().setApplicationConfig(new NoGameAppIdConfig(NXPApplicationManager.getInstance()));
        NPGoogleGame game = new NPGoogleGame(activity);
        game.login(activity, listener);
        game.logout(activity, listener);
        game.getUserInfo(activity, listener);
        game.unlockAchievementImmediate(activity, "achievement_first_login", listener);
        game.incrementAchievementImmediate(activity, "achievement_ten_battles", 1, listener);
        game.setStepsAchievementImmediate(activity, "achievement_ten_battles", 1, listener);
        game.loadAchievementData(activity, true, listener);
        game.showAchievement(activity, listener);
        game.submitScoreImmediate(activity, "leaderboard_stage_one", 1, listener);
        game.showLeaderBoard(activity, "leaderboard_stage_one", listener);
        game.showAllLeaderBoard(activity, listener);
        game.loadCurrentPlayerLeaderboardScore(activity, "leaderboard_stage_one", LeaderboardScore.TIME_SPAN_ALL_TIME, LeaderboardScore.COLLECTION_PUBLIC, listener);
        game.screenCapture(activity, listener);
        game.getPlayerStats(true, listener);
        // getFriends has its own callback shape; it is recorded without a bundle so all calls can
        // be counted in one list.
        game.getFriends(activity, false, (code, message, hasNext, friends) -> results.add(new Result(code, message, null)));
        idle();
        // Fifteen calls above, one result each: every call must report 90200, and none may start
        // an activity for a result.
        assertEquals(15, results.size());
        for (Result result : results) {
            assertEquals(90200, result.code);
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
