package player;

import app.task.PrefetchContinuation;

/** The player, as its listeners see it: the collector its analytics events go through. */
public final class Player {
    public final PrefetchContinuation eventCollector = new PrefetchContinuation();
}
