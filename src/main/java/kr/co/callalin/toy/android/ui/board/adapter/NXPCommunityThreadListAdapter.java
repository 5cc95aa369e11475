/*
 * Shows one page of up to four threads out of a copied thread list. setPage selects a 1-based
 * page, getThread offsets each row position by the start of that page, and getItemCount shrinks
 * the last page to the threads left. Rows forward clicks on bound threads to the listener set
 * through setThreadClickListener.
 */
package kr.co.callalin.toy.android.ui.board.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;
import kr.co.callalin.toy.android.ui.board.holder.ThreadItemViewHolder;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListener;
import kr.co.callalin.toy.android.ui.board.view.type4.NXPCommunityThreadItemType4;

public class NXPCommunityThreadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<NXToyCommunityThread> threads = new ArrayList<>();
    private NXPCommunityThreadListener threadClickListener;
    private final Context context;
    /**
     * Zero-based page index; setPage converts from the 1-based page numbers its callers pass.
     */
    private int page = 0;

    public NXPCommunityThreadListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the thread references and refreshes every row; a null list empties the adapter.
     */
    public void setThreads(List<NXToyCommunityThread> list) {
        threads.clear();
        if (list != null) {
            threads.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the index changes here; rows show the new page once the adapter is next told its data
     * changed.
     */
    public void setPage(int pageNumber) {
        page = pageNumber - 1;
    }

    public void setThreadClickListener(NXPCommunityThreadListener listener) {
        threadClickListener = listener;
    }

    private NXToyCommunityThread getThread(int position) {
        // Page 2 (index 1), row 3: 3 + 1 * 4 = 7, the eighth thread.
        int pagedPosition = position + page * 4;
        // Rows outside the list give null rather than throwing.
        if (position < 0 || pagedPosition >= threads.size()) {
            return null;
        }
        return threads.get(pagedPosition);
    }

    private void notifyOnClickThread(NXToyCommunityThread thread) {
        if (threadClickListener != null) {
            threadClickListener.onClickThread(thread);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NXPCommunityThreadItemType4 item = (NXPCommunityThreadItemType4) LayoutInflater.from(context)
                .inflate(R.layout.nxp_community_thread_item_type4, parent, false);

        return new ThreadItemViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NXToyCommunityThread thread = getThread(position);
        if (holder instanceof ThreadItemViewHolder) {
            ThreadItemViewHolder threadItemViewHolder = (ThreadItemViewHolder) holder;
            threadItemViewHolder.setThread(thread);
            // A row without a thread is given a null listener in place of any listener left from
            // an earlier bind.
            if (thread == null) {
                threadItemViewHolder.setThreadClickListener(null);
            } else {
                threadItemViewHolder.setThreadClickListener(thr -> notifyOnClickThread(thr));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rows left on the current page, capped at four: 10 threads on page 3 give min(4, 10 - 8)
        // = 2.
        return Math.min(4, threads.size() - page * 4);
    }
}
