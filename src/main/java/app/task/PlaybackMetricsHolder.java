package app.task;

import android.content.Context;
import android.media.metrics.MediaMetricsManager;
import android.media.metrics.PlaybackSession;

/** Holds the platform's playback session, to which the player's track, state and error events are reported. */
public final class PlaybackMetricsHolder {
    public final PlaybackSession playbackSession;

    public PlaybackMetricsHolder(Context context) {
        playbackSession = context.getSystemService(MediaMetricsManager.class).createPlaybackSession();
    }
}
