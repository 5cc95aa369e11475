package kr.co.callalin.npaccount.billing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.Product;
import com.callalin.platform.store.vendor.VendorHolder;
import com.callalin.platform.store.vendor.interfaces.ProductInterface;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kr.co.callalin.npaccount.auth.result.NXToyRequestProductsResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingProduct;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Product prices from the store vendor, for the purchase events.
 */
public class NXPBilling {
    private final Queue<Runnable> tasks = new LinkedList<>();
    /**
     * True from the moment a task is polled until its vendor callback calls runNext(true); while
     * it is true, new tasks only wait in the queue.
     */
    private boolean running;

    private static class Holder {
        private static final NXPBilling INSTANCE = new NXPBilling();
    }

    public static NXPBilling getInstance() {
        return Holder.INSTANCE;
    }

    private NXPBilling() {
    }

    /**
     * Queues a products request; requests run one after another, each starting when the previous
     * one has answered. The listener gets an NXToyRequestProductsResult (in-app products first),
     * or an error when the vendor knows none of the ids.
     */
    public void requestProductsInSerialTask(@NonNull Context context, @NonNull List<String> productIds, @NonNull NPListener listener) {
        // The queue and the running flag are changed only under this instance's lock, because
        // callers and vendor callbacks may arrive on different threads.
        synchronized (this) {
            tasks.add(() -> VendorHolder.get().queryProducts(productIds, products -> {
                listener.onResult(toResult(productIds, products));
                // Called after the listener, so a new request made from inside the listener is
                // queued behind the running flag and started by this call. Example: the listener
                // queues B, runNext(false) sees running and returns, and then this call clears
                // running and runs B.
                runNext(true);
            }));
        }
        // Starts the task only when nothing is in flight; otherwise the new task waits for the
        // current task's callback.
        runNext(false);
    }

    private void runNext(boolean previousDone) {
        Runnable next;
        synchronized (this) {
            if (previousDone) {
                running = false;
            }
            if (running || tasks.isEmpty()) {
                return;
            }
            running = true;
            next = tasks.poll();
        }
        // The task runs outside the lock, so the lock is not held while the vendor query is
        // underway.
        next.run();
    }

    private static NXToyRequestProductsResult toResult(List<String> productIds, List<ProductInterface> products) {
        NXToyRequestProductsResult result = new NXToyRequestProductsResult();
        for (ProductInterface productDetail : products) {
            Product product = new Product(productDetail);
            result.result.products.add(new NXToyBillingProduct(product.getProductId(), product.getPriceAmountMicros(), product.getPriceCurrencyCode()));
        }
        if (result.result.products.isEmpty()) {
            // The error is set only when no product at all came back. Example: for ids [a, b]
            // where the vendor knows only a, the result holds one product and no error.
            result.errorCode = NXToyErrorCode.UNKNOWN_ERROR.getCode();
            result.errorText = "No product details for " + productIds;
            ToyLog.e("requestProductsInSerialTask: " + result.errorText);
        }
        return result;
    }
}
