package com.callalin.platform;

/**
 * Clean-up step a platform part keeps for when the SDK's state is torn down.
 */
@FunctionalInterface
public interface NXPFinalizer {
    void onFinalize();
}
