/*
 * Robolectric tests that bind the community home's title, thread-list and banner-strip row holders
 * a second time and check that the second bind wins. The pager must reappear when the page count
 * goes from 0 to 3. The list must leave its empty state once it has threads. The strip must report
 * the new banners. Each row is inflated from its real layout with the activity built in setUp.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

/** The community home's rows, bound again as the home list rebinds them. */
@RunWith(RobolectricTestRunner.class)
public class CommunityBoardHoldersTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so rows inflated from it,
        // and the content view the banner test gives it, can lay out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void thePagerShowsAgainOnceThereArePages() {
        ThreadTitleViewHolder title = new ThreadTitleViewHolder(inflate(R.layout.nxp_community_thread_title_view));
        // The first bind, with no pages, leaves the pager GONE, which the second bind must undo.
        title.setMaxPageCount(0);
        title.setPageText(1);
        assertEquals(View.GONE, title.itemView.findViewById(R.id.buttonLeft).getVisibility());

        title.setMaxPageCount(3);
        title.setPageText(1);
        for (int id : new int[]{R.id.pageText, R.id.maxPageText, R.id.buttonLeft, R.id.buttonRight}) {
            assertEquals(View.VISIBLE, title.itemView.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theThreadListLeavesItsEmptyStateAndPagesFromOne() {
        ThreadListViewHolder list = new ThreadListViewHolder(activity, inflate(R.layout.nxp_community_thread_list_view_type4));
        // The empty list is bound first, so the empty-state views are shown before the nine
        // threads replace them.
        list.setThreadList(new ArrayList<>());
        assertEquals(0, list.moveThreadList(ThreadTitleViewHolder.NXToyCommunityPageButton.LEFT, 0));

        List<NXToyCommunityThread> threads = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            threads.add(new NXToyCommunityThread());
        }
        list.setThreadList(threads);
        assertEquals(View.GONE, list.itemView.findViewById(R.id.noMainNewsTextView).getVisibility());
        assertEquals(View.GONE, list.itemView.findViewById(R.id.noMainNewsImageView).getVisibility());
        // Expecting 1 here, not 0 as in the empty case, checks that paging counts from one once
        // threads are present.
        assertEquals(1, list.moveThreadList(ThreadTitleViewHolder.NXToyCommunityPageButton.LEFT, 3));
    }

    @Test
    public void aReboundBannerStripShowsTheNewBannersAndCountsEachLapOnce() throws Exception {
        MainBannerViewHolder holder = new MainBannerViewHolder(activity, inflate(R.layout.nxp_community_main_banner_view));
        List<NXToyCommunityBanner> clicked = new ArrayList<>();
        holder.setBannerClickListener(clicked::add);
        // Without a window the RecyclerView lays out no children, and getChildAt(0) below would be
        // null.
        activity.setContentView(holder.itemView);
        holder.setBanners(banners(1101));
        // Idling runs the posted layout work, so the second bind replaces a strip that is already
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        holder.setBanners(banners(2201));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView strip = holder.itemView.findViewById(R.id.mainBannerRecyclerView);
        strip.getChildAt(0).performClick();
        // 2201 is the first id of the second set, so the tap must reach the rebound data, not the
        // stale 1101.
        assertEquals(2201, clicked.get(0).bannerId);

        // Three banners: position 4 is the second banner again, one lap on.
        ((LinearLayoutManager) strip.getLayoutManager()).scrollToPositionWithOffset(4, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // lapCount is private, so it is read by reflection, and renaming the field breaks this
        // test only at run time.
        Field laps = MainBannerViewHolder.class.getDeclaredField("lapCount");
        laps.setAccessible(true);
        // The strip was bound twice before the scroll, yet the count must still be 1, matching 4 /
        // 3 = 1 whole lap.
        assertEquals(1L, laps.getLong(holder));
    }

    private View inflate(int layout) {
        return LayoutInflater.from(activity).inflate(layout, null, false);
    }

    private static List<NXToyCommunityBanner> banners(long firstId) {
        List<NXToyCommunityBanner> banners = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            NXToyCommunityBanner banner = new NXToyCommunityBanner();
            // Ids run firstId to firstId + 2, so 1101–1103 and 2201–2203 never overlap between the
            // two sets.
            banner.bannerId = firstId + i;
            banners.add(banner);
        }
        return banners;
    }
}
