// Stand-in for BidMachine's start task (the ad SDK is not served): starts the SDK for the context, on its starter.
package io.bidmachine;

import android.content.Context;

public final class a0_2 implements Runnable {
    private final Context context;
    private final b0 starter;

    public a0_2(int kind, Context context, b0 starter) {
        this.context = context;
        this.starter = starter;
    }

    @Override
    public void run() {
        starter.starts.add(context);
    }
}
