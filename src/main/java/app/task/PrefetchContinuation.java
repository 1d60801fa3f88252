package app.task;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player's analytics collector: stamps each event with a period and hands it to its registered listeners. */
public final class PrefetchContinuation {
    /** Receives every event the collector sends. */
    public interface Listener {
        void onEvent(EventTime eventTime, int eventId, Object event);
    }

    /** When an event happened: elapsed realtime, and the period then playing (null before playback). */
    public static final class EventTime {
        public final long realtimeMs;
        public final Object period;

        EventTime(long realtimeMs, Object period) {
            this.realtimeMs = realtimeMs;
            this.period = period;
        }

        @Override
        public String toString() {
            return "period " + period + " at " + realtimeMs + " ms";
        }
    }

    /** The player's queue of media periods; currentPeriod is the one playing. */
    public static final class PeriodQueue {
        public Object currentPeriod;
    }

    public final PeriodQueue periodQueue = new PeriodQueue();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public EventTime createEventTime(Object period) {
        return new EventTime(SystemClock.elapsedRealtime(), period);
    }

    public void sendEvent(EventTime eventTime, int eventId, Object event) {
        for (Listener listener : listeners) {
            listener.onEvent(eventTime, eventId, event);
        }
    }
}
