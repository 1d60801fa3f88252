package player;

import app.task.PrefetchContinuation;

/** The player's listener for renderer events; it passes them to its owner's analytics collector. */
public final class PlayerListener {
    public final Player owner;

    public PlayerListener(Player owner) {
        this.owner = owner;
    }

    public void onAudioEvent(int eventId, Object event) {
        PrefetchContinuation collector = owner.eventCollector;
        collector.sendEvent(collector.createEventTime(collector.periodQueue.currentPeriod), eventId, event);
    }
}
