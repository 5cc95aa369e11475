/*
 * Receives a click on a thread row, with its bound thread.
 */
package kr.co.callalin.toy.android.ui.board.view;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

public interface NXPCommunityThreadListener {
    void onClickThread(NXToyCommunityThread thread);
}
