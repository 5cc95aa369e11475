package kr.co.callalin.mdev.android.web;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a web dialog shows: the URL, whether it covers the whole screen, and the custom schemes
 * the page may navigate to, each with the action it triggers.
 */
public class NXPWebInfo {

    /**
     * Action for a navigation to a registered scheme: the URL up to '?' and the query after it
     * (empty when there is none).
     */
    public interface SchemeAction {
        void onAction(@NonNull String baseString, @NonNull String queryString);
    }

    private final String url;
    private boolean fullScreen;
    private final Map<String, SchemeAction> schemeActions = new LinkedHashMap<>();

    public NXPWebInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void addSchemeAction(String scheme, SchemeAction action) {
        schemeActions.put(scheme, action);
    }

    /**
     * Runs the action registered for the URL's base ("scheme://host/path", without a trailing
     * '/'). Returns false when none is registered.
     */
    public boolean runSchemeAction(@Nullable String url) {
        if (url == null) {
            return false;
        }
        int queryStart = url.indexOf('?');
        String base = queryStart < 0 ? url : url.substring(0, queryStart);
        String query = queryStart < 0 ? "" : url.substring(queryStart + 1);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        SchemeAction action = schemeActions.get(base);
        if (action == null) {
            return false;
        }
        action.onAction(base, query);
        return true;
    }
}
