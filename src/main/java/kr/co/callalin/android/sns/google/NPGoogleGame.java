/*
 * Connects an app to Google Play Games through Google sign-in, then wraps achievements,
 * leaderboards, player stats and screen capture behind NPAuthListener callbacks. login launches
 * the sign-in screen. Its activity-result callback fetches the current player and caches the id
 * and name in gcidOnTask and nameOnTask. isConnected checks only for a non-blank cached id, so the
 * achievement, leaderboard, stats and capture calls act only after a completed login. The stored
 * signedInAccount is handed to each Games client, and disconnect clears it together with the
 * cached player. Screens opened for a result register a callback with NPActivityResultManager
 * under their own request code, and failures become listener error codes through onExecutionError
 * or resultOnActivityResultCallback.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;

/**
 * Google game login plugin
 */
public class NPGoogleGame extends NPAuthPlugin {

    /**
     * Activity result codes above the ordinary range. The result callbacks send any code of 10001
     * or more to resultOnActivityResultCallback, which maps these five values and treats
     * everything else, such as 10005, as unknown.
     */
    public static final int CODE_GOOGLEGAME_RECONNECT_REQUIRED = 10001;
    public static final int CODE_GOOGLEGAME_SIGN_IN_FAILED = 10002;
    public static final int CODE_GOOGLEGAME_LICENSE_FAILED = 10003;
    public static final int CODE_GOOGLEGAME_APP_MISCONFIGURED = 10004;
    public static final int CODE_GOOGLEGAME_NETWORK_FAILURE = 10006;


    /**
     * Result code passed to the listener by getAccessToken.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /**
     * Request codes passed to startActivityForResult and used as keys when registering callbacks
     * with NPActivityResultManager, so a launched screen's result reaches the handler registered
     * under the same code.
     */
    public static final int RC_SIGN_IN = 9011;
    public static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9012;
    public static final int REQUEST_ACHIEVEMENTS = 9013;
    public static final int REQUEST_LEADERBOARD = 9014;
    public static final int REQUEST_SCREEN_CAPTURE = 9015;

    /**
     * Returned by getServiceName and placed under KEY_SNS_NAME by getAccessToken.
     */
    public static final String SERVICE_NAME = "googlegame";

    private static final String KEY_CONNECTION_RESULT = "connectionResult";
    /**
     * Detail strings passed to listeners. The not-supported text goes with code 90200 when no
     * Google game app id is configured. The activity-invalid text goes with a failure code
     * specific to each operation.
     */
    public static final String STR_GOOGLEGAME_NOT_SUPPORTED = "Google play game service is not supported.";
    public static final String STR_GOOGLEGAME_NOT_CONNECTED = "Not connected to google play game service.";
    public static final String STR_GOOGLEGAME_ACTIVITY_INVALID = "Activity is invalid.";
    public static final String STR_GOOGLEGAME_PLAYER_STATS_NULL = "There is no google player stats data.";
    public static final String STR_GOOGLEGAME_ALREADY_SCREEN_CAPTURE = "Google screen capture function is already running.";



    /**
     * Wrapper handed to NXJsonUtil.toJsonString by loadAchievementData, so the converted list
     * reaches the listener as one JSON string under KEY_ACH_LIST.
     */
    public class NPGPlusAchievementResult {
        public List<NPGoogleGameAchievement> achievements;
    }

    /**
     * Wrapper serialized by loadCurrentPlayerLeaderboardScore into the KEY_PLAYER_SCORE string.
     */
    public class NPGPlusLeaderboardScoreResult {
        public NPGoogleGameLeaderboardScore score;
    }

    /**
     * Activity used by login's sign-in step, disconnect and getPlayerStats. It is set in the
     * constructor and replaced by the activity passed to each login call that gets past the early
     * returns; the other feature methods use their own activity parameter instead.
     */
    private Activity activity;

    /**
     * Google game app id read from the app config. When it is blank, login, disconnect,
     * getUserInfo and every achievement, leaderboard, stats and capture method stop early, either
     * silently or with code 90200.
     */
    private String gplusAppID;
    private static final String LAST_PLAYED_WITH_TIMESTAMP = "lastPlayedWithTimeStamp`";

    /**
     * Player id and display name cached after a successful sign-in. A non-blank gcidOnTask is the
     * whole connection state, and nullOnLoggingOut resets both.
     */
    private String gcidOnTask;
    private String nameOnTask;

    /**
     * Shared result router, obtained once. login, showAchievement, showLeaderBoard and
     * screenCapture register callbacks on it before launching their screens.
     */
    NPActivityResultManager onActivityResultManager;


    /**
     * Takes the application context for the base plugin but keeps the activity itself, because the
     * sign-in screen and the Games clients are created from an activity. The app id is read only
     * here, so this instance keeps the value it saw at construction.
     */
    public NPGoogleGame(Activity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
        this.onActivityResultManager = NPActivityResultManager.getInstance();
        this.gplusAppID = NXPApplicationConfigManager.getInstance().getGoogleGameAppId();
        ToyLog.it(NXToyIntegrationTestCode.ActivateGoogleSignIn, "NPGoogleGame(), gplusAppID:" + gplusAppID);
    }

    /**
     * True when an app id is configured; a blank id means Google Play Games is treated as
     * unsupported.
     */
    private boolean hasGplusAppID() {
        return NXStringUtil.isNotBlank(gplusAppID);
    }


    /**
     * Reports the cached player at once when already connected. Otherwise it registers the
     * RC_SIGN_IN result callback and launches the Google sign-in screen. On the sign-in path,
     * success is reported only after the player id has been cached, so isConnected is already true
     * when the caller hears back.
     */
    @Override
    public void login(@NonNull final Activity activity, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        // Repeat logins return the cached id and name under KEY_ID and KEY_PERSON_NAME without
        // showing any sign-in screen.
        if (isConnected()) {
            if (listener != null) {
                ToyLog.d("googleGame isConnected : " + isConnected());
                Bundle extraData = new Bundle();
                extraData.putString("KEY_PERSON_NAME", this.getName());
                extraData.putString("KEY_ID", this.getGcId());
                listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "success", extraData);
            }
            return;
        }

        // Second stage of login, run after the sign-in screen returns OK. It loads the current
        // player with signedInAccount, caches the id and name, then attaches the content view for
        // Games popups before reporting success.
        SignInListener signInListener = new SignInListener() {

            @Override
            public void signIn(final NPAuthListener loginListener) {
                // Reads the activity field when signIn runs, not when the listener was created, so
                // it sees the activity that login stores after building this listener.
                if (NXActivityUtil.isNotRunningActivity(NPGoogleGame.this.activity)) {
                    if (loginListener != null) {
                        loginListener.onResult(NXToyErrorCode.GOOGLE_GAME_SIGN_IN_FAILED.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
                    }
                    return;
                }
                // The Games client is built from the account stored by the result callback just
                // before signIn is called.
                Games.getPlayersClient(NPGoogleGame.this.activity, signedInAccount).getCurrentPlayer()
                        .addOnCompleteListener(NPGoogleGame.this.activity, new OnCompleteListener<Player>() {
                            @Override
                            public void onComplete(@NonNull Task<Player> task) {
                                if (task.isSuccessful()) {
                                    Player player = task.getResult();
                                    // Caching the id here is what makes isConnected true for later
                                    // calls, even before the popup view step completes.
                                    gcidOnTask = player.getPlayerId();
                                    nameOnTask = player.getDisplayName();

                                    // Popups are attached to the activity's content view. Success
                                    // is reported from this task's completion without checking
                                    // whether it succeeded, so a popup failure does not fail the
                                    // login.
                                    Games.getGamesClient(NPGoogleGame.this.activity, signedInAccount)
                                            .setViewForPopups(NPGoogleGame.this.activity.getWindow().getDecorView().findViewById(android.R.id.content))
                                            .addOnCompleteListener(NPGoogleGame.this.activity, new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    Bundle extra = new Bundle();
                                                    extra.putString("KEY_ID", gcidOnTask);
                                                    extra.putString("KEY_PERSON_NAME", nameOnTask);

                                                    if (loginListener != null) {
                                                        // Success is signalled with a literal 0 and an empty
                                                        // message; the player's id and name travel in the
                                                        // extra bundle.
                                                        loginListener.onResult(0, "", extra);
                                                    }

                                                }
                                            });

                                } else {
                                    // A failed player load leaves the cached player unset, so the
                                    // plugin stays disconnected, and the exception message reaches
                                    // the listener.
                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), loginListener);
                                }
                            }
                        });
            }
        };

        // Stored before the sign-in screen is launched, so the result callback and signIn work
        // with the activity that started this login.
        this.activity = activity;

        // Registered before startActivityForResult below, so the handler for RC_SIGN_IN is in
        // place when the sign-in screen returns.
        onActivityResultManager.registerActivityResultCallback(RC_SIGN_IN, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Ignores results for any other request code that reach this callback.
                if (requestCode != RC_SIGN_IN) {
                    return;
                }
                // RESULT_OK (-1) continues sign-in. Codes of 10001 or more are Google errors
                // mapped by resultOnActivityResultCallback. Anything else, such as RESULT_CANCELED
                // (0), is reported as 90201 user cancel.
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                    // A null sign-in result ends login with GOOGLE_GAME_SIGN_IN_FAILED and leaves
                    // the plugin disconnected.
                    if (googleSignInResult == null) {
                        if (listener != null) {
                            listener.onResult(NXToyErrorCode.GOOGLE_GAME_SIGN_IN_FAILED.getCode(), "Google Game Intent for signing in is null.", null);
                        }
                        return;
                    }

                    // Stored for every later Games client call; disconnect clears it again.
                    signedInAccount = googleSignInResult.getSignInAccount();

                    signInListener.signIn(listener);
                } else if (resultCode >= CODE_GOOGLEGAME_RECONNECT_REQUIRED) {
                    if (listener != null) {
                        NXToyResult result = resultOnActivityResultCallback(resultCode);
                        listener.onResult(result.errorCode, result.errorDetail, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(90201, "user cancel", null);
                    }
                }
            }
        });
        // The games sign-in options also ask for the games scope, profile, id and email. The
        // client and its intent are built fresh on each login call.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES)
                .requestProfile()
                .requestId()
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through the callback registered above under RC_SIGN_IN.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Logout ignores the context and delegates to disconnect.
     */
    @Override
    public void logout(Context context, final NPAuthListener listener) {
        disconnect(listener);
    }

    /**
     * Google account from the last successful sign-in, passed to each Games client factory. It is
     * null before login and after disconnect.
     */
    GoogleSignInAccount signedInAccount;


    /**
     * Signs out of Google with the default games options. When the sign-out task completes, it
     * clears the cached account and player and reports SUCCESS. The clearing and the success
     * report both happen in that completion without checking whether the task succeeded.
     */
    public void disconnect(final NPAuthListener listener) {

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        // Uses the stored activity field, so the activity set by the constructor or by the last
        // login must still be running.
        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_DISCONNECT_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // The listener is bound to the activity, and the Tasks API removes activity-bound
        // listeners when that activity stops.
        mGoogleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                nullOnLoggingOut();
                if (listener != null) {
                    listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
                }
            }
        });
    }

    /**
     * Resets everything isConnected and the Games calls rely on; afterwards isConnected returns
     * false because gcidOnTask is null.
     */
    private void nullOnLoggingOut() {
        this.signedInAccount = null;
        this.gcidOnTask = null;
        this.nameOnTask = null;
    }

    /**
     * Returns an empty string instead of the cached field whenever no player id is cached.
     */
    public String getGcId() {
        if (isConnected()) {
            return this.gcidOnTask;
        } else {
            return "";
        }
    }

    public String getName() {
        if (isConnected()) {
            return this.nameOnTask;
        } else {
            return "";
        }
    }


    /**
     * Re-fetches the current player only to read its icon image URI; the id and name come from the
     * cached values via getGcId and getName. A missing icon is sent as an empty string under
     * KEY_PICTURE_URL.
     */
    @Override
    public void getUserInfo(Context context, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        // The connection check comes before the activity check, so an activity that is no longer
        // running is reported only once a player is cached.
        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GET_USERINFO_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        // Success and failure both arrive in the completion; failures go through onExecutionError
        // with the remote-exception code.
        Games.getPlayersClient(activity, signedInAccount).getCurrentPlayer()
                .addOnCompleteListener(activity, new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        if (task.isSuccessful()) {
                            Player player = task.getResult();

                            Bundle extraData = new Bundle();
                            extraData.putString("KEY_ID", (NXStringUtil.isNullOrBlank(getGcId()) ? "" : getGcId()));
                            extraData.putString("KEY_PERSON_NAME", getName());
                            extraData.putString("KEY_PICTURE_URL", (player.getIconImageUri() == null ? "" : player.getIconImageUri().toString()));

                            if (listener != null) {
                                listener.onResult(0, "", extraData);
                            }

                            ToyLog.d("getUserInfo : " + extraData.getString("KEY_ID"));

                        } else {
                            onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), listener);
                        }
                    }
                });
    }

    /**
     * Friend lists are not offered by this plugin: a non-null listener always gets 90200, false
     * and no data.
     */
    @Override
    public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
        if (listener != null) {
            listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, false, null);
        }
    }

    /**
     * Answers synchronously with the service name and the fixed string GoogleGame_Token under
     * KEY_ACCESSTOKEN; no Google call is made.
     */
    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SNS_NAME", SERVICE_NAME);
        bundle.putString("KEY_ACCESSTOKEN", "GoogleGame_Token");
        listener.onResult(SUCCESS, "", bundle);
    }

    /**
     * Callback form of isConnected: 0 when a player id is cached, GOOGLE_NOT_CONNECTED otherwise.
     * Nothing happens when the listener is null.
     */
    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        if (listener != null) {
            if (isConnected()) {
                listener.onResult(0, "", null);
            } else {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
        }
    }


    /**
     * Connection is judged only by the cached player id, without querying Google, so it stays true
     * until disconnect clears the id.
     */
    @Override
    public boolean isConnected() {
        return !(NXStringUtil.isNullOrBlank(gcidOnTask));
    }

    /**
     * Reports the provider value of NXToyLoginType.LoginTypeGameCenter.
     */
    @Override
    public int getProviderCode() {
        return NXToyLoginType.LoginTypeGameCenter.getValue();
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Fire-and-forget unlock: each precondition failure returns silently, and the outcome of the
     * unlock call is not observed. The popup view is attached first, and unlock runs in that
     * task's completion whatever its result.
     */
    public void unlockAchievement(@NonNull final Activity activity, final String achievementID) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            return;
        }

        if (!isConnected()) {
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }

        // The same popup-then-call order is used by the other achievement methods below, so
        // achievement popups have a view to show on.
        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).unlock(achievementID);
                    }
                });
    }

    /**
     * Like unlockAchievement, but reports through the listener. It sends 90200 without an app id,
     * GOOGLE_NOT_CONNECTED before login, the unlock-immediate failure code for an activity that is
     * not running or a failed task, and 0 on success.
     */
    public void unlockAchievementImmediate(@NonNull final Activity activity, final String achievementID, final NPAuthListener listener) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_UNLOCK_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).unlockImmediate(achievementID).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onResult(0, "", null);
                                    }
                                } else {
                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_UNLOCK_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), task.getException(), listener);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Silent increment of an incremental achievement by incrementAmount, using the same
     * popup-then-call order as unlockAchievement; nothing reports back.
     */
    public void incrementAchievement(@NonNull final Activity activity, final String achievementID, final int incrementAmount) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            return;
        }

        if (!isConnected()) {
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).increment(achievementID, incrementAmount);
                    }
                });
    }

    /**
     * Listener-reporting increment. The Boolean returned by incrementImmediate is not inspected,
     * so any successful task is reported as 0.
     */
    public void incrementAchievementImmediate(@NonNull final Activity activity, final String achievementID, final int incrementAmount, final NPAuthListener listener) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_INCREMENT_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).incrementImmediate(achievementID, incrementAmount).addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onResult(0, "", null);
                                    }
                                } else {
                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_INCREMENT_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), task.getException(), listener);
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Silent setSteps counterpart; numSteps is forwarded unchanged and nothing is reported.
     */
    public void setStepsAchievement(@NonNull final Activity activity, final String achievementID, final int numSteps) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            return;
        }

        if (!isConnected()) {
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).setSteps(achievementID, numSteps);
                    }
                });
    }


    /**
     * Listener-reporting setSteps. As with incrementAchievementImmediate, only task success
     * decides the result, not the returned Boolean.
     */
    public void setStepsAchievementImmediate(@NonNull final Activity activity, final String achievementID, final int numSteps, final NPAuthListener listener) {
        ToyLog.d("achievementID : " + achievementID);

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_SET_STEPS_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount).setStepsImmediate(achievementID, numSteps).addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onResult(0, "", null);
                                    }
                                } else {
                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_SET_STEPS_ACHIEVEMENT_IMMEDIATE_FAIL.getCode(), task.getException(), listener);
                                }
                            }
                        });
                    }
                });


    }

    /**
     * Loads the player's achievements, passing forceReload to load, converts each entry into an
     * NPGoogleGameAchievement and returns the list as JSON under KEY_ACH_LIST.
     */
    public void loadAchievementData(@NonNull final Activity activity,final boolean forceReload, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_LOAD_ACHEIVE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }
        
        // The load runs in the popup task's completion whether or not that task succeeded.
        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Games.getAchievementsClient(activity, signedInAccount)
                                .load(forceReload)
                                .addOnCompleteListener(activity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {

                                        if (!task.isSuccessful()) {
                                            ToyLog.d("loadCurrentPlayerLeaderboardScore error message");
                                            onExecutionError(NXToyErrorCode.GOOGLE_GAME_LOAD_ACHEIVE_FAIL.getCode(), task.getException(), listener);
                                            return;
                                        }

                                        AnnotatedData<AchievementBuffer> annotatedData = task.getResult();

                                        // A null buffer skips the loop and still yields success,
                                        // with an empty achievements list in the JSON.
                                        AchievementBuffer achievements = annotatedData.get();
                                        NPGPlusAchievementResult npgPlusAchievementResult = new NPGPlusAchievementResult();
                                        List<NPGoogleGameAchievement> npgAchievements = new ArrayList<>();

                                        if(achievements != null) {
                                            for (Achievement achievement : achievements) {
                                                NPGoogleGameAchievement npgAchievement = new NPGoogleGameAchievement();
                                                npgAchievement.achievementID = achievement.getAchievementId();
                                                npgAchievement.name = achievement.getName();
                                                npgAchievement.type = achievement.getType();
                                                npgAchievement.state = achievement.getState();
                                                // Step counts are copied only for incremental
                                                // achievements, so for other types those fields keep
                                                // NPGoogleGameAchievement's defaults.
                                                if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                                    npgAchievement.currentSteps = achievement.getCurrentSteps();
                                                    npgAchievement.totalSteps = achievement.getTotalSteps();
                                                }

                                                npgAchievements.add(npgAchievement);
                                            }
                                            // AchievementBuffer is a data buffer that holds
                                            // resources until closed; the copied
                                            // NPGoogleGameAchievement objects do not depend on it.
                                            achievements.close();
                                        }

                                        npgPlusAchievementResult.achievements = npgAchievements;
                                        String achResultJson = NXJsonUtil.toJsonString(npgPlusAchievementResult);
                                        ToyLog.d("achResultJson : " + achResultJson);

                                        Bundle extraData = new Bundle();
                                        extraData.putString("KEY_ACH_LIST", achResultJson);

                                        if (listener != null) {
                                            listener.onResult(0, "", extraData);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Fetches the achievements screen intent and launches it under REQUEST_ACHIEVEMENTS after
     * registering a callback for its result. Closing the screen normally reports 0, and codes of
     * 10001 or more are mapped to error codes.
     */
    public void showAchievement(@NonNull final Activity activity, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_SHOW_ACHIEVEMENT_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getGamesClient(activity, signedInAccount)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The intent is requested only after the popup view step completes, with
                        // the same account as the other calls.
                        Games.getAchievementsClient(activity, signedInAccount).getAchievementsIntent().addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(@NonNull Task<Intent> task) {
                                if (task.isSuccessful()) {
                                    Intent intent = task.getResult();

                                    onActivityResultManager.registerActivityResultCallback(REQUEST_ACHIEVEMENTS, new NPActivityResultManager.ActivityResultCallback() {
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                            // A reconnect-required code (10001) first signs out
                                            // through logout, which clears the cached player so
                                            // isConnected turns false, and the mapped error is
                                            // still reported. For example, 10004 skips logout and
                                            // reports GOOGLE_GAME_APP_MISCONFIGURED.
                                            if (resultCode >= CODE_GOOGLEGAME_RECONNECT_REQUIRED) {
                                                if (resultCode == CODE_GOOGLEGAME_RECONNECT_REQUIRED) {
                                                    logout(activity, null);
                                                }
                                                if (listener != null) {
                                                    NXToyResult result = resultOnActivityResultCallback(resultCode);
                                                    listener.onResult(result.errorCode, result.errorDetail, null);
                                                }
                                            } else {
                                                if (listener != null) {
                                                    listener.onResult(0, "", null);
                                                }
                                            }
                                        }
                                    });
                                    // Launched only after the callback above is registered, so the
                                    // screen's result is routed to it.
                                    activity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);

                                } else {
                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), listener);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Queues a score with submitScore without waiting for it. Unlike the achievement methods, it
     * does not set a popup view first, and every failure stays silent.
     */
    public void submitScore(@NonNull Activity activity, String leaderBoardID, long submitScore) {
        ToyLog.d("leaderBoardID " + leaderBoardID + " " + submitScore);

        if (!hasGplusAppID()) {
            return;
        }

        if (!isConnected()) {
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            return;
        }

        Games.getLeaderboardsClient(activity, signedInAccount).submitScore(leaderBoardID, submitScore);
    }

    /**
     * Listener-reporting submission. The returned ScoreSubmissionData is not inspected; only
     * whether the task succeeded is checked.
     */
    public void submitScoreImmediate(@NonNull Activity activity, String leaderBoardID, long submitScore, final NPAuthListener listener) {
        ToyLog.d("leaderBoardID : " + leaderBoardID + " " + submitScore);

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_SUBMIT_SCORE_IMMEDIATE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getLeaderboardsClient(activity, signedInAccount).submitScoreImmediate(leaderBoardID, submitScore).addOnCompleteListener(activity, new OnCompleteListener<ScoreSubmissionData>() {
            @Override
            public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                if (task.isSuccessful()) {
                    if (listener != null) {
                        listener.onResult(0, "", null);
                    }
                } else {
                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_SUBMIT_SCORE_IMMEDIATE_FAIL.getCode(), task.getException(), listener);
                }
            }
        });
    }

    /**
     * A non-blank leaderBoardID opens that leaderboard, while a null or blank id opens the list of
     * all leaderboards. The result callback is registered under REQUEST_LEADERBOARD before either
     * intent is requested.
     */
    public void showLeaderBoard(@NonNull final Activity activity, String leaderBoardID, final NPAuthListener listener) {
        ToyLog.d("leaderBoardID : " + leaderBoardID);

        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                // The failure code depends on which screen was asked for, so showAllLeaderBoard,
                // which passes an empty id, gets the all-leaderboards code.
                if (!NXStringUtil.isNullOrBlank(leaderBoardID)) {
                    listener.onResult(NXToyErrorCode.GOOGLE_GAME_SHOW_LEADERBOARD_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
                } else {
                    listener.onResult(NXToyErrorCode.GOOGLE_GAME_SHOW_ALL_LEADERBOARD_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
                }
            }
            return;
        }

        // One client is created and shared by both intent branches below.
        final LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, signedInAccount);


        // Same result handling as showAchievement: 10001 signs out and reports reconnect-required,
        // other codes of 10001 or more are mapped, and anything lower counts as a normal close
        // with 0.
        onActivityResultManager.registerActivityResultCallback(REQUEST_LEADERBOARD, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode >= CODE_GOOGLEGAME_RECONNECT_REQUIRED) {
                    if (resultCode == CODE_GOOGLEGAME_RECONNECT_REQUIRED) {
                        logout(activity, null);
                    }
                    if (listener != null) {
                        NXToyResult result = resultOnActivityResultCallback(resultCode);
                        listener.onResult(result.errorCode, result.errorDetail, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(0, "", null);
                    }
                }
            }
        });

        // The same blank test as the activity check picks the branch, so the error code and the
        // opened screen always match.
        if (!NXStringUtil.isNullOrBlank(leaderBoardID)) {
            leaderboardsClient.getLeaderboardIntent(leaderBoardID).addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        activity.startActivityForResult(intent, REQUEST_LEADERBOARD);
                    } else {
                        onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), listener);
                    }
                }
            });
        } else {
            leaderboardsClient.getAllLeaderboardsIntent().addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        Intent intent = task.getResult();
                        activity.startActivityForResult(intent, REQUEST_LEADERBOARD);
                    } else {
                        onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), listener);
                    }
                }
            });
        }
    }

    /**
     * The empty id routes showLeaderBoard to getAllLeaderboardsIntent and to the all-leaderboards
     * failure code.
     */
    public void showAllLeaderBoard(@NonNull Activity activity, NPAuthListener listener) {
        showLeaderBoard(activity, "", listener);
    }

    /**
     * Loads the signed-in player's score for one leaderboard; span and leaderboardCollection are
     * passed straight to the Games client. The score is copied into NPGoogleGameLeaderboardScore
     * and returned as JSON under KEY_PLAYER_SCORE.
     */
    public void loadCurrentPlayerLeaderboardScore(@NonNull Activity activity, String leaderboardID, int span, int leaderboardCollection, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_LOAD_CURRENT_PLAYER_SCORE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getLeaderboardsClient(activity, signedInAccount)
                .loadCurrentPlayerLeaderboardScore(leaderboardID, span, leaderboardCollection)
                .addOnCompleteListener(activity, new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {

                        if (!task.isSuccessful()) {
                            ToyLog.d("loadCurrentPlayerLeaderboardScore error message");
                            onExecutionError(NXToyErrorCode.GOOGLE_LOAD_CURRENT_PLAYER_SCORE_FAIL.getCode(), task.getException(), listener);
                            return;
                        }

                        NPGPlusLeaderboardScoreResult npgPlusLeaderboardResult = new NPGPlusLeaderboardScoreResult();
                        AnnotatedData<LeaderboardScore> annotatedData = task.getResult();


                        // A missing score is still reported as success, but with an empty
                        // KEY_PLAYER_SCORE string instead of JSON, so callers must handle an empty
                        // value.
                        LeaderboardScore leaderboardScore = annotatedData.get();
                        if (leaderboardScore != null) {
                            ToyLog.d("current score : " + leaderboardScore.toString());

                            NPGoogleGameLeaderboardScore npgLeaderboardScore = new NPGoogleGameLeaderboardScore();
                            npgLeaderboardScore.displayRank = leaderboardScore.getDisplayRank();
                            npgLeaderboardScore.displayScore = leaderboardScore.getDisplayScore();
                            npgLeaderboardScore.rank = leaderboardScore.getRank();
                            npgLeaderboardScore.rawScore = leaderboardScore.getRawScore();
                            npgLeaderboardScore.scoreHolderDisplayName = leaderboardScore.getScoreHolderDisplayName();
                            npgLeaderboardScore.scoreTag = leaderboardScore.getScoreTag();
                            npgLeaderboardScore.timestampMillis = leaderboardScore.getTimestampMillis();

                            Player scoreHolder = leaderboardScore.getScoreHolder();

                            // Image URLs are copied only when present; missing ones stay unset in
                            // the serialized object.
                            if(scoreHolder != null) {
                                if (scoreHolder.getHiResImageUri() != null) {
                                    npgLeaderboardScore.scoreHolderHiResImageUrl = scoreHolder.getHiResImageUri().toString();
                                }

                                if (scoreHolder.getIconImageUri() != null) {
                                    npgLeaderboardScore.scoreHolderIconImageUrl = scoreHolder.getIconImageUri().toString();
                                }
                            }

                            npgPlusLeaderboardResult.score = npgLeaderboardScore;

                            String scoreResultJson = NXJsonUtil.toJsonString(npgPlusLeaderboardResult);
                            ToyLog.d("scoreResultJson : " + scoreResultJson);

                            Bundle extraData = new Bundle();
                            extraData.putString("KEY_PLAYER_SCORE", scoreResultJson);

                            if (listener != null) {
                                listener.onResult(0, "", extraData);
                            }
                        } else {
                            ToyLog.d("current score null");

                            Bundle extraData = new Bundle();
                            extraData.putString("KEY_PLAYER_SCORE", "");

                            if (listener != null) {
                                listener.onResult(0, "", extraData);
                            }
                        }
                    }
                });
    }

    /**
     * Chains three Games video calls: it checks capture support, then the capture state, then
     * opens the capture overlay under REQUEST_SCREEN_CAPTURE. An unsupported device, a visible
     * overlay or any failed task ends the chain with an error.
     */
    public void screenCapture(@NonNull final Activity activity, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_GAME_SCREEN_CAPTURE_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        // One VideosClient is reused for all three calls in the chain.
        final VideosClient videosClient = Games.getVideosClient(activity, signedInAccount);
        videosClient.isCaptureSupported()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // A false result from isCaptureSupported goes to the branch that
                            // reports screen capture as not supported with
                            // GOOGLE_GAME_SCREEN_CAPTURE_FAIL.
                            if (task.getResult()) {
                                videosClient.getCaptureState().addOnCompleteListener(activity, new OnCompleteListener<CaptureState>() {
                                    @Override
                                    public void onComplete(@NonNull Task<CaptureState> task) {
                                        if (task.isSuccessful()) {
                                            CaptureState captureState = task.getResult();
                                            // A visible overlay means capture is already running,
                                            // so the overlay is not requested again and
                                            // GOOGLE_CAPTURE_STATE_ALREADY_START is reported.
                                            if (captureState.isOverlayVisible()) {
                                                if (listener != null) {
                                                    listener.onResult(NXToyErrorCode.GOOGLE_CAPTURE_STATE_ALREADY_START.getCode(), STR_GOOGLEGAME_ALREADY_SCREEN_CAPTURE, null);
                                                }
                                                return;
                                            }
                                        } else {
                                            onExecutionError(NXToyErrorCode.GOOGLE_GAME_SCREEN_CAPTURE_FAIL.getCode(), task.getException(), listener);
                                            return;
                                        }
                                        // Reached only when the capture state loaded and its
                                        // overlay is not visible, because both earlier branches
                                        // return.
                                        videosClient.getCaptureOverlayIntent().addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Intent> task) {
                                                if (!task.isSuccessful()) {
                                                    onExecutionError(NXToyErrorCode.GOOGLE_GAME_RESPONSE_REMOTE_EXCEPTION.getCode(), task.getException(), listener);
                                                    return;
                                                }
                                                Intent intent = task.getResult();
                                                // Any result from the overlay screen, including a
                                                // cancel, is reported as 0.
                                                onActivityResultManager.registerActivityResultCallback(REQUEST_SCREEN_CAPTURE, new NPActivityResultManager.ActivityResultCallback() {
                                                    @Override
                                                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                                        if (listener != null) {
                                                            listener.onResult(0, "", null);
                                                        }
                                                    }
                                                });
                                                activity.startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (listener != null) {
                                    listener.onResult(NXToyErrorCode.GOOGLE_GAME_SCREEN_CAPTURE_FAIL.getCode(), "screen capture is not supported.", null);
                                }
                            }
                        } else {
                            onExecutionError(NXToyErrorCode.GOOGLE_GAME_SCREEN_CAPTURE_FAIL.getCode(), task.getException(), listener);
                        }
                    }
                });
    }

    /**
     * Loads player stats with forceReload and returns them as JSON under KEY_PLAYER_STATS. There
     * is no activity parameter: the stored activity field is checked and used for the client and
     * its listener.
     */
    public void getPlayerStats(boolean forceReload, final NPAuthListener listener) {
        if (!hasGplusAppID()) {
            if (listener != null) {
                listener.onResult(90200, STR_GOOGLEGAME_NOT_SUPPORTED, null);
            }
            return;
        }

        if (!isConnected()) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_NOT_CONNECTED.getCode(), STR_GOOGLEGAME_NOT_CONNECTED, null);
            }
            return;
        }

        if (NXActivityUtil.isNotRunningActivity(activity)) {
            if (listener != null) {
                listener.onResult(NXToyErrorCode.GOOGLE_PLAYER_STATS_FAIL.getCode(), STR_GOOGLEGAME_ACTIVITY_INVALID, null);
            }
            return;
        }

        Games.getPlayerStatsClient(activity, signedInAccount).loadPlayerStats(forceReload)
                .addOnCompleteListener(activity, new OnCompleteListener<AnnotatedData<PlayerStats>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<PlayerStats>> task) {
                        if (!task.isSuccessful()) {
                            onExecutionError(NXToyErrorCode.GOOGLE_PLAYER_STATS_FAIL.getCode(), task.getException(), listener);
                            return;
                        }

                        AnnotatedData<PlayerStats> annotatedData = task.getResult();
                        PlayerStats playerStats = annotatedData.get();
                        // Null stats are reported as GOOGLE_PLAYER_STATS_NULL rather than success,
                        // unlike the empty-score case in loadCurrentPlayerLeaderboardScore.
                        if (playerStats != null) {
                            ToyLog.d("player stats is not null");

                            NPGooglePlayerStats npgPlayerStats = new NPGooglePlayerStats();
                            npgPlayerStats.averageSessionLength = playerStats.getAverageSessionLength();
                            npgPlayerStats.daysSinceLastPlayed = playerStats.getDaysSinceLastPlayed();
                            npgPlayerStats.numberOfPurchases = playerStats.getNumberOfPurchases();
                            npgPlayerStats.numberOfSessions = playerStats.getNumberOfSessions();
                            npgPlayerStats.sessionPercentile = playerStats.getSessionPercentile();
                            npgPlayerStats.spendPercentile = playerStats.getSpendPercentile();

                            String playerStatsResultJson = NXJsonUtil.toJsonString(npgPlayerStats);
                            ToyLog.d("playerStatsResultJson : " + playerStatsResultJson);

                            Bundle extraData = new Bundle();
                            extraData.putString("KEY_PLAYER_STATS", playerStatsResultJson);

                            if (listener != null) {
                                listener.onResult(0, "", extraData);
                            }
                        } else {
                            ToyLog.d("player stats is null");
                            if (listener != null) {
                                listener.onResult(NXToyErrorCode.GOOGLE_PLAYER_STATS_NULL.getCode(), STR_GOOGLEGAME_PLAYER_STATS_NULL, null);
                            }
                        }

                    }
                });
    }

    /**
     * Shared task-failure reporter: the exception message becomes the listener detail. A null
     * exception or null message gives an empty detail and no log line; only non-null messages are
     * logged, together with the stack trace.
     */
    final void onExecutionError(int code, Exception exception, NPAuthListener listener) {
        String msg;
        if (exception == null || exception.getMessage() == null) {
            msg = "";
        } else {
            msg = exception.getMessage();
            ToyLog.e("on Execution Error : " + msg + ", stackTrace : " + Arrays.toString(exception.getStackTrace()));
        }

        if (listener != null) {
            listener.onResult(code, msg, null);
        }
    }

    /**
     * Maps a Google activity result code to an NXToyResult with an error code and a message. The
     * five known codes map to their NXToyErrorCode values; anything else gets 90202 with the raw
     * code appended, so 10005 yields the detail "unknown error. google error code:10005".
     */
    final NXToyResult resultOnActivityResultCallback(int resultCode) {
        String message;
        int errorCode;
        switch (resultCode) {
            case CODE_GOOGLEGAME_RECONNECT_REQUIRED:
                errorCode = NXToyErrorCode.GOOGLE_GAME_RECONNECT_REQUIRED.getCode();
                message = "The GoogleSignInClient is in an inconsistent state and must reconnect to the service to resolve the issue.";
                break;
            case CODE_GOOGLEGAME_SIGN_IN_FAILED:
                errorCode = NXToyErrorCode.GOOGLE_GAME_SIGN_IN_FAILED.getCode();
                message = "The attempt to sign in to the Games service failed.";
                break;
            case CODE_GOOGLEGAME_LICENSE_FAILED:
                errorCode = NXToyErrorCode.GOOGLE_GAME_LICENSE_FAILED.getCode();
                message = "the game is not licensed to the user.";
                break;
            case CODE_GOOGLEGAME_APP_MISCONFIGURED:
                errorCode = NXToyErrorCode.GOOGLE_GAME_APP_MISCONFIGURED.getCode();
                message = "the game is not properly configured to access the Games service.";
                break;
            case CODE_GOOGLEGAME_NETWORK_FAILURE:
                errorCode = NXToyErrorCode.GOOGLE_GAME_NETWORK_FAILURE.getCode();
                message = "the server request resulted in a network error.";
                break;
            // Covers every code not listed above, including 10005, which falls between the known
            // codes.
            default:
                errorCode = 90202;
                message = "unknown error. google error code:" + resultCode;
                break;
        }
        NXToyResult result = new NXToyResult();
        result.errorCode = errorCode;
        result.errorDetail = message;
        return result;
    }

    /**
     * Single-method callback that login uses to run the player-fetch stage after the sign-in
     * screen returns; it receives the listener to answer.
     */
    private interface SignInListener {
        public void signIn(NPAuthListener listener);
    }
}
