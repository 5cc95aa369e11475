/*
 * Wraps one type-4 thread row for a RecyclerView and remembers which thread is bound to it.
 * setThread updates both the field and the row. The click lambda reads the field at click time, so
 * a listener set once keeps reporting whichever thread was bound last. A null listener removes the
 * click handler.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListener;
import kr.co.callalin.toy.android.ui.board.view.type4.NXPCommunityThreadItemType4;

/**
 * One row of the thread page; clicking it reports the bound thread.
 */
public class ThreadItemViewHolder extends RecyclerView.ViewHolder {

    private final NXPCommunityThreadItemType4 threadItem;
    private NXToyCommunityThread thread;

    public ThreadItemViewHolder(NXPCommunityThreadItemType4 item) {
        super(item);
        threadItem = item;
    }

    public void setThread(NXToyCommunityThread thread) {
        this.thread = thread;
        threadItem.setThread(thread);
    }

    public void setThreadClickListener(NXPCommunityThreadListener listener) {
        threadItem.setOnClickListener(listener == null ? null : view -> listener.onClickThread(thread));
    }
}
