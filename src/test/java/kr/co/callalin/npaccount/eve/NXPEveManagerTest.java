/*
 * Tests the eve manager's placement dialog and its red-dot registration against a local
 * PlatformServer. The web dialog is found by its fragment tag, and its page view is taken from the
 * dialog's root view. navigate plays the page's side: it passes an eve URL to the view's client
 * and then runs the main looper so that the resulting close or report takes effect. The results of
 * showEve calls collect in one list, which each test checks for count and error codes.
 */
package kr.co.callalin.npaccount.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.npaccount.eve.result.NXPEveRedDotResult;
import kr.co.callalin.npaccount.eve.result.NXPEveResult;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXPEveManagerTest {
    /**
     * The page the dialog is expected to load for the notice_main placement.
     */
    private static final String PLACEMENT_URL = "http://127.0.0.1:18480/eve/eve/ui/placements/notice_main/index.html";

    private PlatformServer server;
    private Activity activity;
    private final List<NXPEveResult> eveResults = new ArrayList<>();

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Only the placement id varies between tests; an empty id is used to trigger validation
     * failure.
     */
    private static NXPEveInfo eveInfo(String placementID) {
        return new NXPEveInfo.Builder(placementID, "hero01", new NXPEveCommandInfo("s1", "u1", "c1")).build();
    }

    private DialogFragment eveDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("NXPEveDialog");
    }

    /** The web dialog's page view, under its button bar. */
    private static WebView webView(DialogFragment dialog) {
        // Index 1 assumes the root holds the button bar first and the web view second.
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(1);
    }

    /** What the page does when it navigates to a URL. */
    private static void navigate(WebView webView, String url) {
        // The client must claim the URL by returning true, and the looper then runs so that posted
        // work, such as dismissing the dialog, completes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showEveOpensPlacementPageWithItsInfoAndReportsOnClose() throws Exception {
        NXPEveManager.getInstance().showEve(activity, eveInfo("notice_main"), eveResults::add);

        WebView webView = webView(eveDialog());
        assertEquals(PLACEMENT_URL, shadowOf(webView).getLastLoadedUrl());
        // The page's script bridge is fetched from the shadow, and getEveInfo is called
        // reflectively; it returns JSON holding the character and command info.
        Object script = shadowOf(webView).getJavascriptInterface("NXPEve");
        JSONObject info = new JSONObject((String) script.getClass().getMethod("getEveInfo").invoke(script));
        assertEquals("hero01", info.getString("characterID"));
        assertEquals("c1", info.getJSONObject("eveCommandInfo").getString("gameCharacterID"));
        // Nothing is reported until the page closes.
        assertTrue(eveResults.isEmpty());

        navigate(webView, "eve://close");

        assertNull(eveDialog());
        assertEquals(1, eveResults.size());
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), eveResults.get(0).errorCode);
    }

    @Test
    public void invalidInfoIsReportedWithoutDialog() {
        // An empty placement id is rejected before any dialog is created, and the result carries a
        // non-empty error text.
        NXPEveManager.getInstance().showEve(activity, eveInfo(""), eveResults::add);

        assertNull(eveDialog());
        assertEquals(NXToyErrorCode.EVE_INVALID_EVE_INFO.getCode(), eveResults.get(0).errorCode);
        assertFalse(eveResults.get(0).errorText.isEmpty());
    }

    @Test
    public void doNotShowTodayFromPageKeepsPlacementHiddenToday() {
        NXPEveManager.getInstance().showEve(activity, eveInfo("notice_main"), eveResults::add);
        navigate(webView(eveDialog()), "eve://donotshowtoday");
        assertNull(eveDialog());

        // The second show is refused, so the list holds one entry from each showEve call, the
        // second with the do-not-show-today code.
        NXPEveManager.getInstance().showEve(activity, eveInfo("notice_main"), eveResults::add);

        assertNull(eveDialog());
        assertEquals(2, eveResults.size());
        assertEquals(NXToyErrorCode.EVE_DO_NOT_SHOW_TODAY.getCode(), eveResults.get(1).errorCode);
        // Another placement is still shown.
        NXPEveManager.getInstance().showEve(activity, eveInfo("event_summer"), eveResults::add);
        assertNotNull(eveDialog());
    }

    @Test
    public void registerEveRedDotReturnsServerMarksAndDialogsReportPageChanges() throws InterruptedException {
        AtomicReference<NXPEveRedDotResult> serverResult = new AtomicReference<>();
        List<NXPEveRedDotResult> results = new ArrayList<>();
        // The listener records every result, while compareAndSet keeps only the first one, the
        // server's answer; later reports from the page reach the same listener.
        NXPEveManager.getInstance().registerEveRedDot("hero01", Arrays.asList("notice_main", "event_summer"), result -> {
            results.add(result);
            serverResult.compareAndSet(null, result);
        });
        // Polls for up to five seconds, running the looper between sleeps so the callback can be
        // delivered.
        long end = System.currentTimeMillis() + 5000;
        while (serverResult.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        NXPEveRedDotResult result = serverResult.get();
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), result.errorCode);
        assertEquals("notice_main", result.result.redDots.get(0).placementID);
        assertTrue(result.result.redDots.get(0).redDot);
        assertFalse(result.result.redDots.get(1).redDot);

        NXPEveManager.getInstance().showEve(activity, eveInfo("notice_main"), eveResults::add);
        // The page's red-dot report reaches the registered listener at once as a second result,
        // with notice_main set to false.
        navigate(webView(eveDialog()), "eve://reddot?redDot=false");

        assertEquals(2, results.size());
        assertEquals("notice_main", results.get(1).result.redDots.get(0).placementID);
        assertFalse(results.get(1).result.redDots.get(0).redDot);
    }
}
