package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.vendor.VendorHolder;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.npaccount.eventkeys.NXPEventKeys;

/**
 * The SDK entry the game's activity hands its events to; each goes on to the part that handles it.
 */
public class NPAccount {
    private static class Singleton {
        private static final NPAccount instance = new NPAccount();
    }

    public static NPAccount getInstance(Activity activity) {
        return Singleton.instance;
    }

    private NPAccount() {
    }

    /**
     * The launch intent reaches the event keys through the activity lifecycle callbacks; this only
     * logs the start.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ToyLog.d("onActivityCreated. activity:" + activity.getClass().getName() + ", restored:" + (savedInstanceState != null));
    }

    /**
     * A new intent can carry a deep link.
     */
    public void onNewIntent(Intent intent) {
        NXPEventKeys.deepLink(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        NPActivityResultManager.getInstance().dispatchActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ToyLog.d("onRequestPermissionsResult. requestCode:" + requestCode);
    }

    /**
     * Ends the billing client.
     */
    public void billingDispose() {
        VendorHolder.dispose();
    }
}
