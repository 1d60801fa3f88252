package concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A TaskExecutor backed by a fixed pool of threads. */
public final class ThreadPoolTaskExecutor implements TaskExecutor {
    public final ExecutorService executor;

    public ThreadPoolTaskExecutor(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
