/*
 * Shows sub banners as a grid inside a RecyclerView that is itself the holder's root view, with
 * two columns in portrait and four in landscape. The constructor wires a GridLayoutManager and a
 * sub-banner adapter. setBanners and setBannerClickListener pass straight through to that adapter.
 * setScreenOrientation changes the column count and asks the adapter to redraw.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.adapter.NXPCommunitySubBannerAdapter;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;

public class SubBannerViewHolder extends RecyclerView.ViewHolder{

    private final RecyclerView subBannerRecyclerView;
    private final NXPCommunitySubBannerAdapter subBannerAdapter;

    public SubBannerViewHolder(Context context, View root) {
        super(root);

        // The root must itself be a RecyclerView, or this cast throws ClassCastException.
        subBannerRecyclerView = (RecyclerView)root;
        subBannerRecyclerView.setHasFixedSize(true);
        subBannerRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        subBannerAdapter = new NXPCommunitySubBannerAdapter(context);
        subBannerRecyclerView.setAdapter(subBannerAdapter);
    }

    /**
     * This method issues no change notification itself.
     */
    public void setBanners(List<NXToyCommunityBanner> bannerList){
        if(subBannerAdapter != null){
            subBannerAdapter.setBanners(bannerList);
        }
    }

    public void setBannerClickListener(NXPCommunityBannerListener bannerListener){
        if(subBannerAdapter != null){
            subBannerAdapter.setBannerClickListener(bannerListener);
        }
    }

    public void setScreenOrientation(int screenOrientation){
        if(subBannerRecyclerView == null){
            return;
        }

        // Orientations other than portrait and landscape keep the current span count but still
        // refresh the adapter below.
        if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            if(subBannerRecyclerView.getLayoutManager() instanceof GridLayoutManager){
                ((GridLayoutManager) subBannerRecyclerView.getLayoutManager()).setSpanCount(4);
            }
        }
        else if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            if(subBannerRecyclerView.getLayoutManager() instanceof GridLayoutManager){
                ((GridLayoutManager) subBannerRecyclerView.getLayoutManager()).setSpanCount(2);
            }
        }

        // notifyDataSetChanged rebinds every visible cell, so items pick up the orientation just
        // passed to the adapter.
        subBannerAdapter.setScreenOrientation(screenOrientation);
        subBannerAdapter.notifyDataSetChanged();
    }
}
