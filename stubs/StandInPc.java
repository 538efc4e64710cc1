/*
 * Stand-in for the user's PC. The real PC runs a video engine, which is not rebuilt here;
 * this server only does the API's bookkeeping and serves a placeholder clip.
 */
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.*;

public class StandInPc {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final JsonArray PRESETS = JsonParser.parseString(
        "[{'id':'text-512','mode':'text_to_video','width':512,'height':288},"
        + "{'id':'image-384','mode':'image_to_video','width':384,'height':384}]").getAsJsonArray();
    private static final String NOT_READY = "The engine is not ready.", EST = "estimated_sampling_seconds_remaining";

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> clips = new ConcurrentHashMap<>();
    private final Map<String, Long> since = new HashMap<>();
    private final HttpsServer server;
    private final String token;
    private final long stepMillis;
    private long changes;

    public volatile boolean ready = true;
    public final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> jobs = new LinkedHashMap<>(); // guarded by synchronized(this)

    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException { final int code; Fail(int c, String m) { super(m); code = c; } }

    public StandInPc(int port, String token, File keyStore, long stepMillis) throws Exception {
        this.token = token;
        this.stepMillis = stepMillis;
        char[] pw = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        ticker.scheduleAtFixedRate(this::tick, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() {
        ticker.shutdownNow();
        streams.forEach(StandInPc::close);
        streams.clear();
        server.stop(0);
        pool.shutdownNow();
    }

    public void setReady(boolean r) { ready = r; emit(); }
    private void emit() {
        synchronized (streams) {
            byte[] b = ("data: {\"change\":" + ++changes + "}\n\n").getBytes(UTF_8);
            for (OutputStream o : streams) try { o.write(b); o.flush(); } catch (IOException e) { streams.remove(o); close(o); }
        }
    }

    private void handle(HttpExchange x) {
        boolean keepOpen = false;
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, "Invalid token.");
            String r = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            if (r.equals("GET /api/events")) {
                x.getResponseHeaders().set("Content-Type", "text/event-stream");
                x.sendResponseHeaders(200, 0);
                streams.add(x.getResponseBody());
                keepOpen = true;
            } else if (r.startsWith("GET /api/assets/")) {
                byte[] clip = clips.get(r.substring(16));
                if (clip == null) throw new Fail(404, "Unknown asset.");
                send(x, 200, "video/mp4", clip);
            } else send(x, 200, "application/json", route(r, in));
        } catch (Exception e) {
            String detail = GSON.toJson(obj("detail", Objects.toString(e.getMessage(), e.toString())));
            try { send(x, e instanceof Fail f ? f.code : 500, "application/json", detail.getBytes(UTF_8)); } catch (IOException ignored) { }
        } finally {
            if (!keepOpen) x.close();
        }
    }

    // Serialised under the lock, so jobs are never written out mid-change.
    private synchronized byte[] route(String r, byte[] in) {
        return GSON.toJson(switch (r) {
            case "GET /api/status" -> obj("ready", ready, "message", ready ? null : NOT_READY);
            case "GET /api/capabilities" -> obj("ready", ready, "presets", PRESETS);
            case "GET /api/jobs" -> {
                List<JsonObject> l = new ArrayList<>(jobs.values());
                Collections.reverse(l);
                yield obj("jobs", l);
            }
            case "POST /api/assets" -> {
                if (in.length < 8 || !Arrays.equals(Arrays.copyOf(in, 8), PNG)) throw new Fail(415, "Send a PNG image.");
                String id = UUID.randomUUID().toString();
                assets.put(id, in);
                emit();
                yield obj("asset_id", id);
            }
            case "POST /api/jobs" -> create(JsonParser.parseString(new String(in, UTF_8)).getAsJsonObject());
            default -> {
                String[] s = r.split("/");
                if (s.length != 5 || !r.startsWith("POST /api/jobs/") || !s[4].equals("cancel")) throw new Fail(404, "Not found.");
                JsonObject j = jobs.get(s[3]);
                if (j == null) throw new Fail(404, "Unknown job.");
                if (!state(j, "queued") && !state(j, "sampling")) throw new Fail(409, "Only queued or sampling jobs can be cancelled.");
                put(j, "state", "cancelled", "step", null, EST, null);
                emit();
                yield j;
            }
        }).getBytes(UTF_8);
    }

    private JsonObject create(JsonObject r) {
        String crid = str(r, "client_request_id"), presetId = str(r, "preset_id"), prompt = str(r, "prompt"), input = str(r, "input_asset_id");
        if (crid != null) for (JsonObject j : jobs.values()) if (crid.equals(str(j, "client_request_id"))) return j;
        if (!ready) throw new Fail(503, NOT_READY);
        String mode = null;
        for (JsonElement e : PRESETS) if (str(e.getAsJsonObject(), "id").equals(presetId)) mode = str(e.getAsJsonObject(), "mode");
        if (mode == null) throw new Fail(422, "Unknown preset.");
        if (prompt == null || prompt.isBlank()) throw new Fail(422, "Enter a prompt.");
        if (mode.equals("image_to_video") && input == null) throw new Fail(422, "Choose a starting image.");
        if (input != null && !assets.containsKey(input)) throw new Fail(422, "Unknown input asset.");
        JsonElement seed = r.get("seed");
        String id = UUID.randomUUID().toString();
        JsonObject job = obj("id", id, "state", "queued", "prompt", prompt, "preset_id", presetId, "mode", mode,
            "seed", seed == null || seed.isJsonNull() ? new Random().nextLong() & Long.MAX_VALUE : seed.getAsLong(),
            "step", null, "total_steps", 8, "elapsed_seconds", null, "asset_id", null, "error", null,
            "created_at", Instant.now().toString(), EST, null, "client_request_id", crid,
            "negative_prompt", str(r, "negative_prompt"), "input_asset_id", input);
        jobs.put(id, job);
        emit();
        return job;
    }

    private synchronized void tick() {
        try {
            JsonObject j = jobs.values().stream().filter(o -> state(o, "sampling")).findFirst().orElse(null);
            if (j != null) {
                String id = str(j, "id");
                int step = j.get("step").getAsInt() + 1, total = j.get("total_steps").getAsInt();
                put(j, "step", step, "elapsed_seconds", (System.nanoTime() - since.get(id)) / 1e9, EST, (total - step) * stepMillis / 1000.0);
                if (step >= total) {
                    String asset = UUID.randomUUID().toString();
                    clips.put(asset, clip(id, str(j, "prompt")));
                    put(j, "state", "completed", "asset_id", asset, EST, null);
                }
            } else if ((j = jobs.values().stream().filter(o -> state(o, "queued")).findFirst().orElse(null)) != null) {
                since.put(str(j, "id"), System.nanoTime());
                put(j, "state", "sampling", "step", 0, "elapsed_seconds", 0.0, EST, j.get("total_steps").getAsInt() * stepMillis / 1000.0);
            } else return;
            emit();
        } catch (RuntimeException e) { e.printStackTrace(); } // keep the ticker alive
    }

    // Placeholder clip: an ISO-BMFF ftyp box, then a free box saying what it is.
    private static byte[] clip(String id, String prompt) {
        byte[] t = ("Stand-in clip for job " + id + ": " + prompt).getBytes(UTF_8);
        return ByteBuffer.allocate(28 + t.length).putInt(20).put("ftypisom".getBytes(US_ASCII)).putInt(512)
            .put("isom".getBytes(US_ASCII)).putInt(8 + t.length).put("free".getBytes(US_ASCII)).put(t).array();
    }

    private static void close(Closeable c) { try { c.close(); } catch (IOException ignored) { } }
    private static boolean state(JsonObject j, String s) { return s.equals(str(j, "state")); }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    public static void main(String[] a) throws Exception {
        StandInPc pc = new StandInPc(a.length > 0 ? Integer.parseInt(a[0]) : 8443, a.length > 1 ? a[1] : "stand-in-token",
            new File(a.length > 2 ? a[2] : "build/stub.p12"), a.length > 3 ? Long.parseLong(a[3]) : 1000);
        System.out.println("https://localhost:" + pc.port());
    }
}
