package startup;

import coroutines.CoroutineScopeHolder;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/** Where start-up work runs: background threads, and one failing job does not cancel the others. */
public final class StartupScope {
    public static final CoroutineScopeHolder scope =
            new CoroutineScopeHolder(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    private StartupScope() {
    }
}
