package io.sentry.cache.tape;

import io.sentry.JsonSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for Sentry's file-backed object queue (not served): one JSON line per item. */
public final class d_2 {
    private final File a;
    private final JsonSerializer b;

    public d_2(File file, JsonSerializer serializer) {
        this.a = file;
        this.b = serializer;
    }

    /** Adds item at the end of the queue file. */
    public void e(Object item) throws IOException {
        try (OutputStream stream = new FileOutputStream(a, true)) {
            stream.write((b.a(item) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
