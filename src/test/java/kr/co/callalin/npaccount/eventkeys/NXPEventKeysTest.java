/*
 * Robolectric tests that start NXPEventKeys through its application-lifecycle callback and check
 * what each analytics provider logged, read back through ShadowLog under the Adjust and
 * FirebaseAnalytics tags. setUp starts a PlatformServer and resets the class's static fields by
 * reflection, so each test starts before initialization. startEventKeys then fires the callback
 * the way an app start would. Tests poll with waitUntil, which idles the main looper between
 * checks so posted work and server replies get handled. Order between events is judged by a
 * message's index within its tag, and delivery to the collector by the request bodies the server
 * received.
 */
package kr.co.callalin.npaccount.eventkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.talesm.jp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.auth.result.NXToyBillingResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;
import kr.co.callalin.npaccount.stats.NXLog;
import stubserver.AnalyticsRoutes;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXPEventKeysTest {

    /**
     * Product id put into every purchase built by purchase(); the purchase test expects it back as
     * the itemid parameter.
     */
    private static final String PRODUCT_ID = "talesm.gem.100";

    private PlatformServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown; the info reply, purchase histories and
        // collector requests all come from it.
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // The app start's own info request raced the server start: let its reply land, then
        // start event keys afresh (statics outlive one test in Robolectric's sandbox).
        Thread.sleep(500);
        // Idling runs any reply callbacks already posted, so they cannot overwrite the fields
        // reset below.
        shadowOf(Looper.getMainLooper()).idle();
        // Fields are reset by name, so renaming one in NXPEventKeys makes every test here fail
        // with NoSuchFieldException.
        setStatic("providers", new ArrayList<>());
        setStatic("isInitialized", false);
        setStatic("userId", null);
        setStatic("stackedEvent", null);
        setStatic("stackedParameters", null);
        NXPEventKeys.deeplinkIntent = null;
        // Cleared last so indexOf and message only see logs written by this test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Guard for a setUp that failed before the server was assigned; tearDown still runs then.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eventsTrackedBeforeAndAfterInfoReplyReachEachProviderUnderItsKey() throws Exception {
        // Tracked before startEventKeys; the next assertion expects its key ta1y6u to land in the
        // Adjust log before al3k9q, the key every test waits on as the sign that start-up
        // finished.
        NXPEventKeys.trackingEvent(NXPEventKeysConstants.TermsAgree);
        startEventKeys();
        waitUntil(() -> indexOf("Adjust", "trackEvent al3k9q") >= 0);

        assertTrue(indexOf("Adjust", "trackEvent ta1y6u") < indexOf("Adjust", "trackEvent al3k9q"));
        assertTrue(indexOf("FirebaseAnalytics", "logEvent terms_agree {}") >= 0);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("stage", 3);
        parameters.put("name", "forest");
        // The Adjust message must carry both parameters as key=value text, while the Firebase
        // message is matched exactly, with name before stage and each value's type in parentheses.
        NXPEventKeys.trackingEvent(NXPEventKeysConstants.DownloadComplete, parameters);

        String adjust = message("Adjust", "trackEvent dc8r4t");
        assertTrue(adjust, adjust.contains("stage=3") && adjust.contains("name=forest"));
        assertTrue(indexOf("FirebaseAnalytics", "logEvent download_complete {name=forest (String), stage=3 (Integer)}") >= 0);
        // NXLog: the sender runs every second once restarted; the logs reach the collector.
        NXLog.getInstance().restartLogSender();
        // collected() is the text of every body the collector received, so a plain substring
        // search finds each event type.
        waitUntil(() -> collected().contains("\"type\":\"terms_agree\"")
                && collected().contains("\"type\":\"download_complete\""));
    }

    @Test
    public void eventWithoutKeyIsSkipped() throws Exception {
        startEventKeys();
        waitUntil(() -> indexOf("Adjust", "trackEvent al3k9q") >= 0);
        // Clearing after start-up makes the counts below cover only the two events tracked next.
        ShadowLog.clear();

        NXPEventKeys.trackingEvent(NXPEventKeysConstants.FirstCharacterCreate);
        NXPEventKeys.trackingEvent("NoSuchEvent");

        assertTrue(indexOf("FirebaseAnalytics", "logEvent first_character") >= 0);
        // Exactly one Firebase log and no Adjust log: FirstCharacterCreate is logged only by
        // Firebase, and the unknown name reaches neither provider.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertTrue(ShadowLog.getLogsForTag("Adjust").isEmpty());
    }

    @Test
    public void purchaseSendsPriceAndFirstPurchaseOnlyOnce() throws Exception {
        // A signed-in session gives the purchase tracking a user, npsn 3000001, whose first
        // purchase can be recorded.
        NXToySessionManager.getInstance().setSession(new NXToySession(3000001L, "token-1", 1));
        startEventKeys();
        waitUntil(() -> indexOf("Adjust", "trackEvent al3k9q") >= 0);

        NXPEventKeys.trackingPurchaseEvent(app, purchase("st-1"));
        // fp9p3a is the key expected only for the user's first purchase; pu2i7o is logged for
        // every purchase.
        waitUntil(() -> indexOf("Adjust", "trackEvent fp9p3a") >= 0);
        String purchase = message("Adjust", "trackEvent pu2i7o");
        // purchase() sets only product and stamp ids, so the price 160.0 and currency JPY checked
        // here are filled in on the tracking path.
        assertTrue(purchase, purchase.contains("itemid=" + PRODUCT_ID) && purchase.contains("stampid=st-1")
                && purchase.contains("revenue=160.0 JPY"));
        String firebase = message("FirebaseAnalytics", "logEvent purchase");
        assertTrue(firebase, firebase.contains("value=160.0 (Double)") && firebase.contains("currency=JPY (String)"));

        ShadowLog.clear();
        // Same user, second purchase: once pu2i7o is logged again, fp9p3a must be absent from the
        // freshly cleared log.
        NXPEventKeys.trackingPurchaseEvent(app, purchase("st-2"));
        waitUntil(() -> indexOf("Adjust", "trackEvent pu2i7o") >= 0);
        assertEquals(-1, indexOf("Adjust", "trackEvent fp9p3a"));
    }

    @Test
    public void earlierPurchasesOnServerStopFirstPurchase() throws Exception {
        NXToySessionManager.getInstance().setSession(new NXToySession(3000002L, "token-2", 1));
        // Fetches the user's purchase history from the server and waits until the preference
        // stores a count of 2, so the later purchase is not a first one.
        NXPEventKeys.setPurchaseHistories("3000002");
        waitUntil(() -> NXToyCommonPreferenceController.getInstance().getPurchaseHistories("3000002") == 2);
        startEventKeys();
        waitUntil(() -> indexOf("Adjust", "trackEvent al3k9q") >= 0);

        NXPEventKeys.trackingPurchaseEvent(app, purchase("st-3"));
        waitUntil(() -> indexOf("Adjust", "trackEvent pu2i7o") >= 0);
        assertEquals(-1, indexOf("Adjust", "trackEvent fp9p3a"));
    }

    @Test
    public void launchingIntentDataReachesAdjustDeepLink() throws Exception {
        startEventKeys();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("talesm://open/event?id=7"));
        // MainActivity is created with a VIEW intent, and its data URI is expected in an Adjust
        // appWillOpenUrl message.
        Robolectric.buildActivity(MainActivity.class, launch).create();

        waitUntil(() -> indexOf("Adjust", "appWillOpenUrl talesm://open/event?id=7") >= 0);
    }

    @Test
    public void adjustSessionGoesOnAfterAnActivityIsDestroyed() throws Exception {
        startEventKeys();
        waitUntil(() -> indexOf("Adjust", "trackEvent al3k9q") >= 0);
        // A full lifecycle up to destroy; a second activity must still produce onResume and
        // onPause messages afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ShadowLog.clear();

        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(indexOf("Adjust", "onResume") >= 0);
        assertTrue(indexOf("Adjust", "onPause") >= 0);
    }

    private String collected() {
        // Joins all received bodies into one string for substring checks.
        return server.received(AnalyticsRoutes.COLLECTOR_PATH).toString();
    }

    /**
     * Builds a result holding one transaction with only the product id and the given stamp id set.
     */
    private static NXToyBillingResult purchase(String stampId) {
        NXToyBillingTransaction transaction = new NXToyBillingTransaction();
        transaction.productId = PRODUCT_ID;
        transaction.stampId = stampId;
        NXToyBillingResult result = new NXToyBillingResult();
        result.result.billingTransactions.add(transaction);
        return result;
    }

    private void startEventKeys() throws Exception {
        // The callback sits in a private static field, read with get(null); calling
        // onCreateApplication repeats start-up without restarting the Robolectric application.
        Field field = NXPEventKeys.class.getDeclaredField("applicationLifecycleCallback");
        field.setAccessible(true);
        ((NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks) field.get(null)).onCreateApplication(app);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = NXPEventKeys.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Index of the first message under the tag that starts with the prefix, or -1; tests use it
     * both for presence and for order.
     */
    private static int indexOf(String tag, String prefix) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private static String message(String tag, String prefix) {
        int index = indexOf(tag, prefix);
        // Fails with the tag and prefix in the message when no such log exists.
        assertTrue("no " + tag + " log " + prefix, index >= 0);
        return ShadowLog.getLogsForTag(tag).get(index).msg;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20 seconds; the condition is checked before the timeout, and each round
        // idles the main looper and then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
