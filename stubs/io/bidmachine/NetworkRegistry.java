// Stand-in for BidMachine's ad network registry (the ad SDK is not served): no ad network ships here, so it
// only records that the core set was registered and the context networks were initialized with.
package io.bidmachine;

import android.content.Context;

public final class NetworkRegistry {
    public static volatile boolean coreRegistered;
    public static volatile Context initializedWith;

    public static void registerCoreNetworks() {
        coreRegistered = true;
    }

    public static void initializeNetworksAsync(Context context, Runnable onInitialized) {
        initializedWith = context;
        if (onInitialized != null) {
            onInitialized.run();
        }
    }
}
