// Stand-in for the app's backend (not served): the torrent search and debrid API that TorrentApi calls.
// It searches catalog.json, tracks debrid uploads, devices and feedback in memory, and serves the
// direct links it unlocks. Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args=8787
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackendServer {
    static final long DAY_MS = 24 * 60 * 60 * 1000L;
    static final int DAILY_LIMIT = 5;
    static final String[] STAGES = {"Queued", "Downloading", "Completed", "Ready"};

    static class CatalogFile { String name; long size; }

    static class Entry {
        String name, magnet, date, source;
        long size;
        int seeders;
        boolean premium;
        List<CatalogFile> files;
    }

    /** A torrent uploaded to the debrid service: the catalog entry it came from and its status polls. */
    static class Upload {
        Entry entry;
        String device;
        long at;
        int polls;
    }

    private final Gson gson = new Gson();
    private final List<Entry> catalog;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Long> lastFeedback = new HashMap<>();

    BackendServer(List<Entry> catalog) {
        this.catalog = catalog;
    }

    /** Starts the server on port, with the catalog file named by -Dbackend.catalog (default stubs/backend/catalog.json). */
    public static HttpServer start(int port) throws IOException {
        String file = System.getProperty("backend.catalog", "stubs/backend/catalog.json");
        List<Entry> catalog = new Gson().fromJson(Files.readString(Paths.get(file)), new TypeToken<List<Entry>>() {}.getType());
        BackendServer backend = new BackendServer(catalog);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8787);
        start(port);
        System.out.println("Backend replacement listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String route = ex.getRequestMethod() + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/" + p[1] : "");
            if (p[0].equals("dl") && p.length == 3) route = ex.getRequestMethod() + " dl";
            switch (route) {
                case "GET search": json(ex, 200, search(q, base)); break;
                case "GET torrents": json(ex, 200, results(catalog)); break;
                case "GET torrents/*/files": json(ex, 200, files(upload(p[1]), p[1], base)); break;
                case "POST unlock": json(ex, 200, unlock(body(ex).get("link").getAsString(), base)); break;
                case "POST debrid/upload": json(ex, 200, upload(body(ex))); break;
                case "GET debrid/*/status": json(ex, 200, status(p[1], base)); break;
                case "GET debrid/*/link": json(ex, 200, link(p[1], base)); break;
                case "GET download-status": json(ex, 200, downloadStatus(q.get("device"))); break;
                case "GET feedback/eligibility": json(ex, 200, eligibility(q.get("device"))); break;
                case "POST feedback/quick":
                case "POST feedback/detailed": json(ex, 200, feedback(body(ex))); break;
                case "GET feature-flags": json(ex, 200, Map.of("expressDownloadEnabled", true)); break;
                case "GET dl": serveFile(ex, entry(p[1]), p); break;
                default: throw new HttpError(404, "No such call: " + route);
            }
        } catch (HttpError e) {
            json(ex, e.code, Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            json(ex, 400, Map.of("error", String.valueOf(e)));
        }
    }

    /** Entries whose name holds every word of the query; premium entries only when premium=true. */
    private Map<String, Object> search(Map<String, String> q, String base) {
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        boolean premium = Boolean.parseBoolean(q.get("premium"));
        List<Entry> found = new ArrayList<>();
        for (Entry e : catalog) {
            String name = e.name.toLowerCase(Locale.ROOT);
            boolean all = !words[0].isEmpty();
            for (String w : words) all &= name.contains(w);
            if (all && (premium || !e.premium) && found.size() < limit) found.add(e);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("results", results(found));
        r.put("smartlinkUrl", base + "smartlink");
        return r;
    }

    private List<Map<String, Object>> results(List<Entry> entries) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : entries) {
            out.add(Map.of("name", e.name, "magnetLink", e.magnet, "size", e.size, "seeders", e.seeders,
                    "date", e.date, "source", e.source));
        }
        return out;
    }

    /** The uploaded torrent's files; each link is a locked hoster link that unlock turns into a direct one. */
    private Map<String, Object> files(Upload u, String id, String base) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < u.entry.files.size(); i++) {
            CatalogFile f = u.entry.files.get(i);
            out.add(Map.of("name", f.name, "size", f.size, "link", base + "locked/" + id + "/" + i));
        }
        return Map.of("files", out);
    }

    private Map<String, Object> unlock(String link, String base) {
        int at = link.indexOf("/locked/");
        for (int i = 0; at < 0 && i < catalog.size(); i++) {
            // a direct result's own link unlocks without a debrid upload
            if (catalog.get(i).source.equals("DirectDL") && catalog.get(i).magnet.equals(link)) {
                return Map.of("directLink", base + "dl/c" + i + "/0");
            }
        }
        if (at < 0) throw new HttpError(400, "Not a locked link: " + link);
        String[] idFile = link.substring(at + 8).split("/");
        Upload u = upload(idFile[0]);
        if (Integer.parseInt(idFile[1]) >= u.entry.files.size()) throw new HttpError(404, "No such file");
        return Map.of("directLink", base + "dl/" + idFile[0] + "/" + idFile[1]);
    }

    private Map<String, Object> upload(JsonObject req) {
        String magnet = req.get("magnetLink").getAsString();
        Map<String, Object> r = new HashMap<>();
        r.put("success", false);
        for (Entry e : catalog) {
            if (!e.magnet.equals(magnet)) continue;
            Upload u = new Upload();
            u.entry = e;
            u.device = req.get("deviceInfo").getAsString();
            u.at = System.currentTimeMillis();
            String id = String.valueOf(uploads.size() + 1);
            uploads.put(id, u);
            r.put("success", true);
            r.put("id", id);
            r.put("message", "Added to the debrid queue");
            return r;
        }
        r.put("message", "Torrent not found on any tracker");
        return r;
    }

    /**
     * Each poll advances the upload one stage: Queued, Downloading (50%), Completed (its link not generated
     * yet; the link call makes it), then Ready with its link.
     */
    private Map<String, Object> status(String id, String base) {
        Upload u = upload(id);
        int stage = Math.min(u.polls++, STAGES.length - 1);
        Map<String, Object> r = new HashMap<>();
        r.put("status", STAGES[stage]);
        r.put("progress", Math.min(stage * 50, 100));
        r.put("speed", stage == 1 ? 4_500_000L : 0L);
        if (stage == 3) r.put("downloadLink", base + "dl/" + id + "/0");
        return r;
    }

    private Map<String, Object> link(String id, String base) {
        Upload u = upload(id);
        Map<String, Object> r = new HashMap<>();
        boolean ready = u.polls >= STAGES.length - 1;
        r.put("success", ready);
        if (ready) {
            r.put("downloadLink", base + "dl/" + id + "/0");
            r.put("fileName", u.entry.files.get(0).name);
        } else {
            r.put("error", "Torrent is not ready yet");
        }
        return r;
    }

    /** This device's uploads in the last 24 h against the daily limit. */
    private Map<String, Object> downloadStatus(String device) {
        long since = System.currentTimeMillis() - DAY_MS;
        int today = 0;
        for (Upload u : uploads.values()) if (u.device.equals(device) && u.at > since) today++;
        return Map.of("deviceInfo", device, "downloadsToday", today, "dailyLimit", DAILY_LIMIT,
                "canDownload", today < DAILY_LIMIT);
    }

    /** A device may send feedback once every 24 h. */
    private Map<String, Object> eligibility(String device) {
        Long last = lastFeedback.get(device);
        boolean can = last == null || System.currentTimeMillis() - last >= DAY_MS;
        return Map.of("canSubmit", can, "message", can ? "Feedback welcome" : "Feedback already sent in the last 24 hours");
    }

    private Map<String, Object> feedback(JsonObject req) {
        String device = req.get("deviceInfo").getAsString();
        if (!(Boolean) eligibility(device).get("canSubmit")) throw new HttpError(429, "Feedback already sent");
        lastFeedback.put(device, System.currentTimeMillis());
        return Map.of("message", "Thanks for your " + req.get("rating").getAsInt() + "-star feedback");
    }

    /** The file's bytes: its name repeated up to its size, capped at 64 KiB. */
    private void serveFile(HttpExchange ex, Entry e, String[] p) throws IOException {
        CatalogFile f = e.files.get(Integer.parseInt(p[2]));
        byte[] name = (f.name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[(int) Math.min(f.size, 65536)];
        for (int i = 0; i < data.length; i++) data[i] = name[i % name.length];
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, data);
    }

    /** The catalog entry "c<index>" or that of the upload with that id. */
    private Entry entry(String id) {
        return id.startsWith("c") ? catalog.get(Integer.parseInt(id.substring(1))) : upload(id).entry;
    }

    private Upload upload(String id) {
        Upload u = uploads.get(id);
        if (u == null) throw new HttpError(404, "Unknown debrid id: " + id);
        return u;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        return gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
