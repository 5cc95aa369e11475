package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the account plugins (one per sign-in service); each plugin implements the session calls
 * and reports through NPAuthListener.
 */
public abstract class NPAuthPlugin {

    public NPAuthPlugin(Context context) {
    }

    public abstract void login(Activity activity, NPAuthListener listener);

    public abstract void logout(Context context, NPAuthListener listener);

    public abstract void getUserInfo(Context context, NPAuthListener listener);

    public abstract void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener);

    public abstract void getAccessToken(Context context, NPAuthListener listener);

    public abstract void isConnect(Context context, NPAuthListener listener);

    public abstract boolean isConnected();

    public abstract int getProviderCode();

    public abstract String getServiceName();
}
