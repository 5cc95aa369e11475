/*
 * Checks three things MainActivity passes on to the surrounding SDK, each on a freshly built
 * Robolectric activity. A back key press must leave the activity running. A result delivered to
 * the activity must reach the callback registered with NPActivityResultManager for that request
 * code. Destroying the activity must disconnect one billing client. The result test registers its
 * callback before the activity is built. The billing test counts connected clients only after the
 * main looper has run the purchase query, so that count includes the client the query connected.
 */
package com.callalin.talesm.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.android.billingclient.api.TestPurchases;
import com.callalin.platform.store.vendor.VendorHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;

/**
 * What MainActivity hands on to the SDK: the back key, activity results and the billing client.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backKeyIsSwallowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // Down and up are sent as one full press, with the same timestamps; the assertion then
        // holds only if neither event made the activity finish.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activityResultReachesRegisteredCallback() {
        List<Object[]> received = new ArrayList<>();
        // The request code 7001 matches the one passed to startActivityForResult below, which is
        // how the delivered result is paired with this callback.
        NPActivityResultManager.getInstance().registerActivityResultCallback(7001,
                (requestCode, resultCode, data) -> received.add(new Object[]{requestCode, resultCode, data}));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent request = new Intent("com.callalin.test.PICK");
        activity.startActivityForResult(request, 7001);
        Intent data = new Intent().putExtra("picked", "yes");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);

        assertEquals(1, received.size());
        assertEquals(7001, received.get(0)[0]);
        assertEquals(Activity.RESULT_OK, received.get(0)[1]);
        // assertSame, not assertEquals: the callback must get the very Intent passed to
        // receiveResult.
        assertSame(data, received.get(0)[2]);
    }

    @Test
    public void destroyDisposesBillingClient() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Querying purchases connects the store's billing client.
        VendorHolder.get().queryPurchases(purchases -> {
        });
        // Idling runs the queued query work, so connected already counts the client it opened when
        // destroy is measured against it.
        shadowOf(Looper.getMainLooper()).idle();
        int connected = TestPurchases.connectedClients();

        controller.pause().stop().destroy();
        assertEquals(connected - 1, TestPurchases.connectedClients());
    }
}
