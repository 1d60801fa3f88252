package concurrency;

import java.util.concurrent.Executor;

/** Runs tasks off the caller's thread. */
public interface TaskExecutor extends Executor {
}
