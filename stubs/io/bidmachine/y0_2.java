// Stand-in for BidMachine's SDK core (the ad SDK is not served): the parts its start-up task drives.
package io.bidmachine;

import tasks.TaskRunner;

public final class y0_2 {
    public final s1_2 k = new s1_2();
    public final b0 n = new b0();
    public final TaskRunner A = new TaskRunner();
    public final SessionManager q = new SessionManager();
    /** The first app launch time, 0 until read. */
    public volatile long z;
    public volatile boolean initialized;

    /** Marks the SDK initialized. */
    public void c() {
        initialized = true;
    }
}
