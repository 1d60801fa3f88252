// Stand-in for BidMachine's session manager (the ad SDK is not served): the app context and its session count.
package io.bidmachine;

import android.content.Context;

public final class SessionManager {
    public volatile Context context;
    public volatile int sessions;

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts a new session for the context. */
    public static void a(SessionManager manager, Context context) {
        manager.context = context;
        manager.sessions++;
    }
}
