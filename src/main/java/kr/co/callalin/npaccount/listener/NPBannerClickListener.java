package kr.co.callalin.npaccount.listener;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

/**
 * Told which banner of the community was clicked; the game follows its link.
 */
public interface NPBannerClickListener {
    void onBannerClick(NXToyCommunityBanner banner);
}
