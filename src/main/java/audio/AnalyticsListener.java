package audio;

import android.os.Handler;

import player.PlayerListener;

/** Delivers audio renderer events to the player's listener on the handler's thread (no handler: none delivered). */
public final class AnalyticsListener {
    public final Handler handler;
    public final PlayerListener listener;

    public AnalyticsListener(Handler handler, PlayerListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
