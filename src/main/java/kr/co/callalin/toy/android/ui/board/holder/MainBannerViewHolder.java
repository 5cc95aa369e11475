package kr.co.callalin.toy.android.ui.board.holder;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.toy.android.ui.board.adapter.NXPCommunityMainBannerAdapter;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;

public class MainBannerViewHolder extends RecyclerView.ViewHolder {

    private final ImageView leftIndicator;
    private final ImageView rightIndicator;
    private final RecyclerView mainBannerRecyclerView;
    private final NXPCommunityMainBannerAdapter mainBannerAdapter;

    /**
     * Net count of forward wraps minus backward wraps. Position 0 only wraps backward while this
     * is non-zero.
     */
    private long lapCount;

    public MainBannerViewHolder(Context context, View root) {
        super(root);
        leftIndicator = root.findViewById(R.id.mainBannerLeftIndicator);
        rightIndicator = root.findViewById(R.id.mainBannerRightIndicator);

        mainBannerRecyclerView = root.findViewById(R.id.mainBannerRecyclerView);
        mainBannerAdapter = new NXPCommunityMainBannerAdapter(context);
        mainBannerRecyclerView.setHasFixedSize(true);
        mainBannerRecyclerView.setAdapter(mainBannerAdapter);
        mainBannerRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        lapCount = 0;
    }

    public void setBanners(List<NXToyCommunityBanner> banners){
        if(mainBannerAdapter != null && mainBannerRecyclerView != null){
            if(banners != null && banners.size() > 0){
                //  Banner Setting
                mainBannerAdapter.setBanners(banners);
                mainBannerAdapter.notifyDataSetChanged();

                // Keeps the banner strip looping while tracking laps. With 3 banners, first
                // visible position 4 gives 4 % 3 == 1, so it jumps back to 1 and counts a lap.
                // Position 5 gives remainder 2 and jumps to 2. At position 0 after at least one
                // lap, it jumps to position 3, keeping the current scroll offset, and removes a
                // lap. The left arrow shows while the leftmost item is only partly on screen.
                // The listener of an earlier call is removed first, so one listener counts laps.
                mainBannerRecyclerView.clearOnScrollListeners();
                mainBannerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if(layoutManager == null)
                            return;

                        //현재 화면에서 맨 왼쪽 아이템의 position 얻어오기
                        int mostLeftVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        //현재 화면에서 완전히 보이는 맨 왼쪽 아이템의 position 얻어오기
                        int completelyLeftVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        //두개의 position이 다르다면 화살표 보여주기
                        setLeftIndicatorVisibility(mostLeftVisiblePosition != completelyLeftVisiblePosition);

                        //두번째 이미지부터 마지막 이미지까지 넘어오면
                        if(mostLeftVisiblePosition != 1 &&
                                mostLeftVisiblePosition % mainBannerAdapter.getBannerSize() == 1){
                            //두번째 이미지를 보여주기
                            layoutManager.scrollToPosition(1);
                            //한번 더 넘어왔으므로 1을 더해준다.
                            lapCount += 1;
                        }// 마지막 이미지에서 두번째 이미지 아닌 곳까지 넘어오면
                        else if(mostLeftVisiblePosition != 1 &&
                                mostLeftVisiblePosition > mainBannerAdapter.getBannerSize() &&
                                mostLeftVisiblePosition % mainBannerAdapter.getBannerSize() > 1){
                            //현재 포지션을 사이즈의 배수로 나누고 배너사이즈를 나눠서 나오는 나머지 위치를 보여주면 됨.
                            layoutManager.scrollToPosition(mostLeftVisiblePosition % mainBannerAdapter.getBannerSize());
                        }// 첫번째 이미지에서 왼쪽으로 넘어가면 한번 더 넘겨야함.
                        else if(mostLeftVisiblePosition == 0 &&
                                lapCount != 0){
                            //스크롤 오프셋 값을 적용해서 왼쪽으로 한번 더 넘어가게 함.
                            layoutManager.scrollToPositionWithOffset(mainBannerAdapter.getBannerSize(), -recyclerView.computeHorizontalScrollOffset());

                            //1만큼 감소
                            lapCount -= 1;
                        }
                    }
                });
            }
            else{
                // A null or empty list only hides both arrows. The adapter keeps whatever banners
                // it had.
                setLeftIndicatorVisibility(false);
                setRightIndicatorVisibility(false);
            }
        }
    }

    public void setBannerClickListener(NXPCommunityBannerListener bannerListener){
        if(mainBannerAdapter != null){
            mainBannerAdapter.setBannerClickListener(bannerListener);
        }
    }

    /**
     * Any orientation other than portrait or landscape keeps the current ratio, but it is still
     * forwarded to the adapter.
     */
    public void setScreenOrientation(int screenOrientation){
        if(mainBannerAdapter == null || mainBannerRecyclerView == null){
            return;
        }

        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            // The cast requires the banner list's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mainBannerRecyclerView.getLayoutParams();
            layoutParams.dimensionRatio = "330:146";
            mainBannerRecyclerView.setLayoutParams(layoutParams);
        }
        else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mainBannerRecyclerView.getLayoutParams();
            // Landscape keeps the same height ratio at twice the width: 660:146 against 330:146.
            layoutParams.dimensionRatio = "660:146";
            mainBannerRecyclerView.setLayoutParams(layoutParams);
        }

        mainBannerAdapter.setScreenOrientation(screenOrientation);
        // Full rebind so cells already on screen pick up the new orientation.
        mainBannerAdapter.notifyDataSetChanged();
    }

    /**
     * Left Indicator 표시
     */
    private void setLeftIndicatorVisibility(boolean visible) {
        if(leftIndicator == null)
            return;

        if (visible)
            leftIndicator.setVisibility(View.VISIBLE);
        else
            leftIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Right Indicator 표시
     */
    private void setRightIndicatorVisibility(boolean visible) {
        if(rightIndicator == null)
            return;

        if (visible)
            rightIndicator.setVisibility(View.VISIBLE);
        else
            rightIndicator.setVisibility(View.INVISIBLE);
    }
}
