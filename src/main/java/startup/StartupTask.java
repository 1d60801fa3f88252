package startup;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import logging.ErrorReporter;

/**
 * The Kotlin side of the SDK's start-up, launched as a coroutine block in StartupScope. Its constructor takes
 * the shape of a suspend block (arity 2, and no completion yet for a new one) and keeps nothing.
 */
public final class StartupTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public StartupTask(int arity, Continuation<?> completion) {
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        ErrorReporter.log("BidMachine", "Init Kt done");
        return Unit.INSTANCE;
    }
}
