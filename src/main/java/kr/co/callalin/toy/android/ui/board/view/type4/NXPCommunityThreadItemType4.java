/*
 * Fills a thread row's two text views from a thread. The views are looked up in onFinishInflate,
 * so the row must be inflated from a layout holding threadItemTitle and threadItemInfo before
 * setThread is called. A null thread blanks both views. The info line joins the writer and the
 * date, each only when present.
 */
package kr.co.callalin.toy.android.ui.board.view.type4;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

/**
 * Thread row of the type-4 home: the title, then the writer and date.
 */
public class NXPCommunityThreadItemType4 extends LinearLayout {

    private TextView titleView;
    private TextView infoView;

    public NXPCommunityThreadItemType4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.threadItemTitle);
        infoView = findViewById(R.id.threadItemInfo);
    }

    public void setThread(NXToyCommunityThread thread) {
        if (thread == null) {
            titleView.setText("");
            infoView.setText("");
            return;
        }
        titleView.setText(thread.title);
        StringBuilder info = new StringBuilder();
        if (thread.writer != null) {
            info.append(thread.writer);
        }
        if (thread.createDate != null) {
            // The separator goes in only when a writer came first. Writer and date give "writer ·
            // date"; a date alone gives just the date.
            info.append(info.length() > 0 ? " · " : "").append(thread.createDate);
        }
        infoView.setText(info);
    }
}
