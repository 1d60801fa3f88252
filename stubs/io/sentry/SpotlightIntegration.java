package io.sentry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for Sentry's spotlight integration (not served): posts envelopes to a spotlight server. */
public final class SpotlightIntegration {
    public final r6_2 b;
    public final ILogger c;

    public SpotlightIntegration(r6_2 options, ILogger logger) {
        this.b = options;
        this.c = logger;
    }

    /** Opens a POST connection to url for one gzipped envelope. */
    public static HttpURLConnection c(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(1000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/x-sentry-envelope");
        connection.connect();
        return connection;
    }

    /** Reads and closes the response, then closes the connection. */
    public static void a(HttpURLConnection connection) {
        try {
            connection.getInputStream().close();
        } catch (IOException ignored) {
        } finally {
            connection.disconnect();
        }
    }
}
