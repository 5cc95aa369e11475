/*
 * Lays out a community home screen as a fixed four-row RecyclerView: main banners, sub banners, a
 * thread page header and a paged thread list. setCommunityInfo copies the three lists out of a
 * community result and derives the page count, and onBindViewHolder hands each row its data plus a
 * click lambda. Banner and thread clicks come back through private notify methods to the listeners
 * set on this adapter. Page buttons in the header go through moveThreadPage, which asks the thread
 * list row to move and writes the returned page number back into the header. The adapter keeps the
 * holder it created for each row, so orientation changes and page moves can reach rows after
 * binding.
 */
package kr.co.callalin.toy.android.ui.board.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityHome;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;
import kr.co.callalin.toy.android.ui.board.holder.MainBannerViewHolder;
import kr.co.callalin.toy.android.ui.board.holder.SubBannerViewHolder;
import kr.co.callalin.toy.android.ui.board.holder.ThreadListViewHolder;
import kr.co.callalin.toy.android.ui.board.holder.ThreadTitleViewHolder;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListener;

public class NXPCommunityHomeType4Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types double as row positions: getItemViewType maps positions 0 to 3 onto the same four
     * numbers.
     */
    private static final int MAIN_BANNER = 0;
    private static final int SUB_BANNER = 1;
    private static final int THREAD_TITLE = 2;
    private static final int THREAD_LIST = 3;
    /**
     * Rows are fixed, so getItemCount returns this four however many banners or threads were
     * loaded.
     */
    private final int ITEM_COUNT = 4;
    /**
     * Threads per page, used only when deriving maxPageCount.
     */
    private final int THREAD_COUNT_PER_PAGE = 4;

    /**
     * Last orientation passed to setScreenOrientation; it starts at 0 and is reapplied to both
     * banner holders on every bind.
     */
    private int screenOrientation;

    private List<NXToyCommunityBanner> mainBannerList;
    private List<NXToyCommunityBanner> subBannerList;
    private List<NXToyCommunityThread> threadList;

    private NXPCommunityBannerListener bannerClickListener;
    private NXPCommunityThreadListener threadClickListener;

    /**
     * The holder most recently created for each row type, kept so setScreenOrientation and
     * moveThreadPage can reach rows already on screen; each stays null until RecyclerView creates
     * that row.
     */
    private MainBannerViewHolder mainBannerViewHolder;
    private SubBannerViewHolder subBannerViewHolder;
    private ThreadTitleViewHolder threadTitleViewHolder;
    private ThreadListViewHolder threadListViewHolder;

    /**
     * Number of thread pages, derived in setCommunityInfo; it stays 0 until a thread list arrives.
     */
    private int maxPageCount;

    public NXPCommunityHomeType4Adapter() {
        screenOrientation = 0;
        maxPageCount = 0;
    }

    public void setCommunityInfo(NXToyGetCommunityResult result) {
        // A result without a home section leaves every list and the page count as they were.
        if (result.communityHome == null) {
            return;
        }

        // Each place is read on its own, so a missing place keeps the list from an earlier call;
        // only the fields change here, and rows show them when they are next bound.
        if (result.communityHome.place1 != null) {
            mainBannerList = result.communityHome.place1.banners;
        }

        if (result.communityHome.place2 != null) {
            subBannerList = result.communityHome.place2.banners;
        }

        if (result.communityHome.place3 != null) {
            threadList = result.communityHome.place3.threads;
            if (threadList != null) {
                // Ceiling division: 9 threads give 9 / 4 = 2 full pages plus 1 for the leftover
                // thread, so 3 pages; 8 threads give exactly 2, and 0 threads give 0.
                maxPageCount = (threadList.size() / THREAD_COUNT_PER_PAGE) + (((threadList.size() % THREAD_COUNT_PER_PAGE) > 0) ? 1 : 0);
            }
        }
    }

    public void setBannerListener(NXPCommunityBannerListener listener) {
        bannerClickListener = listener;
    }

    public void setThreadListener(NXPCommunityThreadListener listener) {
        threadClickListener = listener;
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
        // Holders that already exist are updated now; rows bound later pick up the stored value in
        // onBindViewHolder.
        if (mainBannerViewHolder != null) {
            mainBannerViewHolder.setScreenOrientation(orientation);
        }

        if (subBannerViewHolder != null) {
            subBannerViewHolder.setScreenOrientation(orientation);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Each created holder is also stored in its field, replacing any earlier holder of that
        // type.
        switch (viewType) {
            case MAIN_BANNER:
                mainBannerViewHolder = new MainBannerViewHolder(context, inflater.inflate(R.layout.nxp_community_main_banner_view, parent, false));
                return mainBannerViewHolder;
            case SUB_BANNER:
                subBannerViewHolder = new SubBannerViewHolder(context, inflater.inflate(R.layout.nxp_community_sub_banner_view, parent, false));
                return subBannerViewHolder;
            case THREAD_TITLE:
                threadTitleViewHolder = new ThreadTitleViewHolder(inflater.inflate(R.layout.nxp_community_thread_title_view, parent, false));
                return threadTitleViewHolder;
            case THREAD_LIST:
            // Any unknown view type falls through to the thread list row.
            default:
                threadListViewHolder = new ThreadListViewHolder(context, inflater.inflate(R.layout.nxp_community_thread_list_view_type4, parent, false));
                return threadListViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MainBannerViewHolder) {
            MainBannerViewHolder bannerHolder = (MainBannerViewHolder) holder;
            bannerHolder.setScreenOrientation(screenOrientation);
            bannerHolder.setBanners(mainBannerList);
            // The lambda calls back into this adapter rather than capturing the listener, so a
            // banner listener set after binding is still reached when a banner is clicked.
            bannerHolder.setBannerClickListener(banner -> NXPCommunityHomeType4Adapter.this.notifyOnClickBanner(banner));
        } else if (holder instanceof SubBannerViewHolder) {
            SubBannerViewHolder subBannerHolder = (SubBannerViewHolder) holder;
            subBannerHolder.setScreenOrientation(screenOrientation);
            subBannerHolder.setBanners(subBannerList);
            subBannerHolder.setBannerClickListener(banner -> NXPCommunityHomeType4Adapter.this.notifyOnClickBanner(banner));
        } else if (holder instanceof ThreadListViewHolder) {
            ThreadListViewHolder threadListHolder = (ThreadListViewHolder) holder;
            threadListHolder.setThreadList(threadList);
            threadListHolder.setThreadClickListener(thread -> NXPCommunityHomeType4Adapter.this.notifyOnClickThread(thread));
        } else if (holder instanceof ThreadTitleViewHolder) {
            ThreadTitleViewHolder threadTitleHolder = (ThreadTitleViewHolder) holder;
            threadTitleHolder.setMaxPageCount(maxPageCount);
            // Every bind resets the header text to page 1.
            threadTitleHolder.setPageText(1);
            threadTitleHolder.setButtonClickListener(button -> NXPCommunityHomeType4Adapter.this.moveThreadPage(button));
        }
    }

    @Override
    public int getItemCount() {
        return ITEM_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return MAIN_BANNER;
            case 1:
                return SUB_BANNER;
            case 2:
                return THREAD_TITLE;
            case 3:
                return THREAD_LIST;
            // Unreached while getItemCount is 4; any other position would be returned unchanged as
            // its own view type.
            default:
                return position;
        }
    }

    /**
     * Banner clicks are dropped while no listener is set.
     */
    private void notifyOnClickBanner(NXToyCommunityBanner banner) {
        if (bannerClickListener != null) {
            bannerClickListener.onClickBanner(banner);
        }
    }

    private void notifyOnClickThread(NXToyCommunityThread thread) {
        if (threadClickListener != null) {
            threadClickListener.onClickThread(thread);
        }
    }

    private void moveThreadPage(ThreadTitleViewHolder.NXToyCommunityPageButton button) {
        // Nothing happens until the thread list row has been created; that row picks the new page
        // within maxPageCount and returns it, and the header text is then set to match.
        if (threadListViewHolder != null) {
            int pageNumber = threadListViewHolder.moveThreadList(button, maxPageCount);
            threadTitleViewHolder.setPageText(pageNumber);
        }
    }
}
