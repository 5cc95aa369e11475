/*
 * Checks that product lookups queued through the billing singleton's serial task each come back,
 * in the order they were queued. Three lookups are queued at once, and the test pumps the main
 * looper until three results have arrived. The first and third results must each carry a product
 * with its id, price and currency, and the middle one, for an unknown id, must carry a nonzero
 * error code.
 */
package kr.co.callalin.npaccount.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.platform.store.vendor.VendorHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyRequestProductsResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingProduct;

@RunWith(RobolectricTestRunner.class)
public class NXPBillingTest {

    @After
    public void tearDown() {
        // Clears the static vendor holder after each test, so the next test does not start with a
        // vendor left over from this one.
        VendorHolder.dispose();
    }

    @Test
    public void requestProductsInSerialTaskAnswersEachRequestInTurnWithPriceMicrosAndCurrency() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<NXToyResult> results = new ArrayList<>();
        NXPBilling billing = NXPBilling.getInstance();
        billing.requestProductsInSerialTask(context, Collections.singletonList("talesm.starter.pack"), results::add);
        billing.requestProductsInSerialTask(context, Collections.singletonList("talesm.unknown"), results::add);
        billing.requestProductsInSerialTask(context, Collections.singletonList("talesm.gem.500"), results::add);

        // Results arrive through main-looper callbacks, so each round runs the looper and then
        // sleeps briefly. The loop stops once three results are in, or after 500 rounds (about
        // five seconds of sleep), and the size check below fails if any are missing.
        for (int i = 0; i < 500 && results.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(3, results.size());
        NXToyBillingProduct pack = ((NXToyRequestProductsResult) results.get(0)).result.products.get(0);
        assertEquals("talesm.starter.pack", pack.productId);
        assertEquals(4990000L, pack.priceAmountMicros);
        assertEquals("USD", pack.priceCurrencyCode);
        // For the unknown id only a nonzero code is required, not any particular value.
        assertNotEquals(0, results.get(1).errorCode);
        NXToyBillingProduct gems = ((NXToyRequestProductsResult) results.get(2)).result.products.get(0);
        assertEquals(0, results.get(2).errorCode);
        assertEquals("talesm.gem.500", gems.productId);
        assertEquals(800000000L, gems.priceAmountMicros);
        assertEquals("JPY", gems.priceCurrencyCode);
    }
}
