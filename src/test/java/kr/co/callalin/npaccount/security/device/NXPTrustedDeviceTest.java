/*
 * Robolectric tests of NXPTrustedDevice against a PlatformServer: requestStatus's error code and
 * device status for each signed-in account, and showSettings, which opens a web dialog on an SSO
 * URL or shows an alert and reports one settings result when it closes. Accounts 1001 to 1004 and
 * the token expired-token draw different answers from the server, and registerThisDevice edits the
 * server's data so this device's UUID counts as registered. The dialog is driven by handing
 * safetydevice URLs to its WebViewClient, and await idles the main looper until a result or dialog
 * appears.
 */
package kr.co.callalin.npaccount.security.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXCrypto.NXCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceSettingsResult;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceStatusResult;
import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXPTrustedDeviceTest {
    /**
     * Requests received on this path are counted to tell a server check from a cached answer.
     */
    private static final String VALIDATE_PATH = "/toy/trusted-device/validate";

    private PlatformServer server;
    private Activity activity;
    private String uuid;
    /**
     * Collects each showSettings callback in order; the error test reads them by index.
     */
    private final List<NXPTrustedDeviceSettingsResult> settingsResults = new ArrayList<>();

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NXPTrustedDevice.getInstance();
        // Every test starts signed out; those that need a user call signIn.
        NXToySessionManager.getInstance().setSession(null);
        // This device's UUID, compared with what the server received and with the page's mid
        // parameter.
        uuid = NXToyCommonPreferenceController.getInstance().getUUID();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static void signIn(long npsn, String npToken, NXToyLoginType type) {
        NXToySessionManager.getInstance().setSession(new NXToySession(npsn, npToken, type.getValue()));
    }

    private static void signIn(long npsn) {
        // The token follows the form np-token-<npsn>, which the device-list test expects back as
        // np_token in the SSO URL.
        signIn(npsn, "np-token-" + npsn, NXToyLoginType.LoginTypeNXArena);
    }

    private void registerThisDevice(long npsn) {
        // Appends this UUID to the account's devices array in the server's trusted_devices data;
        // the account entry must already exist there.
        server.data("trusted_devices").getAsJsonObject("accounts").getAsJsonObject(String.valueOf(npsn))
                .getAsJsonArray("devices").add(uuid);
    }

    /**
     * Five-second limit; the loop ends quietly on timeout and the final assertion reports it.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static NXPTrustedDeviceStatusResult requestStatus() {
        List<NXPTrustedDeviceStatusResult> results = new ArrayList<>();
        NXPTrustedDevice.getInstance().requestStatus(results::add);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private DialogFragment settingsDialog() {
        // Found by tag in the activity's FragmentManager; it is null once dismissed, which the
        // tests use to check that the dialog closed.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("NXPWebDialog");
    }

    private WebView showSettings() {
        NXPTrustedDevice.getInstance().showSettings(activity, settingsResults::add);
        await(() -> settingsDialog() != null);
        return webView(settingsDialog());
    }

    /** The web dialog's page view, under its button bar. */
    private static WebView webView(DialogFragment dialog) {
        // The cast assumes the dialog's root view is a ViewGroup whose second child is the
        // WebView.
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(1);
    }

    private static void navigate(WebView webView, String url) {
        // The client must claim each safetydevice URL by returning true; idling then runs the work
        // that handling posted.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page behind the SSO URL the dialog loaded. */
    private static Uri devicePage(WebView webView) {
        // The dialog must have loaded the SSO path, and the device page is the redirect_uri query
        // parameter of that URL.
        Uri sso = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/insign/sso", sso.getPath());
        return Uri.parse(sso.getQueryParameter("redirect_uri"));
    }

    @Test
    public void requestStatusNeedsSignedInNonGuestUser() {
        // Signed out, the result is 5001 with a sign-in message and UNKNOWN status.
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(5001, result.errorCode);
        assertEquals("Please sign in first.", result.errorText);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);

        // A guest session gets 9302; since no validate request reached the server, both cases are
        // answered without one.
        signIn(1001, "np-token-1001", NXToyLoginType.LoginTypeGuest);
        result = requestStatus();
        assertEquals(9302, result.errorCode);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);
        assertTrue(server.received(VALIDATE_PATH).isEmpty());
    }

    @Test
    public void requestStatusReportsServerStatusOfThisDevice() {
        // Accounts 1003, 1001 and 1002 give the three unregistered statuses; once this UUID is
        // added to 1001, the fourth validate request, index 3, carries it and the status is
        // REGISTERED.
        signIn(1003);
        assertEquals(NXPTrustedDeviceStatus.NOT_REGISTERED_ANY_DEVICE, requestStatus().result.status);
        signIn(1001);
        assertEquals(NXPTrustedDeviceStatus.NOT_REGISTERED_DEVICE, requestStatus().result.status);
        signIn(1002);
        assertEquals(NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE, requestStatus().result.status);
        signIn(1001);
        registerThisDevice(1001);
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(0, result.errorCode);
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, result.result.status);
        assertEquals(uuid, server.received(VALIDATE_PATH).get(3).getAsJsonObject().get("uuid").getAsString());
    }

    @Test
    public void requestStatusReportsServerErrorAndUnknownStatus() {
        // An expired token returns the server's error 2002 and its text, and account 1004 returns
        // 9304; both leave the status UNKNOWN.
        signIn(1001, "expired-token", NXToyLoginType.LoginTypeNXArena);
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(2002, result.errorCode);
        assertEquals("The sign-in has expired. Please sign in again.", result.errorText);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);

        signIn(1004);
        result = requestStatus();
        assertEquals(9304, result.errorCode);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);
    }

    @Test
    public void registeredDeviceOpensDeviceListAndDeletionChangesClosingStatus() {
        signIn(1001);
        registerThisDevice(1001);
        WebView webView = showSettings();

        Uri sso = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("np-token-1001", sso.getQueryParameter("np_token"));
        Uri page = devicePage(webView);
        assertEquals("/page/trusted-device/mobile/devices", page.getPath());
        assertEquals("2468", page.getQueryParameter("serviceid"));
        // The device list gets serviceid 2468 and the SHA-256 hex of the UUID as mid, whereas the
        // registration page receives the raw UUID.
        assertEquals(NXCrypto.sha256HexString(uuid), page.getQueryParameter("mid"));

        // Deleting another device (remain=1) and then this one (remain=0) reports nothing until
        // close, and the close reports NOT_REGISTERED_ANY_DEVICE.
        navigate(webView, "safetydevice://delete?remain=1&key=device-uuid-desk");
        navigate(webView, "safetydevice://delete?remain=0&key=" + uuid);
        assertTrue(settingsResults.isEmpty());
        navigate(webView, "safetydevice://close");

        assertNull(settingsDialog());
        assertEquals(1, settingsResults.size());
        assertEquals(0, settingsResults.get(0).errorCode);
        assertEquals(NXPTrustedDeviceStatus.NOT_REGISTERED_ANY_DEVICE, settingsResults.get(0).result.status);
    }

    @Test
    public void unregisteredDeviceOpensRegistrationAndSecondCallIsIgnored() {
        signIn(1003);
        WebView webView = showSettings();
        // A second call while the dialog is open must be ignored; its callback throws if ever
        // called, and only one validate request is made.
        NXPTrustedDevice.getInstance().showSettings(activity, result -> {
            throw new AssertionError("second flow started");
        });

        Uri page = devicePage(webView);
        assertEquals("/page/trusted-device/mobile/devices/registration", page.getPath());
        assertEquals(uuid, page.getQueryParameter("mid"));
        assertEquals("Android", page.getQueryParameter("os"));
        assertEquals(1, server.received(VALIDATE_PATH).size());

        // After the registration URL, closing with back reports REGISTERED.
        navigate(webView, "safetydevice://registration");
        settingsDialog().getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(settingsDialog());
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, settingsResults.get(0).result.status);
    }

    @Test
    public void cachedStatusServesSettingsUntilSessionChanges() {
        signIn(1001);
        registerThisDevice(1001);
        // requestStatus leaves a cached status, so the next showSettings makes no second validate
        // request; after signing in as 1003 the cache is not used, a second request follows and
        // the registration page opens.
        requestStatus();
        WebView webView = showSettings();
        assertEquals(1, server.received(VALIDATE_PATH).size());
        assertEquals("/page/trusted-device/mobile/devices", devicePage(webView).getPath());
        navigate(webView, "safetydevice://close");

        signIn(1003);
        webView = showSettings();
        assertEquals(2, server.received(VALIDATE_PATH).size());
        assertEquals("/page/trusted-device/mobile/devices/registration", devicePage(webView).getPath());
        navigate(webView, "safetydevice://close");
    }

    @Test
    public void clientAndServerErrorsShowAlertThenReport() {
        // Signed out, an alert shows first; the 5001 result is reported only after its positive
        // button is clicked.
        NXPTrustedDevice.getInstance().showSettings(activity, settingsResults::add);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in first.", shadowOf(alert).getMessage().toString());
        assertTrue(settingsResults.isEmpty());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5001, settingsResults.get(0).errorCode);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, settingsResults.get(0).result.status);

        signIn(1002);
        NXPTrustedDevice.getInstance().showSettings(activity, settingsResults::add);
        // Waits for a newer alert than the previous one; for 1002 the settings flow reports error
        // 9301 with CAN_NOT_REGISTER_ANYMORE after the alert is cancelled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        AlertDialog fullAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No more devices can be registered.", shadowOf(fullAlert).getMessage().toString());
        fullAlert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9301, settingsResults.get(1).errorCode);
        assertEquals(NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE, settingsResults.get(1).result.status);

        signIn(1001, "expired-token", NXToyLoginType.LoginTypeNXArena);
        NXPTrustedDevice.getInstance().showSettings(activity, settingsResults::add);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != fullAlert);
        // A server error alert appends the code in parentheses on a new line, and the reported
        // result carries an errorDetail.
        assertEquals("The sign-in has expired. Please sign in again.\n(2002)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2002, settingsResults.get(2).errorCode);
        assertNotNull(settingsResults.get(2).errorDetail);
    }
}
