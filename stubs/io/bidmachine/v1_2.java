// Stand-in for BidMachine's init notification (the ad SDK is not served): tells the callback start-up is done.
package io.bidmachine;

import bridge.InitCallback;

public final class v1_2 implements Runnable {
    private final InitCallback callback;

    public v1_2(InitCallback callback, int kind) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onInitialized();
    }
}
