/*
 * Shows a vertical list of community threads one page at a time, with a placeholder text and image
 * for when there is nothing to show. setThreadList hands the threads to the adapter and toggles
 * the placeholders. moveThreadList turns a left or right page button into a new page number,
 * stores it, passes it to the adapter and returns it so the caller can display it. currentPage
 * starts at 1 and is the only state kept between calls.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;
import kr.co.callalin.toy.android.ui.board.adapter.NXPCommunityThreadListAdapter;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListener;

public class ThreadListViewHolder extends RecyclerView.ViewHolder {

    private final NXPCommunityThreadListAdapter threadListAdapter;
    private final TextView noMainNewsTextView;
    private final ImageView noMainNewsImageView;

    /**
     * One-based page index. It becomes 0 after moveThreadList is called with a page count of 0.
     */
    private int currentPage = 1;

    public ThreadListViewHolder(Context context, View root) {
        super(root);
        RecyclerView threadList = root.findViewById(R.id.threadListRecyclerView);

        threadListAdapter = new NXPCommunityThreadListAdapter(context);
        threadList.setAdapter(threadListAdapter);
        threadList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        noMainNewsTextView = root.findViewById(R.id.noMainNewsTextView);
        noMainNewsImageView = root.findViewById(R.id.noMainNewsImageView);
    }

    /**
     * A null or empty list shows both placeholders, any other list hides them, and the list is
     * still handed to the adapter as is.
     */
    public void setThreadList(List<NXToyCommunityThread> threads){
        if(threads == null || threads.size() == 0){
            showNoMainNewsTextView(true);
            showNoMainNewsImageView(true);
        } else {
            showNoMainNewsTextView(false);
            showNoMainNewsImageView(false);
        }

        threadListAdapter.setThreads(threads);
    }

    public void setThreadClickListener(NXPCommunityThreadListener threadClickListener){
        threadListAdapter.setThreadClickListener(threadClickListener);
    }


    /**
     * Returns the new page. On page 3 of 5, RIGHT gives 4. On page 5 of 5, RIGHT stays at 5.
     */
    public int moveThreadList(ThreadTitleViewHolder.NXToyCommunityPageButton buttonDirection, int maxPageCount){
        currentPage = this.calculatePage(buttonDirection, maxPageCount);
        threadListAdapter.setPage(currentPage);

        threadListAdapter.notifyItemRangeChanged(0, 5);
        threadListAdapter.notifyDataSetChanged();

        return currentPage;
    }



    private int calculatePage(ThreadTitleViewHolder.NXToyCommunityPageButton buttonDirection, int maxPageCount){
        // With no pages, the placeholders are shown and 0 is returned, and moveThreadList also
        // stores 0 as currentPage.
        if(maxPageCount == 0){
            showNoMainNewsTextView(true);
            showNoMainNewsImageView(true);
            return 0;
        }

        int returnValue = currentPage;
        switch (buttonDirection){
            // Already on the first page, LEFT keeps the page unchanged. From 0 (no pages before)
            // it goes to the first page.
            case LEFT:
                if(currentPage <= 1)
                    return 1;
                return returnValue - 1;
            // RIGHT stops only when currentPage equals maxPageCount exactly. Page 4 of 5 moves to
            // 5, and from page 0 with 3 pages it moves to 1.
            case RIGHT:
                if(currentPage == maxPageCount)
                    return returnValue;
                return returnValue + 1;
            default:
                return returnValue;
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden placeholders take no layout space.
     */
    private void showNoMainNewsTextView(boolean visible){
        if(noMainNewsTextView == null)
            return;

        noMainNewsTextView.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }

    private void showNoMainNewsImageView(boolean visible){
        if(noMainNewsImageView == null)
            return;

        noMainNewsImageView.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }
}
