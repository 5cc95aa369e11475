/*
 * Header row of the thread list, holding a localized title, a "current/max" page indicator and
 * left and right buttons. Taps on the buttons are forwarded as NXToyCommunityPageButton values to
 * a single registered listener. setMaxPageCount must be called before setPageText, because
 * setPageText reads the stored count and hides the indicator and both buttons when it is zero.
 */
package kr.co.callalin.toy.android.ui.board.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityButtonClickListener;

public class ThreadTitleViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleText;
    private final TextView pageText;
    private final TextView maxPageText;
    private final ImageButton leftButton;
    private final ImageButton rightButton;

    /**
     * Total pages. The default of 0 makes setPageText hide the indicator and the buttons.
     */
    private int maxPageCount = 0;

    /**
     * Only one listener is kept. A later setButtonClickListener replaces it, and taps made before
     * any listener is set are dropped.
     */
    private NXPCommunityButtonClickListener buttonClickListener;

    public ThreadTitleViewHolder(View root){
        super(root);

        titleText = root.findViewById(R.id.titleText);
        if(titleText != null){
            titleText.setText(NXToyLocaleManager.getInstance().getString(R.string.npres_community_title_text_type4));
        }

        pageText = root.findViewById(R.id.pageText);
        maxPageText = root.findViewById(R.id.maxPageText);

        leftButton = root.findViewById(R.id.buttonLeft);
        // leftButton and rightButton are used here without null checks, so the layout must contain
        // buttonLeft and buttonRight.
        leftButton.setOnClickListener(view -> {
            notifyButtonClicked(NXToyCommunityPageButton.LEFT);
        });

        rightButton = root.findViewById(R.id.buttonRight);
        rightButton.setOnClickListener(view -> {
            notifyButtonClicked(NXToyCommunityPageButton.RIGHT);
        });
    }

    public void setButtonClickListener(NXPCommunityButtonClickListener listener){
        buttonClickListener = listener;
    }

    public void notifyButtonClicked(NXToyCommunityPageButton button){
        if(buttonClickListener != null)
            buttonClickListener.onButtonClick(button);
    }

    public void setMaxPageCount(int pageCount){
        maxPageCount = pageCount;
    }

    public void setPageText(int pageNumber){
        // If either page TextView is missing, the method changes nothing, not even the buttons.
        if(pageText == null ||
                maxPageText == null){
            return;
        }

        if(maxPageCount == 0){
            pageText.setVisibility(View.GONE);
            maxPageText.setVisibility(View.GONE);

            if(leftButton != null)
                leftButton.setVisibility(View.GONE);
            if(rightButton != null)
                rightButton.setVisibility(View.GONE);
            return;
        }
        // Shown again in case an earlier call had no pages. Page 2 of 5 shows "2" and "/5".
        pageText.setVisibility(View.VISIBLE);
        maxPageText.setVisibility(View.VISIBLE);
        if(leftButton != null)
            leftButton.setVisibility(View.VISIBLE);
        if(rightButton != null)
            rightButton.setVisibility(View.VISIBLE);
        pageText.setText(String.format("%d", pageNumber));
        maxPageText.setText(String.format("/%d", maxPageCount));
    }

    /**
     * Each direction carries a fixed int, LEFT 0 and RIGHT 1, which getValue exposes.
     */
    public enum NXToyCommunityPageButton{
        LEFT(0),
        RIGHT(1);

        private final int value;

        NXToyCommunityPageButton(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }
}
