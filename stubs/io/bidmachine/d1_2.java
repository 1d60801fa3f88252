// Stand-in for BidMachine's executors (the ad SDK is not served): the background executor its tasks run on.
package io.bidmachine;

import concurrency.TaskExecutor;
import concurrency.ThreadPoolTaskExecutor;

public final class d1_2 {
    private static final TaskExecutor EXECUTOR = new ThreadPoolTaskExecutor(1);

    public static TaskExecutor l() {
        return EXECUTOR;
    }
}
