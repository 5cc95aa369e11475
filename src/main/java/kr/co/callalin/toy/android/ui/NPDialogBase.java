package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.callalin.core.toylog.ToyLog;

/**
 * Base of the SDK's full-window dialogs: a framework DialogFragment whose content comes from
 * createView(), with its own back handling and a progress indicator on top.
 */
public abstract class NPDialogBase extends DialogFragment {
    private static final String KEY_THEME = "android:theme";

    protected Context applicationContext;

    private ProgressDialog progressDialog;

    /**
     * Full-screen theme when the host activity runs full screen, otherwise a plain no-action-bar
     * theme. Subclasses store it under the "android:theme" argument.
     */
    public static int getToyDefaultTheme(Activity activity) {
        boolean fullScreen = activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        return fullScreen ? android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
                : android.R.style.Theme_DeviceDefault_Light_NoActionBar;
    }

    public abstract View createView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = getActivity().getApplicationContext();
        setStyle(STYLE_NO_TITLE, getArguments().getInt(KEY_THEME));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                NPDialogBase.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    /**
     * Called for the dialog's back key. Closes the dialog unless a subclass decides otherwise.
     */
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void dismiss() {
        dismissProgressDialog();
        if (getFragmentManager() == null) {
            ToyLog.d("dismiss: dialog is not attached");
            return;
        }
        dismissAllowingStateLoss();
    }

    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void showProgressDialog() {
        Activity activity = getActivity();
        if (activity == null || isShowingProgressDialog()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the dialog on the activity's framework fragment manager and runs the transaction at
     * once, so the dialog exists when this returns.
     */
    public void showDialog(Activity activity, String tag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        show(fragmentManager, tag);
        fragmentManager.executePendingTransactions();
    }
}
