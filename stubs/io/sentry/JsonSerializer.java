package io.sentry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Sentry's JSON serializer (not served), on Gson; dates as ISO-8601 timestamps. */
public final class JsonSerializer {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (com.google.gson.JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(q_2.e(date)))
            .create();

    /** Writes value (a map, a breadcrumb) as JSON. */
    public String a(Object value) {
        return gson.toJson(value);
    }

    /**
     * Writes the envelope to stream, leaving it open: its header line, then for each item a line
     * with the item's type and payload length, and the payload line.
     */
    public void b(c5 envelope, OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        writer.write(a(envelope.a) + "\n");
        for (Map<String, ?> item : envelope.b) {
            String payload = a(item);
            Map<String, Object> itemHeader = new LinkedHashMap<>();
            itemHeader.put("type", item.get("type"));
            itemHeader.put("length", payload.getBytes(StandardCharsets.UTF_8).length);
            writer.write(a(itemHeader) + "\n" + payload + "\n");
        }
        writer.flush();
    }
}
