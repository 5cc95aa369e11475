/*
 * Receives the page button that was clicked on the thread page.
 */
package kr.co.callalin.toy.android.ui.board.view;

import kr.co.callalin.toy.android.ui.board.holder.ThreadTitleViewHolder;

public interface NXPCommunityButtonClickListener {
    void onButtonClick(ThreadTitleViewHolder.NXToyCommunityPageButton button);
}
