/*
 * Binds one community banner into a banner item view. For the main-banner type it also manages a
 * no-event placeholder: when no banner is given it shows a placeholder image and a localized
 * message, and when a banner is given it hides that message.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerItem;

public class MainBannerItemViewHolder extends RecyclerView.ViewHolder{

    public static final int MAIN_BANNER = 0;
    public static final int SUB_BANNER = 1;

    public MainBannerItemViewHolder(NXPCommunityBannerItem bannerItem) {
        super(bannerItem);
    }

    /**
     * Only MAIN_BANNER gets the placeholder handling. For SUB_BANNER or any other type, a null
     * banner leaves the view as it was.
     */
    public void setBanner(NXToyCommunityBanner banner, int screenOrientation, int type) {
        if(type == MAIN_BANNER){
            if(banner == null){
                ImageView noMainBannerImageView = itemView.findViewById(R.id.banner_image_view);
                if(noMainBannerImageView != null){
                        noMainBannerImageView.setImageResource(R.drawable.img_no_event);
                }

                TextView noMainBannerTextView = itemView.findViewById(R.id.noMainBannerTextView);
                if(noMainBannerTextView != null){
                    noMainBannerTextView.setText(NXToyLocaleManager.getInstance().getString(R.string.npres_community_no_event_type4));
                    noMainBannerTextView.setVisibility(View.VISIBLE);
                }
            } else{
                // Hides the message that this reused holder may have shown for an earlier empty
                // bind.
                TextView noMainBannerTextView = itemView.findViewById(R.id.noMainBannerTextView);
                if(noMainBannerTextView != null){
                    noMainBannerTextView.setVisibility(View.GONE);
                }
            }
        }

        // The cast holds because the constructor only accepts an NXPCommunityBannerItem as the
        // item view.
        if(banner != null){
            ((NXPCommunityBannerItem)itemView).setBanner(banner, screenOrientation);
        }
    }
}
