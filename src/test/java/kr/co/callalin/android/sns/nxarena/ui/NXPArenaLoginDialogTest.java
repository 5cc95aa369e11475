/*
 * Tests NXPArenaLoginDialog end to end against a PlatformServer started on its default port before
 * each test and stopped after it. The server's recorded request bodies and its account data show
 * what the dialog sent. open shows a new dialog on a plain activity and collects every result into
 * results. login types an id and password, clicks, and waits until a new sign-in request has
 * arrived and the progress dialog is gone. Verification, password change, password reset and
 * send-code flows run in separate dialog fragments, found by tag through child. Server replies
 * come back in real time, so await keeps idling the main looper and polling a condition instead of
 * idling once.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXPArenaLoginDialogTest {

    /** The password of every account in stubs/server/data/accounts.json. */
    private static final String PASSWORD = "arena-pass-1";

    private PlatformServer server;
    private Activity activity;
    /**
     * Each entry is {code, message, extra Bundle}, added by the listener that open installs.
     * Indices follow the order results arrive, across every dialog opened in a test.
     */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Replaced by each open, so login always follows the newest dialog.
     */
    private NXPArenaLoginDialog dialog;

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rightPasswordReportsSuccessAndPrefillsIdNextTime() {
        login("player@example.com", PASSWORD);

        assertEquals(0, code(0));
        Bundle bundle = (Bundle) results.get(0)[2];
        JsonObject toyResult = JsonParser.parseString(bundle.getString("toyresult")).getAsJsonObject();
        // The success bundle carries the server reply as JSON under "toyresult", with the account
        // number at result.npSN.
        assertEquals(10001, toyResult.getAsJsonObject("result").get("npSN").getAsLong());
        NXPPendingAuthenticationInfo info = bundle.getParcelable("legacy_auth_info_for_email_and_arena");
        assertEquals("player@example.com", info.providerAuthenticationInfo.emailId);
        // Only the SHA-512 hex of the password goes out, never the password itself.
        String sent = body("/toy/auth/sign-in", 0).get("password").getAsString();
        // The expected hash is read from the account data, so the test never computes SHA-512
        // itself.
        assertEquals(account("player@example.com").get("passwordSha512").getAsString(), sent);
        // After a success the login dialog is no longer in the fragment manager.
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPArenaLoginDialog.TAG));

        View root = open();
        // A new dialog comes prefilled with the id saved by the successful login; with the
        // password still empty, the login button stays disabled.
        assertEquals("player@example.com", ((EditText) root.findViewById(R.id.arena_id_edit)).getText().toString());
        assertFalse(root.findViewById(R.id.arena_login_button).isEnabled());
    }

    @Test
    public void wrongPasswordAndUnknownIdShowFieldErrors() {
        View root = login("player@example.com", "not-the-password");
        TextView passwordError = root.findViewById(R.id.arena_password_error);
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        assertEquals("The password is wrong.", passwordError.getText().toString());

        type(root, "nobody@example.com", PASSWORD);
        // Typing again hides the earlier password error.
        assertEquals(View.GONE, passwordError.getVisibility());
        login(root, "nobody@example.com", PASSWORD);
        assertEquals("This ID is not registered.", ((TextView) root.findViewById(R.id.arena_id_error)).getText().toString());
        // Field errors stay inside the dialog; none of them reaches the listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void pendingAccountStatesReportTheirInfoWithoutSavingTheId() {
        login("leaving@example.com", PASSWORD);
        // Pending account states come through the listener, with a NXPPendingAuthenticationInfo
        // under the same key that success uses.
        assertEquals(NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode(), code(0));
        assertEquals(604800, pending(0).withdrawExpiresIn);

        login("inactive@example.com", PASSWORD);
        assertEquals(NXToyErrorCode.INACTIVE_ACCOUNT.getCode(), code(1));
        assertEquals("AM10006", pending(1).memberId);
        assertEquals(10006, pending(1).npSN);
        assertEquals(2, pending(1).memberType);

        login("npsn@example.com", PASSWORD);
        assertEquals(NXToyErrorCode.USING_NPSN_USER.getCode(), code(2));
        // This state carries no pending info.
        assertNull(pending(2));
        // The id from the last pending login is not saved, so a new dialog opens with an empty id
        // field.
        assertEquals("", ((EditText) open().findViewById(R.id.arena_id_edit)).getText().toString());
    }

    @Test
    public void otherErrorShowsAlertAndKeepsDialog() {
        login("banned@example.com", PASSWORD);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Any other server error is shown as an alert with its message followed by its code in
        // parentheses; the dialog stays open and reports no result.
        assertEquals("This account is banned. (2001)", shadowOf(alert).getMessage().toString());
        assertTrue(results.isEmpty());
    }

    @Test
    public void verificationNeededVerifiesThenLogsIn() {
        View root = open();
        type(root, "verify@example.com", PASSWORD);
        click(root, R.id.arena_login_button);
        // The verification form is a child dialog that appears only after the sign-in reply, so
        // child waits for its tag.
        View form = child("NXPArenaVerificationCodeDialog");
        ((EditText) form.findViewById(R.id.arena_form_first_edit)).setText("000000x");
        // A malformed code is rejected with a form error and no result.
        click(form, R.id.arena_form_confirm_button);
        await(() -> ((TextView) form.findViewById(R.id.arena_form_error)).length() > 0);
        assertTrue(results.isEmpty());

        ((EditText) form.findViewById(R.id.arena_form_first_edit)).setText(account("verify@example.com").get("code").getAsString());
        // Verification then passes, and sign-in is sent again, which is why two sign-in requests
        // are counted.
        click(form, R.id.arena_form_confirm_button);
        await(() -> !results.isEmpty());
        assertEquals(0, code(0));
        assertEquals(2, server.received("/toy/auth/sign-in").size());
    }

    @Test
    public void passwordResetRequiredChangesPasswordThenLogsIn() {
        View root = login("reset@example.com", PASSWORD);
        // The positive button of the alert shown for this account opens the change-password form.
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        View form = child("NXPArenaChangePasswordDialog");
        // The fields are, in order, the current password, the new password and its confirmation.
        fill(form, PASSWORD, "brand-new-9", "brand-new-9");
        click(form, R.id.arena_form_confirm_button);
        // The form closes itself only after a successful change, so waiting for its tag to vanish
        // shows the change went through.
        await(() -> activity.getFragmentManager().findFragmentByTag("NXPArenaChangePasswordDialog") == null);

        login(root, "reset@example.com", "brand-new-9");
        assertEquals(0, code(0));
    }

    @Test
    public void reactivationSendsEmailThenResetsPasswordAndReactivates() {
        View root = login("dormant@example.com", PASSWORD);
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        View form = child("NXPArenaResetPasswordDialog");
        // The reactivation email is requested by the time the form is shown, using the id typed
        // into the login dialog.
        assertEquals("dormant@example.com", body("/arena/account/send-reactivation-email", 0).get("email").getAsString());
        String code = account("dormant@example.com").get("code").getAsString();
        // The new password and its confirmation differ here, so the form must show its error and
        // stay open.
        fill(form, code, "again-new-7", "again-new-8");
        click(form, R.id.arena_form_confirm_button);
        assertEquals(View.VISIBLE, form.findViewById(R.id.arena_form_error).getVisibility());
        fill(form, code, "again-new-7", "again-new-7");
        click(form, R.id.arena_form_confirm_button);
        await(() -> activity.getFragmentManager().findFragmentByTag("NXPArenaResetPasswordDialog") == null);
        // The reset request for this flow is expected to carry mode 1.
        assertEquals(1, body("/arena/account/reset-password", 0).get("mode").getAsInt());

        login(root, "dormant@example.com", "again-new-7");
        assertEquals(0, code(0));
    }

    @Test
    public void forgotPasswordFillsTheIdAfterTheReset() {
        View root = open();
        click(root, R.id.arena_forgot_password_button);
        View sendForm = child("NXPArenaSendCodeDialog");
        ((EditText) sendForm.findViewById(R.id.arena_form_first_edit)).setText("arenaplayer@example.com");
        click(sendForm, R.id.arena_form_confirm_button);
        // An id that is not registered keeps the send-code form open with an error.
        await(() -> ((TextView) sendForm.findViewById(R.id.arena_form_error)).length() > 0);

        ((EditText) sendForm.findViewById(R.id.arena_form_first_edit)).setText("player@example.com");
        click(sendForm, R.id.arena_form_confirm_button);
        View resetForm = child("NXPArenaResetPasswordDialog");
        fill(resetForm, account("player@example.com").get("code").getAsString(), "forgot-new-3", "forgot-new-3");
        click(resetForm, R.id.arena_form_confirm_button);
        // The reset form closes the send-code form too, and the login dialog is then filled with
        // the id whose password was reset.
        await(() -> activity.getFragmentManager().findFragmentByTag("NXPArenaSendCodeDialog") == null);
        assertEquals("player@example.com", ((EditText) root.findViewById(R.id.arena_id_edit)).getText().toString());

        login(root, "player@example.com", "forgot-new-3");
        assertEquals(0, code(0));
    }

    @Test
    public void backReportsCancelAndClosingAChildClosesTheLogin() {
        View root = open();
        click(root, R.id.arena_back_button);
        // Back reports 90201 and removes the login dialog.
        assertEquals(90201, code(0));
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPArenaLoginDialog.TAG));

        root = open();
        click(root, R.id.arena_forgot_password_button);
        click(child("NXPArenaSendCodeDialog"), R.id.arena_form_close_button);
        awaitIdle();
        // Closing a child form also ends the login with the same code; with exactly two results,
        // the child added nothing further.
        assertEquals(90201, code(1));
        assertEquals(2, results.size());
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPArenaLoginDialog.TAG));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offlineLoginShowsToastAndKeepsPassword() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // With no active network, the dialog must treat the device as offline.
        shadowOf((ConnectivityManager) application.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View root = open();
        type(root, "player@example.com", PASSWORD);
        assertTrue(root.findViewById(R.id.arena_login_button).isEnabled());
        // Saved before the click, so the image shows the filled-in form.
        saveScreenshot(root, new File("target/arena-login-dialog.png"));
        click(root, R.id.arena_login_button);
        awaitIdle();
        assertEquals(activity.getString(R.string.npres_check_network), ShadowToast.getTextOfLatestToast());
        assertEquals(PASSWORD, ((EditText) root.findViewById(R.id.arena_password_edit)).getText().toString());
        // The dialog stops before sending: no sign-in reached the server, and the typed password
        // is kept.
        assertTrue(server.received("/toy/auth/sign-in").isEmpty());
    }

    @Test
    public void signUpOpensTheWebPage() {
        click(open(), R.id.arena_create_account_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without simple sign-up, the create-account button starts a browser view intent for the
        // server's sign-up page.
        assertEquals("http://127.0.0.1:18480/arena/signup", intent.getDataString());
    }

    @Test
    public void simpleSignUpLogsInWithTheReturnedCredentials() {
        // Turning on the UseSimpleSignUp meta-data flag in the app's package info makes the
        // create-account button open an in-app web page instead.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("com.callalin.toy.UseSimpleSignUp", true);
        View root = open();
        click(root, R.id.arena_create_account_button);
        DialogFragment page = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NXPInSignSimpleSignUp");
        WebView webView = findWebView(page.getDialog().getWindow().getDecorView());
        // The completion URL carries the id and password Base64 encoded. It is handed straight to
        // the page's WebViewClient, so sign-up completes without loading any page.
        String url = "insign://signup/complete?id=" + base64("player@example.com") + "&password=" + base64(PASSWORD);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // The returned credentials are then used for a login whose success arrives later.
        await(() -> !results.isEmpty());
        assertEquals(0, code(0));
    }

    // --- helpers ---

    private static void saveScreenshot(View decor, File file) throws Exception {
        // The view is measured exactly to the 720 by 1280 bitmap and laid out at the origin before
        // drawing, so it fills the image.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails, which makes the test fail.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    private View open() {
        dialog = NXPArenaLoginDialog.newInstance(activity, "");
        dialog.setResultListener((code, message, extra) -> results.add(new Object[]{code, message, extra}));
        dialog.showDialog(activity, NXPArenaLoginDialog.TAG);
        awaitIdle();
        // The decor view covers the whole dialog window, so findViewById reaches every field.
        return dialog.getDialog().getWindow().getDecorView();
    }

    private View login(String id, String password) {
        return login(open(), id, password);
    }

    /** Types and submits; returns once the reply has been handled. */
    private View login(View root, String id, String password) {
        // Counting sign-in requests first lets the wait tell this submission apart from earlier
        // ones, and current fixes which dialog's progress state is polled.
        int sent = server.received("/toy/auth/sign-in").size();
        NXPArenaLoginDialog current = dialog;
        type(root, id, password);
        click(root, R.id.arena_login_button);
        // Waiting for the progress dialog to close as well as for the request means the reply has
        // been handled, not only sent.
        await(() -> server.received("/toy/auth/sign-in").size() > sent && !current.isShowingProgressDialog());
        return root;
    }

    private static void type(View root, String id, String password) {
        ((EditText) root.findViewById(R.id.arena_id_edit)).setText(id);
        ((EditText) root.findViewById(R.id.arena_password_edit)).setText(password);
    }

    private static void fill(View form, String first, String second, String third) {
        ((EditText) form.findViewById(R.id.arena_form_first_edit)).setText(first);
        ((EditText) form.findViewById(R.id.arena_form_second_edit)).setText(second);
        ((EditText) form.findViewById(R.id.arena_form_third_edit)).setText(third);
    }

    /** Clicks after the swallow interval of NXClickListener has passed. */
    private static void click(View root, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the child dialog with this tag, once it is shown. */
    private View child(String tag) {
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().getWindow().getDecorView();
    }

    private int code(int index) {
        // Codes are stored boxed in the Object array; the cast unboxes them.
        return (int) results.get(index)[0];
    }

    private NXPPendingAuthenticationInfo pending(int index) {
        // Null where a result has no pending info, as for USING_NPSN_USER.
        return ((Bundle) results.get(index)[2]).getParcelable("legacy_auth_info_for_email_and_arena");
    }

    private JsonObject body(String path, int index) {
        // index counts requests to that path in the order the server received them.
        return server.received(path).get(index).getAsJsonObject();
    }

    private JsonObject account(String id) {
        for (JsonElement element : server.data("accounts").getAsJsonArray("accounts")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        // An unknown id gives null, and a caller's next get then throws.
        return null;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String base64(String text) {
        // NO_WRAP keeps line breaks out of the encoded text, so it can sit in a URL query.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void awaitIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-looper work (request callbacks) until the condition holds, for up to 10 s. */
    private static void await(BooleanSupplier condition) {
        // A wall-clock deadline, because server replies take real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition fails, so a condition met on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short sleep lets replies arrive between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
