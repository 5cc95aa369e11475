/*
 * Supplies a banner carousel whose positions repeat the banner list, so the same banners come
 * round again as the user scrolls past the end. setBanners copies the list, getItemCount sizes the
 * carousel from the list and the orientation, and getBanner maps each adapter position back onto a
 * banner by modulo. Every item view gets a click callback when it is created, and that callback
 * forwards only non-null banners to the listener set through setBannerClickListener.
 */
package kr.co.callalin.toy.android.ui.board.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.holder.MainBannerItemViewHolder;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerItem;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;

public class NXPCommunityMainBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<NXToyCommunityBanner> banners = new ArrayList<>();
    private NXPCommunityBannerListener bannerClickListener;
    private final Context context;
    /**
     * Compared against the Configuration orientation constants; 0 is neither portrait nor
     * landscape, so it holds until setScreenOrientation is called.
     */
    private int orientation = 0;

    public NXPCommunityMainBannerAdapter(Context context) {
        this.context = context;
    }

    /**
     * The banner references are copied into the adapter's own list, so later changes to the
     * caller's list do not reach it; a null list empties it.
     */
    public void setBanners(List<NXToyCommunityBanner> list) {
        banners.clear();
        if (list != null) {
            banners.addAll(list);
        }
    }

    private NXToyCommunityBanner getBanner(int position) {
        // With no banners, every slot binds a null banner.
        if (banners.size() == 0) {
            return null;
        }

        if (banners.size() == 1 && ((position % 2) == 1) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return banners.get(0);
        }

        // Positions wrap around the banner list
        position = position % banners.size();
        // For 3 banners, position 7 gives 7 % 3 = 1, the second banner.
        return banners.get(position);
    }

    private void notifyOnClickBanner(NXToyCommunityBanner banner) {
        if (bannerClickListener != null && banner != null) {
            bannerClickListener.onClickBanner(banner);
        }
    }

    public void setBannerClickListener(NXPCommunityBannerListener listener) {
        bannerClickListener = listener;
    }

    public void setScreenOrientation(int screenOrientation) {
        orientation = screenOrientation;
    }

    public int getBannerSize() {
        // At least 2, so a single banner still yields two slots per round.
        return Math.max(banners.size(), 2);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NXPCommunityBannerItem item = (NXPCommunityBannerItem) LayoutInflater.from(context)
                .inflate(R.layout.nxp_community_main_banner_item, parent, false);
        item.setOnClickBannerListener(banner -> notifyOnClickBanner(banner));

        return new MainBannerItemViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NXToyCommunityBanner banner = getBanner(position);
        if (holder instanceof MainBannerItemViewHolder) {
            ((MainBannerItemViewHolder) holder).setBanner(banner, orientation, MainBannerItemViewHolder.MAIN_BANNER);
        }
    }

    @Override
    public int getItemCount() {
        // An empty carousel still has slots bound with a null banner: 1 in portrait, and 2 in
        // landscape or before any orientation is set.
        if (banners.size() == 0) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return 1;
            }

            return 2;
        }

        // Three rounds of slots: 1 banner gives max(1, 2) * 3 = 6 items, and 5 banners give 15.
        return getBannerSize() * 3;
    }
}
