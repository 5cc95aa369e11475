package com.callalin.platform.store.vendor;

import androidx.annotation.NonNull;

import com.callalin.platform.store.vendor.google.GooglePlayVendor;
import com.callalin.platform.store.vendor.interfaces.VendorInterface;

/**
 * Holds the app's store vendor (GooglePlayVendor), created on first use.
 */
public final class VendorHolder {
    private static VendorInterface vendor;

    private VendorHolder() {
    }

    @NonNull
    public static synchronized VendorInterface get() {
        if (vendor == null) {
            vendor = new GooglePlayVendor();
        }
        return vendor;
    }

    /** Ends the vendor's billing client; a later call connects again. */
    public static synchronized void dispose() {
        if (vendor != null) {
            vendor.dispose();
        }
    }
}
