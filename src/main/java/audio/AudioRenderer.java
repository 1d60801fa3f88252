package audio;

/** The audio renderer, as far as its events go: the listener they are delivered through. */
public final class AudioRenderer {
    public final AnalyticsListener analyticsListener;

    public AudioRenderer(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }
}
