/*
 * Fills a fixed row of four sub banner slots, binding each slot to the banner at the same index in
 * a copied list. Slots beyond the end of the list show a built-in no-board image instead of a
 * banner. Item views reuse MainBannerItemViewHolder in its SUB_BANNER mode, and clicks from any
 * item are forwarded to the listener set through setBannerClickListener.
 */
package kr.co.callalin.toy.android.ui.board.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.holder.MainBannerItemViewHolder;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerItem;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;

public class NXPCommunitySubBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-visible, unlike the other fields; setBanners empties and refills it.
     */
    ArrayList<NXToyCommunityBanner> subBannerList = new ArrayList<>();
    private NXPCommunityBannerListener bannerClickListener;
    private final Context context;
    private int orientation = 0;


    public NXPCommunitySubBannerAdapter(Context context) {
        this.context = context;
    }


    /**
     * A null list leaves only empty slots once they are rebound; only the contents change here.
     */
    public void setBanners(List<NXToyCommunityBanner> list) {
        subBannerList.clear();

        if (list != null) {
            subBannerList.addAll(list);
        }
    }

    public NXToyCommunityBanner getBanner(int position) {
        // Returns null past the end, which onBindViewHolder treats as an empty slot; with 2
        // banners, positions 2 and 3 get null.
        if (position >= subBannerList.size()) {
            return null;
        }

        return subBannerList.get(position);
    }

    private void notifyOnClickBanner(NXToyCommunityBanner banner) {
        if (bannerClickListener != null) {
            bannerClickListener.onClickBanner(banner);
        }
    }

    public void setBannerClickListener(NXPCommunityBannerListener listener) {
        bannerClickListener = listener;
    }

    public void setScreenOrientation(int screenOrientation) {
        orientation = screenOrientation;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates through the system inflater of the stored context rather than the parent's
        // context.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NXPCommunityBannerItem item = (NXPCommunityBannerItem) inflater.inflate(R.layout.nxp_community_sub_banner_item, parent, false);
        item.setOnClickBannerListener(banner -> notifyOnClickBanner(banner));
        return new MainBannerItemViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NXToyCommunityBanner banner = getBanner(position);

        if (banner == null) {
            // The image is set on the view directly, so a recycled slot that showed a banner
            // before is overwritten with the no-board image.
            ImageView bannerImageView = holder.itemView.findViewById(R.id.banner_image_view);
            bannerImageView.setImageResource(R.drawable.img_no_board);
        } else {
            if (holder instanceof MainBannerItemViewHolder) {
                ((MainBannerItemViewHolder) holder).setBanner(banner, orientation, MainBannerItemViewHolder.SUB_BANNER);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always four slots, however many banners there are; banners past the fourth are never
        // shown.
        return 4;
    }
}
