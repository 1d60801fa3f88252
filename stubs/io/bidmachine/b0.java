// Stand-in for BidMachine's SDK starter (the ad SDK is not served): a is set once the start task is submitted;
// starts keeps the context of each start that ran.
package io.bidmachine;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class b0 {
    public final AtomicBoolean a = new AtomicBoolean();
    public final List<Context> starts = new CopyOnWriteArrayList<>();
}
