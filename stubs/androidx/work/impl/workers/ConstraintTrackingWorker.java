// Stand-in for WorkManager's ConstraintTrackingWorker as shipped (the served androidx.work lacks b()):
// a worker that runs a delegate worker, and whose own result follows the delegate's.
package androidx.work.impl.workers;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class ConstraintTrackingWorker {
    /** The worker's own result. */
    public final SettableFuture<Object> future = SettableFuture.create();

    /** Called when the delegate's future completes: the worker's result becomes the delegate's. */
    public static void b(ConstraintTrackingWorker worker, ListenableFuture<?> delegateFuture) {
        worker.future.setFuture(delegateFuture);
    }
}
