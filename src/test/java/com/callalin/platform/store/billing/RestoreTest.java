/*
 * Runs RestoreStarter against the local PlatformServer and the TestPurchases billing data. It
 * checks which stamps a restore returns for a user, how held vendor purchases are verified or
 * given a stamp before delivery, and how a subscription restore keeps only the user's own
 * transactions. setUp starts the server and clears TestPurchases, and tearDown disposes
 * VendorHolder and stops the server, so each test starts with no purchases and a new vendor.
 * Results come back through a callback, so the helpers idle the main looper until it fires.
 */
package com.callalin.platform.store.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.callalin.platform.store.vendor.VendorHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * Set to null by a test that stops the server itself, so tearDown skips it.
     */
    private PlatformServer server;

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        TestPurchases.reset();
    }

    @After
    public void tearDown() {
        VendorHolder.dispose();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void restoreDeliversTheUsersPaidStampsFilteredByProductWithPayloadsDecoded() throws Exception {
        // Restores user 1001 with a filter of two product ids. The restore helper also sets
        // character id hero-9.
        List<Transaction> restored = restore("1001", new HashSet<>(Arrays.asList("talesm.gem.100", "talesm.gem.500")));

        // ST-1003 is another product, ST-1004 has no token, ST-1005 is delivered, ST-1006 unpaid.
        assertEquals(Arrays.asList("ST-1001", "ST-1002"), stampIds(restored));
        Transaction first = restored.get(0);
        assertEquals(1, first.getQuantity());
        assertEquals(3, restored.get(1).getQuantity());
        assertEquals(Transaction.State.PaymentCompleted, first.getState());
        assertEquals("world-1", first.getServicePayload().getString("server_id"));
        assertEquals("hero-77", first.getStampParameters().getString("character_id"));
        // The second stamp has no service payload, so its getter returns null.
        assertNull(restored.get(1).getServicePayload());
    }

    @Test
    public void restoreAnswersAnEmptyListForAnEmptyUserIdOrAServerError() throws Exception {
        // An empty user id gives an empty list, and no request is ever made to the restore path.
        assertTrue(restore("", null).isEmpty());
        assertTrue(server.received("/store/restore").isEmpty());

        // With the server stopped, the failing request also ends in an empty list instead of an
        // error.
        server.stop();
        server = null;
        assertTrue(restore("1001", null).isEmpty());
    }

    @Test
    public void restoreRunsHeldPurchasesThroughOrderBeforeDelivery() throws Exception {
        // This held purchase already names stamp ST-1006, so it is sent to verify against that
        // stamp.
        TestPurchases.addPurchase(BillingClient.ProductType.INAPP, "talesm.gem.500", "GPA.1100-0000-0000-00006", "ST-1006");
        // Made outside the app: no stamp id, so the server opens a stamp for it.
        TestPurchases.addPurchase(BillingClient.ProductType.INAPP, "talesm.starter.pack", "GPA.1100-0000-0000-00007", null);

        List<Transaction> restored = restore("1001", null);

        // The purchase that had a stamp id went to verify, and the one without a stamp id opened a
        // stamp for user 1001. Since no filter is passed this time, ST-1003 is kept, and the held
        // purchases add ST-1006 and the new ST-N11.
        assertEquals("ST-1006", body("/store/verify", 0, "stamp_id"));
        assertEquals("1001", body("/store/stamp", 0, "user_id"));
        assertEquals(Arrays.asList("ST-1001", "ST-1002", "ST-1003", "ST-1006", "ST-N11"), stampIds(restored));
        // The new stamp takes its character id, hero-9, from the RestoreInfo built in the restore
        // helper.
        assertEquals("hero-9", restored.get(4).getStampParameters().getString("character_id"));

        // Both vendor purchases were consumed.
        AtomicReference<Integer> held = new AtomicReference<>();
        // The purchase count arrives through a callback, so the test waits for it before checking.
        VendorHolder.get().queryPurchases(purchases -> held.set(purchases.size()));
        waitUntil(() -> held.get() != null);
        assertEquals(0, (int) held.get());
    }

    @Test
    public void subscriptionRestoreReturnsOnlyTransactionsCompletedForTheUserAndKeepsLinkedOnesOut() throws Exception {
        String subs = BillingClient.ProductType.SUBS;
        TestPurchases.addPurchase(subs, "talesm.pass.monthly", "GPA.3100-0000-0000-00001", "ST-3001");
        TestPurchases.addPurchase(subs, "talesm.pass.monthly", "GPA.3200-0000-0000-00002", "ST-3002");
        // A renewal of a subscription already linked to user 1001.
        TestPurchases.addPurchase(subs, "talesm.pass.monthly", "GPA.3300-0000-0000-00003..1", "ST-3003");

        AtomicReference<List<Transaction>> result = new AtomicReference<>();
        // No product filter is passed, and the callback hands over the finished list.
        RestoreStarter.restoreSubscriptions(new RestoreInfo("1001"), null, result::set);
        waitUntil(() -> result.get() != null);

        assertEquals(Arrays.asList("ST-3001"), stampIds(result.get()));
        assertEquals("1001", result.get().get(0).getUserId());
        // ST-3002 was verified too but belongs to user 2002; the linked one went unverified.
        assertEquals(2, server.received("/store/verify").size());
        assertEquals("ST-3002", body("/store/verify", 1, "stamp_id"));
        // The server's store data now lists the first purchase's subscription under a key built
        // from "google", the package name and the order id.
        assertTrue(server.data("store").getAsJsonArray("subscriptions").toString()
                .contains("google:com.callalin.talesm.jp:GPA.3100-0000-0000-00001"));
    }

    /**
     * Every restore made through this helper carries character id hero-9 and blocks until the
     * callback has delivered a list.
     */
    private List<Transaction> restore(String userId, Set<String> filterProductIds) throws InterruptedException {
        AtomicReference<List<Transaction>> result = new AtomicReference<>();
        RestoreStarter.restore(new RestoreInfo(userId).setCharacterId("hero-9"), filterProductIds, result::set);
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Reads one field from the JSON body of the index-th request the server recorded on the given
     * path.
     */
    private String body(String path, int index, String key) {
        return server.received(path).get(index).getAsJsonObject().get(key).getAsString();
    }

    private static List<String> stampIds(List<Transaction> transactions) {
        List<String> ids = new ArrayList<>();
        for (Transaction transaction : transactions) {
            ids.add(transaction.getStampId());
        }
        return ids;
    }

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about 5 seconds). The test fails if
     * the condition is still false after that.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
