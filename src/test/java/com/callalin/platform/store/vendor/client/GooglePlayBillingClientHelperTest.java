/*
 * Tests the vendor billing layer against the TestPurchases billing library data. It covers
 * VendorHolder's product query and the Product model built from it. It also covers
 * GooglePlayBillingClientHelper's connection, product details, purchase flow, out-of-app purchase
 * callback and purchase history. Each helper test connects through connectedHelper and calls
 * destroy at the end; setUp clears TestPurchases and tearDown disposes VendorHolder. waitUntil
 * idles the main looper while polling so callbacks queued there get to run.
 */
package com.callalin.platform.store.vendor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.TestPurchases;
import com.callalin.platform.store.billing.Product;
import com.callalin.platform.store.billing.model.BillingDiscount;
import com.callalin.platform.store.billing.model.BillingPeriod;
import com.callalin.platform.store.vendor.VendorHolder;
import com.callalin.platform.store.vendor.interfaces.ProductInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingClientHelperTest {

    @Before
    public void setUp() {
        TestPurchases.reset();
    }

    @After
    public void tearDown() {
        VendorHolder.dispose();
    }

    @Test
    public void productDetailsForMixedInAppAndSubscriptionIdsComeBackInAppFirst() throws Exception {
        AtomicReference<List<ProductInterface>> result = new AtomicReference<>();
        // The ids mix a subscription, an id the billing data does not have, and an in-app product.
        // The unknown id is dropped, and the in-app product comes first in the result.
        VendorHolder.get().queryProducts(Arrays.asList("talesm.pass.monthly", "talesm.unknown", "talesm.gem.100"), result::set);
        waitUntil(() -> result.get() != null);

        List<Product> products = new ArrayList<>();
        for (ProductInterface detail : result.get()) {
            // Each ProductInterface is wrapped in a Product so its price, period and introductory
            // offers can be read.
            products.add(new Product(detail));
        }
        assertEquals(2, products.size());
        Product gems = products.get(0);
        Product pass = products.get(1);
        assertEquals("talesm.gem.100", gems.getProductId());
        // Prices are in micros: 160000000 micros is 160 JPY.
        assertEquals(160000000L, gems.getPriceAmountMicros());
        assertEquals("JPY", gems.getPriceCurrencyCode());
        assertEquals("talesm.pass.monthly", pass.getProductId());
        // 980000000 micros is 980 for the monthly pass.
        assertEquals(980000000L, pass.getPriceAmountMicros());
        assertEquals(BillingPeriod.Unit.Month, pass.getSubscriptionPeriod().getUnit());
        // Introductory offers are kept in a map keyed by discount mode; the free trial entry costs
        // 0 micros.
        assertEquals(0L, pass.getSubscriptionIntroductory().get(BillingDiscount.Mode.FreeTrial).getPriceAmountMicros());
    }

    @Test
    public void aPurchaseOnTheUnpaidStandInEndsInTheFailurePath() throws Exception {
        GooglePlayBillingClientHelper helper = connectedHelper();

        AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        // The purchase flow takes a ProductDetails object rather than an id, so the details are
        // fetched first with the helper's own query. onFailed leaves details null, which would
        // make the wait below fail.
        helper.queryProductDetailsAsync(Arrays.asList("talesm.gem.500"), new GooglePlayBillingClientHelper.QueryProductDetailsCallback() {
            @Override
            public void onSuccess(@NonNull List<ProductDetails> productDetails) {
                details.set(productDetails);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
            }
        });
        waitUntil(() -> details.get() != null);

        List<String> outcome = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // account-1 and ST-1006 are passed along with the purchase. Each of the six callbacks
        // appends its own label, so the list shows exactly which path ran and how often.
        helper.initiatePurchaseFlow(activity, details.get().get(0), "account-1", "ST-1006", new GooglePlayBillingClientHelper.PurchaseCallback() {
            public void onSuccess(@NonNull Purchase purchase) { outcome.add("success"); }
            public void onFailed(@NonNull BillingResult billingResult) { outcome.add("failed " + billingResult.getResponseCode()); }
            public void onUnhandled(@NonNull Purchase purchase) { outcome.add("unhandled"); }
            public void onAlreadyOwned(@NonNull Purchase purchase) { outcome.add("owned"); }
            public void onNotAvailableSubscriptionOffer() { outcome.add("no offer"); }
            public void onPending(@NonNull Purchase purchase) { outcome.add("pending"); }
        });
        waitUntil(() -> !outcome.isEmpty());
        // After the first outcome arrives, ten more idles let any later callbacks run, so a second
        // outcome would land in the list and fail the equality check.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The only outcome is onFailed with response code ERROR.
        assertEquals(Arrays.asList("failed " + BillingClient.BillingResponseCode.ERROR), outcome);
        helper.destroy();
    }

    @Test
    public void outOfAppPurchasesReachTheirCallbackAndShowInThePurchaseHistory() throws Exception {
        GooglePlayBillingClientHelper helper = connectedHelper();
        List<String> outOfApp = new ArrayList<>();
        helper.setOutOfAppPurchasesCallback(purchases -> {
            for (Purchase purchase : purchases) {
                outOfApp.add(purchase.getProducts().get(0));
            }
        });
        // The out-of-app purchase reaches the callback straight away, since the check comes next
        // with no wait.
        TestPurchases.sendOutOfAppPurchase(BillingClient.ProductType.INAPP, "talesm.gem.500", "GPA.7001");
        assertEquals(Arrays.asList("talesm.gem.500"), outOfApp);

        AtomicReference<Integer> history = new AtomicReference<>();
        // onFailed stores the negated response code, so a failure can never equal the expected
        // count of 1.
        helper.queryPurchaseHistoryAsync(new GooglePlayBillingClientHelper.QueryPurchaseHistoryCallback() {
            @Override
            public void onSuccess(@NonNull List<PurchaseHistoryRecord> records) {
                history.set(records.size());
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                history.set(-billingResult.getResponseCode());
            }
        });
        waitUntil(() -> history.get() != null);
        // The history holds one record: the out-of-app purchase sent above.
        assertEquals(Integer.valueOf(1), history.get());
        helper.destroy();
    }

    /**
     * Starts the connection with the application context and waits for either callback. The test
     * fails unless onSuccess ran, and the helper is returned ready for queries.
     */
    private static GooglePlayBillingClientHelper connectedHelper() throws InterruptedException {
        GooglePlayBillingClientHelper helper = new GooglePlayBillingClientHelper();
        AtomicReference<Boolean> connected = new AtomicReference<>();
        helper.startServiceConnection(RuntimeEnvironment.getApplication(), new GooglePlayBillingClientHelper.ConnectionCallback() {
            @Override
            public void onSuccess() {
                connected.set(true);
            }

            @Override
            public void onFailed(@NonNull BillingResult billingResult) {
                connected.set(false);
            }
        });
        waitUntil(() -> connected.get() != null);
        assertTrue(connected.get());
        return helper;
    }

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about 5 seconds), then fails if the
     * condition is still false.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
