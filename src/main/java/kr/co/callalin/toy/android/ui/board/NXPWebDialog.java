/*
 * Hosts a web page in a dialog, with a back-and-close bar above a WebView. prepare stores the web
 * info and picks the theme, and must run before the view is made, because createView reads webInfo
 * to load its URL. Each navigation passes through handleUrl: a registered scheme action runs
 * first, http and https pages load, and anything else is blocked and logged. Subclasses use
 * onWebViewCreated to set up the WebView before the first load. Back walks the page history before
 * closing, onDismiss tells the close listener once, and onDestroyView destroys the WebView.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * A dialog with a WebView showing the NXPWebInfo URL. A navigation to a scheme registered in the
 * web info runs that scheme's action instead of loading; other non-web schemes are not loaded.
 */
public class NXPWebDialog extends NPDialogBase {

    /** Told once when the dialog closes, whatever closed it; the code is 0. */
    public interface CloseListener {
        void onClose(int code);
    }

    /**
     * Set by prepare. It supplies the URL, the full-screen flag and the scheme actions.
     */
    private NXPWebInfo webInfo;
    private CloseListener closeListener;
    /**
     * Kept as a flag so hideBackButton works even before the view exists; createView applies it.
     */
    private boolean backButtonHidden;
    private ImageButton backButton;
    protected WebView webView;

    public static NXPWebDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        return prepare(new NXPWebDialog(), activity, webInfo);
    }

    protected static <T extends NXPWebDialog> T prepare(T dialog, Activity activity, NXPWebInfo webInfo) {
        Bundle bundle = new Bundle();
        // The theme travels in the arguments under the key android:theme. Full-screen web info
        // gets the device default light full-screen theme, anything else gets the SDK default
        // theme.
        bundle.putInt("android:theme", webInfo.isFullScreen()
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen : getToyDefaultTheme(activity));
        dialog.setArguments(bundle);
        ((NXPWebDialog) dialog).webInfo = webInfo;
        return dialog;
    }

    public void hideBackButton() {
        backButtonHidden = true;
        // Before createView there is no button yet; the flag is applied when the button is made.
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public View createView() {
        Activity activity = getActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(activity);
        backButton = new ImageButton(activity);
        backButton.setImageResource(android.R.drawable.ic_media_previous);
        // The back button goes through onBackPressed, so it steps back through page history before
        // it closes the dialog.
        backButton.setOnClickListener(v -> onBackPressed());
        backButton.setVisibility(backButtonHidden ? View.GONE : View.VISIBLE);
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(v -> dismiss());
        bar.addView(backButton);
        // A zero-width spacer with weight 1 takes all the free space, which pushes the close
        // button to the right edge.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(closeButton);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Both overloads route to handleUrl: newer platforms call the request form, older ones the
        // string form. Returning true keeps the WebView from loading the URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        // Called before loadUrl, so a subclass's JavaScript interface already exists for the first
        // page.
        onWebViewCreated(webView);
        // A height of 0 with weight 1 gives the WebView all the height left under the bar.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        webView.loadUrl(webInfo.getUrl());
        return root;
    }

    /** Lets a subclass set the web view up before the first page loads. */
    protected void onWebViewCreated(WebView webView) {
    }

    private boolean handleUrl(String url) {
        // Registered schemes are checked first. When an action ran, the URL is not loaded.
        if (webInfo.runSchemeAction(url)) {
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        // Only http and https, in any letter case, return false and so let the WebView load the
        // page.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        ToyLog.d("NXPWebDialog: unregistered scheme not loaded: " + url);
        // Any other scheme, such as mailto or intent, is neither loaded nor handed to another app.
        return true;
    }

    /** Goes back in the page history first; closes the dialog when there is none. */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is cleared before it is called, so it fires at most once even if onDismiss
        // runs again.
        CloseListener listener = closeListener;
        closeListener = null;
        if (listener != null) {
            listener.onClose(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // The field is nulled as well, so onBackPressed after the view is gone falls through
            // to the base class.
            webView.destroy();
            webView = null;
        }
    }
}
