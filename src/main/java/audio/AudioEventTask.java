package audio;

/** Posted on the listener's handler: delivers the event, with its id, to the player's listener. */
public final class AudioEventTask implements Runnable {
    private final AnalyticsListener listener;
    private final AudioEvent event;
    private final int eventId;

    public AudioEventTask(AnalyticsListener listener, AudioEvent event, int eventId) {
        this.listener = listener;
        this.event = event;
        this.eventId = eventId;
    }

    @Override
    public void run() {
        listener.listener.onAudioEvent(eventId, event);
    }
}
