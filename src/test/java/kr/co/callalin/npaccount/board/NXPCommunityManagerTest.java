/*
 * Drives the community singleton's showCommunity and getCommunityAlarmInfo against a local
 * PlatformServer. By default the locale is Japan and there is no saved community or region-alert
 * flag. Three lists collect what the banner-click, close and failure listeners receive, and the
 * tests assert on the count and order of those callbacks. The helpers pump the Robolectric main
 * looper until the dialog fragment, found by its tag, is showing, and then read its views. Some
 * tests edit the server's data or stop the server, or change the locale or the saved preferences,
 * before calling show, to steer which path the manager takes.
 */
package kr.co.callalin.npaccount.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import kr.co.callalin.npaccount.board.result.NXPCommunityAlarmInfoResult;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.NXPCommunityDialog;
import kr.co.callalin.toy.android.ui.board.adapter.NXPCommunitySubBannerAdapter;
import stubserver.PlatformServer;

/**
 * Native graphics mode makes views draw real pixels, which the saved screenshot needs. The fixed
 * screen qualifiers keep the layout, and so the number of laid-out list children the tests count,
 * the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class NXPCommunityManagerTest {

    private final NXPCommunityManager manager = NXPCommunityManager.getInstance();
    /**
     * Each of these three lists gathers what one of showCommunity's listeners receives.
     */
    private final List<NXToyCommunityBanner> clickedBanners = new ArrayList<>();
    private final List<NXToyResult> closes = new ArrayList<>();
    private final List<NXToyResult> failures = new ArrayList<>();
    private PlatformServer server;
    private Activity activity;
    private Locale savedLocale;

    @Before
    public void setUp() throws Exception {
        savedLocale = Locale.getDefault();
        // Every test starts from the Japanese locale, and tearDown restores the saved locale even
        // for tests that switch to another one.
        Locale.setDefault(Locale.JAPAN);
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        // Clearing the saved community id and the region-alert flag makes each test start as a
        // first visit; the region-change tests set them again where they need to.
        NXToyCommonPreferenceController.getInstance().removeLastAccessCommunityId();
        NXToyCommonPreferenceController.getInstance().removeRegionChangeAlertShown();
        // The manager is a singleton that outlives one test in Robolectric's sandbox.
        Field cache = NXPCommunityManager.class.getDeclaredField("cachedCommunityIdMap");
        // The field is private, so reflection opens it and the map is emptied, so that an id
        // cached by an earlier test cannot decide which community this test gets.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(manager)).clear();
        // A plain activity, taken through its full lifecycle, hosts the dialog fragment and
        // records the activities started from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The null check lets tearDown run even if setUp failed before the server started.
        if (server != null) {
            server.stop();
        }
        Locale.setDefault(savedLocale);
    }

    @Test
    public void showCommunityOpensOneDialogWithBannersAndThreadPages() throws Exception {
        // show is called twice before the looper runs, and the shown-dialogs count below confirms
        // that the second call adds no second dialog.
        show();
        show();
        NXPCommunityDialog dialog = awaitDialog();
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Japan Community", text(root, R.id.communityTitleText));

        // The banner images load asynchronously, so this waits until the first main banner and the
        // first three sub banners hold decoded bitmaps and all four sub-banner slots exist.
        await(() -> loaded(mainBanners(root).getChildAt(0)) && subBanners(root).getChildCount() == 4
                && loaded(subBanners(root).getChildAt(0)) && loaded(subBanners(root).getChildAt(1))
                && loaded(subBanners(root).getChildAt(2)));
        RecyclerView subBanners = subBanners(root);
        // The adapter count is the full set of main banners, not just the children laid out on
        // screen.
        assertEquals(9, mainBanners(root).getAdapter().getItemCount());
        // Three sub banners in the data: the fourth slot shows the placeholder.
        Drawable placeholder = ((ImageView) subBanners.getChildAt(3).findViewById(R.id.banner_image_view)).getDrawable();
        assertTrue(placeholder != null && !(placeholder instanceof BitmapDrawable));

        // Nine threads, four a page.
        assertEquals("1", text(root, R.id.pageText));
        // Four plus four plus one threads gives three pages.
        assertEquals("/3", text(root, R.id.maxPageText));
        assertEquals(List.of("JP notice 1", "JP notice 2", "JP notice 3", "JP notice 4"), threadTitles(root));
        root.findViewById(R.id.buttonRight).performClick();
        await(() -> threadTitles(root).get(0).equals("JP notice 5"));
        assertEquals("2", text(root, R.id.pageText));
        // Two clicks from page two move to page three, which holds only the ninth thread.
        root.findViewById(R.id.buttonRight).performClick();
        root.findViewById(R.id.buttonRight).performClick();
        await(() -> threadTitles(root).equals(List.of("JP notice 9")));
        assertEquals("3", text(root, R.id.pageText));
        // Going back to page two shows four threads again.
        root.findViewById(R.id.buttonLeft).performClick();
        await(() -> threadTitles(root).size() == 4);
        root.findViewById(R.id.buttonLeft).performClick();
        await(() -> threadTitles(root).get(0).equals("JP notice 1"));
        assertEquals("1", text(root, R.id.pageText));
        assertTrue(failures.isEmpty());

        // Written under target for a visual check; the assertions above do not depend on it.
        saveScreenshot(root, "community-dialog.png");
    }

    @Test
    public void bannerClickThreadClickAndCloseReachTheirTargets() {
        show();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        await(() -> mainBanners(root).getChildCount() > 0 && subBanners(root).getChildCount() == 4);
        RecyclerView mainBanners = mainBanners(root);
        RecyclerView subBanners = subBanners(root);

        // Of three clicks only two are recorded, because the fourth sub-banner slot holds the
        // placeholder. The list therefore holds the main banner first and then the second sub
        // banner.
        mainBanners.getChildAt(0).performClick();
        subBanners.getChildAt(1).performClick();
        subBanners.getChildAt(3).performClick();
        assertEquals(2, clickedBanners.size());
        assertEquals(1101, clickedBanners.get(0).bannerId);
        assertEquals("WEB_LINK", clickedBanners.get(0).linkType);
        assertEquals(1202, clickedBanners.get(1).bannerId);

        // A thread opens its page.
        await(() -> threadTitles(root).size() == 4);
        ((RecyclerView) root.findViewById(R.id.threadListRecyclerView)).getChildAt(1).performClick();
        // The thread click starts an activity whose data is that thread's page on the local
        // server; the activity's shadow hands over the started intent.
        assertEquals("http://127.0.0.1:18480/community/thread/10102",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Closing removes the fragment and reports exactly one close result, tagged with the
        // ShowCommunity request tag.
        root.findViewById(R.id.communityCloseButton).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG));
        assertEquals(1, closes.size());
        assertEquals(NXToyRequestTag.ShowCommunity.getValue(), closes.get(0).requestTag);
    }

    @Test
    public void maintenanceOpensTheDialogWithTheMaintenanceInfo() {
        // Changing the server's service status before show runs steers the manager into its
        // maintenance path.
        server.data("community").getAsJsonObject("service").addProperty("status", "maintenance");
        show();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        TextView notice = root.findViewById(R.id.communityMaintenanceText);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getText().toString(), notice.getText().toString().contains(
                "[KST] 2026.12.20 02:00 - 2026.12.20 06:00\n[PST] 2026.12.19 09:00 - 2026.12.19 13:00"));
        assertTrue(notice.getText().toString().contains("Server upgrade. Posting is paused."));
        // In maintenance the home list is hidden, and the dialog still opens without any failure.
        assertEquals(View.GONE, root.findViewById(R.id.communityHomeRecyclerView).getVisibility());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void comingSoonShowsThePopupAndThenReportsTheFailure() {
        server.data("community").getAsJsonObject("service").addProperty("status", "comingSoon");
        show();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The community is coming soon.", shadowOf(popup).getMessage().toString());
        // No failure is reported while the popup is up; only the positive button delivers it, with
        // the code this status maps to, and no dialog is left behind.
        assertTrue(failures.isEmpty());

        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, failures.size());
        assertEquals(33920, failures.get(0).errorCode);
        assertEquals(NXToyRequestTag.ShowCommunity.getValue(), failures.get(0).requestTag);
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG));
    }

    @Test
    public void anUnknownBoardIsReportedAsAMappedError() {
        // The overload that takes a parameter map asks for a board the server does not know.
        manager.showCommunity(activity, Collections.singletonMap("boardId", "99"),
                clickedBanners::add, closes::add, failures::add);
        await(() -> !failures.isEmpty());
        // The expected code is the not-available base code plus 7, and this assertion fixes that
        // exact offset.
        assertEquals(NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode() + 7, failures.get(0).errorCode);
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG));
    }

    @Test
    public void regionChangeAlertRemainKeepsTheSavedCommunity() {
        // A Korean user had chosen the Japanese community; Korea offers no region change.
        Locale.setDefault(Locale.KOREA);
        // The alert naming the Japan Community, and the title after the user stays, tie the saved
        // id 101 to that community.
        NXToyCommonPreferenceController.getInstance().setLastAccessCommunityId(101);
        show();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Japan Community"));

        // Staying keeps the saved id and sets the alert-shown flag, so the alert is not offered
        // again.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        assertEquals("Japan Community", text(root, R.id.communityTitleText));
        assertTrue(NXToyCommonPreferenceController.getInstance().isRegionChangeAlertShown());
        assertEquals(101, NXToyCommonPreferenceController.getInstance().getLastAccessCommunityId());
    }

    @Test
    public void regionChangeAlertNotRemainGoesBackToTheHomeCommunity() {
        Locale.setDefault(Locale.KOREA);
        NXToyCommonPreferenceController.getInstance().setLastAccessCommunityId(101);
        show();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Declining returns to the Korean home community, resets the saved id to 0 and sends 0 in
        // the next home request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        assertEquals("Korea Community", text(root, R.id.communityTitleText));
        assertEquals(0, NXToyCommonPreferenceController.getInstance().getLastAccessCommunityId());
        // received returns the bodies the server got for the path, and the last one is the newest
        // request.
        List<JsonElement> bodies = server.received("/community/home");
        assertEquals(0, bodies.get(bodies.size() - 1).getAsJsonObject().get("lastAccessCommunityId").getAsLong());
    }

    @Test
    public void regionChangeFromTheDialogRestartsItAndPersists() {
        show();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        ViewGroup regions = root.findViewById(R.id.communityRegionGroup);
        // Three region buttons are shown, and the one at index 1 is Global.
        assertEquals(3, regions.getChildCount());
        View global = regions.getChildAt(1);
        assertEquals("Global", ((TextView) global).getText().toString());

        // Choosing Global restarts the content with two pages of threads, saves 102, and still
        // leaves only one dialog showing.
        global.performClick();
        await(() -> "Global Community".equals(text(root, R.id.communityTitleText)));
        await(() -> "/2".equals(text(root, R.id.maxPageText)) && threadTitles(root).get(0).equals("Global notice 1"));
        assertTrue(regions.getChildAt(1).isSelected());
        assertEquals(102, NXToyCommonPreferenceController.getInstance().getLastAccessCommunityId());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown.isShowing()).count());

        // The next showCommunity asks for the chosen community.
        root.findViewById(R.id.communityCloseButton).performClick();
        show();
        View reopened = awaitDialog().getDialog().getWindow().getDecorView();
        assertEquals("Global Community", text(reopened, R.id.communityTitleText));
        List<JsonElement> bodies = server.received("/community/home");
        assertEquals(102, bodies.get(bodies.size() - 1).getAsJsonObject().get("lastAccessCommunityId").getAsLong());
    }

    @Test
    public void aRegionChangeThatFailsIsReportedAndNotSaved() {
        show();
        View root = awaitDialog().getDialog().getWindow().getDecorView();
        // With the server stopped, the region change request cannot succeed.
        server.stop();
        ((ViewGroup) root.findViewById(R.id.communityRegionGroup)).getChildAt(1).performClick();

        await(() -> !failures.isEmpty());
        // The failure carries the region-change code, the saved id stays 0, and the dialog is
        // taken down.
        assertEquals(NXToyErrorCode.COMMUNITY_REGION_CHANGE_FAIL.getCode(), failures.get(0).errorCode);
        assertEquals(0, NXToyCommonPreferenceController.getInstance().getLastAccessCommunityId());
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG));
    }

    @Test
    public void communityAlarmInfoGivesTheNewPostCountOrTheMappedError() {
        // A session with a login type is set first, because the last step shows that an empty
        // session gets the auth error instead.
        NXToySessionManager.getInstance().setSession(new NXToySession(1234L, "token", NXToyLoginType.LoginTypeGuest.getValue()));
        NXPCommunityAlarmInfoResult jp = alarmInfo();
        assertEquals(0, jp.errorCode);
        assertEquals(3, jp.result.newRecordNum);
        List<JsonElement> sent = server.received("/boara/record/new-count");
        // The last body the server received shows which sender id the request used.
        assertEquals("talesm_101", sent.get(sent.size() - 1).getAsJsonObject().get("senderId").getAsString());

        // The global community's sender has no record.
        Locale.setDefault(Locale.US);
        assertEquals(NXToyErrorCode.BOARA_NOT_FOUND_RECORD.getCode(), alarmInfo().errorCode);

        // No community for the country: the community code is shifted.
        Locale.setDefault(new Locale("", "ZZ"));
        // Removing the default flag from the community at index 1 leaves the unknown country ZZ
        // with no community, which gives the shifted code checked next.
        JsonObject global = server.data("community").getAsJsonArray("communities").get(1).getAsJsonObject();
        global.remove("default");
        assertEquals(NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode() + 14, alarmInfo().errorCode);

        // Not logged in with a toy login.
        NXToySessionManager.getInstance().setSession(new NXToySession());
        assertEquals(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), alarmInfo().errorCode);
    }

    /**
     * Collects the single callback of one alarm-info request, waiting until it arrives.
     */
    private NXPCommunityAlarmInfoResult alarmInfo() {
        List<NXPCommunityAlarmInfoResult> results = new ArrayList<>();
        manager.getCommunityAlarmInfo(results::add);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Routes the three listeners into the test's lists, so each test asserts on what they
     * received.
     */
    private void show() {
        manager.showCommunity(activity, clickedBanners::add, closes::add, failures::add);
    }

    /**
     * Waits until the fragment with the dialog tag exists and its dialog is showing, then looks
     * the fragment up again to return it.
     */
    private NXPCommunityDialog awaitDialog() {
        await(() -> {
            NXPCommunityDialog dialog = (NXPCommunityDialog) activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG);
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        return (NXPCommunityDialog) activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG);
    }

    private static RecyclerView mainBanners(View root) {
        return root.findViewById(R.id.mainBannerRecyclerView);
    }

    /**
     * The sub-banner list is found by its adapter type through a search of the view tree.
     */
    private static RecyclerView subBanners(View root) {
        return findList(root, list -> list.getAdapter() instanceof NXPCommunitySubBannerAdapter);
    }

    /**
     * A slot counts as loaded only when its image is a BitmapDrawable; the placeholder is some
     * other drawable, and a missing item counts as not loaded.
     */
    private static boolean loaded(View bannerItem) {
        return bannerItem != null
                && ((ImageView) bannerItem.findViewById(R.id.banner_image_view)).getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Only laid-out children are read, so the titles reflect the page that is currently shown.
     */
    private static List<String> threadTitles(View root) {
        RecyclerView list = root.findViewById(R.id.threadListRecyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.threadItemTitle));
        }
        return titles;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing id fails as an assertion here rather than as a null dereference on the next
        // line.
        assertNotNull(view);
        return view.getText().toString();
    }

    /**
     * A depth-first search that returns the first match in child order, or null when no view
     * matches.
     */
    private static RecyclerView findList(View view, Predicate<RecyclerView> test) {
        if (view instanceof RecyclerView && test.test((RecyclerView) view)) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Advances the paused looper's clock by 50 ms, running any posted work that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (frames, request callbacks) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time. Each round runs 50 ms of looper time and then
        // sleeps 20 ms, which gives the request threads time to post their callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // views not laid out yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void saveScreenshot(View root, String name) throws Exception {
        // createBitmap rejects a zero width or height, so the root must already be laid out when
        // this is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name);
        // Creates the target directory first, so that opening the output stream does not fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
