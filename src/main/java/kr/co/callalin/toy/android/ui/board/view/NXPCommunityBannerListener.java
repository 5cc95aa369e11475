/*
 * Receives a click on a banner cell, with its bound banner.
 */
package kr.co.callalin.toy.android.ui.board.view;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

public interface NXPCommunityBannerListener {
    void onClickBanner(NXToyCommunityBanner banner);
}
