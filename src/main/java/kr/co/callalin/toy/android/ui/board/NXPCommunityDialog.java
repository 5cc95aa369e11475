/*
 * Shows one community's home in an NPDialogBase window. showDialog stores the theme argument, then
 * createView inflates the layout and calls bindViews; after setCommunityInfo, restartDialog calls
 * bindViews again to redraw the open window. bindViews shows either the maintenance notice or a
 * type-4 home list, sends banner taps to the banner listener, opens tapped threads with a view
 * intent, and passes region taps to the region listener. On dismissal, a success result goes to
 * the close listener if one is set.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.NXPCommunityManager;
import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.board.adapter.NXPCommunityHomeType4Adapter;

/**
 * The community window: a header with the community's title, its region choices and a close
 * button, then either the maintenance notice or the type-4 home (main banners, sub banners,
 * thread pages).
 */
public class NXPCommunityDialog extends NPDialogBase {

    public static final String TAG = "NXPCommunityDialog";

    /**
     * Told which community the user picked among the region choices.
     */
    public interface RegionChangeListener {
        /**
         * Called with the dialog's activity and the tapped choice's communityId; the dialog itself
         * does not switch communities.
         */
        void onRegionChange(Activity activity, long communityId);
    }

    /**
     * Read by bindViews for the title, region choices, error code and home content, so it must be
     * non-null whenever the view is created or rebound.
     */
    private NXToyGetCommunityResult communityResult;
    /**
     * Any non-null map means maintenance: bindViews then shows the notice whatever the community's
     * error code, and appends the map's date and content entries.
     */
    private HashMap<String, String> maintenanceInfo;

    private NPBannerClickListener bannerClickListener;
    private NPCloseListener closeListener;
    /**
     * Called without a null check when a choice other than the current community is tapped, so it
     * must be set whenever such choices are shown.
     */
    private RegionChangeListener regionChangeListener;

    /**
     * Kept so that each rebind can find the child views again.
     */
    private View rootView;
    /**
     * Null while the maintenance notice is shown.
     */
    private NXPCommunityHomeType4Adapter homeAdapter;

    /**
     * metaData names the board or thread the home was asked for; the reply already holds its
     * threads, so the window needs nothing more from it.
     */
    public static NXPCommunityDialog newInstance(NXToyGetCommunityResult communityResult, Map<String, String> metaData,
                                                 HashMap<String, String> maintenanceInfo) {
        NXPCommunityDialog dialog = new NXPCommunityDialog();
        dialog.communityResult = communityResult;
        dialog.maintenanceInfo = maintenanceInfo;
        return dialog;
    }

    /**
     * Stores the default SDK theme for the activity, which NPDialogBase applies on creation.
     */
    @Override
    public void showDialog(Activity activity, String tag) {
        // Must be set before super.showDialog, because show and executePendingTransactions run
        // NPDialogBase.onCreate, which reads the theme from these arguments.
        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", getToyDefaultTheme(activity));
        setArguments(arguments);
        super.showDialog(activity, tag);
    }

    public void setBannerClickListener(NPBannerClickListener listener) {
        bannerClickListener = listener;
    }

    public void setCloseListener(NPCloseListener listener) {
        closeListener = listener;
    }

    public void setRegionChangeListener(RegionChangeListener listener) {
        regionChangeListener = listener;
    }

    public void setCommunityInfo(NXToyGetCommunityResult result) {
        communityResult = result;
    }

    public void setMaintenanceInfo(HashMap<String, String> info) {
        maintenanceInfo = info;
    }

    /**
     * Shows the community set last (after a region change) in the open window.
     */
    public void restartDialog() {
        // Needs createView to have run, since bindViews works on rootView.
        bindViews();
    }

    @Override
    public View createView() {
        // Inflated without a parent; the dialog attaches the returned view.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.nxp_community_dialog, null, false);
        // Closing goes through NPDialogBase.dismiss, which also clears the progress indicator, and
        // ends in onDismiss, which tells the close listener.
        rootView.findViewById(R.id.communityCloseButton).setOnClickListener(view -> dismiss());
        RecyclerView homeView = rootView.findViewById(R.id.communityHomeRecyclerView);
        // The layout manager is set only here; bindViews only swaps adapters, so a rebind keeps
        // it.
        homeView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        bindViews();
        return rootView;
    }

    private void bindViews() {
        TextView titleView = rootView.findViewById(R.id.communityTitleText);
        titleView.setText(communityResult.userTitle);
        // Region choices are rebuilt before the maintenance check, so they stay usable during
        // maintenance.
        bindRegionChoices();

        TextView maintenanceView = rootView.findViewById(R.id.communityMaintenanceText);
        RecyclerView homeView = rootView.findViewById(R.id.communityHomeRecyclerView);
        // True when the manager supplied maintenance info or the reply carries the
        // COMMUNITY_MAINTENANCE code; for example, that code with null info shows only the
        // localized notice line.
        boolean maintenance = maintenanceInfo != null
                || communityResult.errorCode == NXToyErrorCode.COMMUNITY_MAINTENANCE.getCode();
        if (maintenance) {
            maintenanceView.setText(getMaintenanceText());
            maintenanceView.setVisibility(View.VISIBLE);
            homeView.setVisibility(View.GONE);
            // The adapter is dropped so that a later orientation change has nothing to update.
            homeView.setAdapter(null);
            homeAdapter = null;
            return;
        }
        maintenanceView.setVisibility(View.GONE);
        homeView.setVisibility(View.VISIBLE);

        // Each bind makes a new adapter, so a region switch through restartDialog never shows the
        // previous community's items.
        homeAdapter = new NXPCommunityHomeType4Adapter();
        homeAdapter.setCommunityInfo(communityResult);
        // Gets the current orientation here; onConfigurationChanged passes on later changes.
        homeAdapter.setScreenOrientation(getResources().getConfiguration().orientation);
        // Banner taps are forwarded only if a banner listener is set; the dialog opens nothing
        // itself for a banner.
        homeAdapter.setBannerListener(banner -> {
            if (bannerClickListener != null) {
                bannerClickListener.onBannerClick(banner);
            }
        });
        // Thread taps open the thread URL with a view intent on the host activity; the dialog
        // stays open.
        homeAdapter.setThreadListener(thread ->
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(thread.url))));
        homeView.setAdapter(homeAdapter);
    }

    private String getMaintenanceText() {
        // Starts with the localized maintenance line; with info present, the date and then the
        // content follow, each after a blank line.
        StringBuilder text = new StringBuilder(NXToyLocaleManager.getInstance().getString(R.string.npres_community_maintenance));
        if (maintenanceInfo != null) {
            text.append("\n\n").append(maintenanceInfo.get(NXPCommunityManager.KEY_MAINTENANCE_INFO_DATE))
                    .append("\n\n").append(maintenanceInfo.get(NXPCommunityManager.KEY_MAINTENANCE_INFO_CONTENT));
        }
        return text.toString();
    }

    /**
     * One choice per community in regionChangeList; the current community is shown selected and
     * does nothing when tapped.
     */
    private void bindRegionChoices() {
        LinearLayout regionGroup = rootView.findViewById(R.id.communityRegionGroup);
        // Cleared first so that a rebind after a region change does not add a second set of
        // choices.
        regionGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (NXToyGetCommunityResult.NXPCommunityRegionChange region : communityResult.regionChangeList) {
            TextView choice = (TextView) inflater.inflate(R.layout.nxp_community_region_item, regionGroup, false);
            choice.setText(region.alias);
            // The current community is found by ID; its choice is marked selected and its tap does
            // nothing.
            boolean current = region.communityId == communityResult.communityId;
            choice.setSelected(current);
            choice.setOnClickListener(view -> {
                if (!current) {
                    regionChangeListener.onRegionChange(getActivity(), region.communityId);
                }
            });
            regionGroup.addView(choice);
        }
        // The group is hidden only when the reply lists no regions; a single entry is still shown
        // as one choice.
        regionGroup.setVisibility(communityResult.regionChangeList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // During maintenance there is no adapter, so only a live home list gets the new
        // orientation.
        if (homeAdapter != null) {
            homeAdapter.setScreenOrientation(newConfig.orientation);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the close button and the back key, and reports
        // SUCCESS tagged ShowCommunity.
        if (closeListener != null) {
            closeListener.onClose(new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "",
                    NXToyRequestTag.ShowCommunity.getValue()));
        }
    }
}
