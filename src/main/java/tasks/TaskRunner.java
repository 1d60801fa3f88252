package tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Holds tasks until C() runs them, in order; callback is the caller's callback those tasks report to. */
public final class TaskRunner {
    public Object callback;
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public void enqueue(Runnable task) {
        queue.add(task);
    }

    /** Runs every task enqueued so far. */
    public void C() {
        Runnable task;
        while ((task = queue.poll()) != null) {
            task.run();
        }
    }
}
