/*
 * Stand-in for the engagement server, which can't be had here: a small working replacement that
 * the tests and the example start in-process on this machine. It reads its data folder on each
 * request: engagements.json (an array of engagement items) and render/ (the render page's files).
 */
package engagementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngagementServer implements Closeable {
    private final HttpServer server;
    private final File dataDir;

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    public EngagementServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        context("/rte/v1/mobile/engagements/fetch", this::fetch);
        context("/rte/v1/mobile/engagements/sync", this::sync);
        context("/render.zip", this::render);
        server.start();
    }

    /** The base URL that the SDK is given. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void context(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException e) {
                send(exchange, 400, "{\"error\": \"malformed JSON\"}");
            } finally {
                exchange.close();
            }
        });
    }

    private JSONArray engagements() throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(dataDir, "engagements.json").toPath()), StandardCharsets.UTF_8));
    }

    /** GET ?p=KEY&ai=USER&s=SESSION&msv=V: all the items, for a known key and user. */
    private void fetch(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        if (query.get("p") == null || query.get("ai") == null) {
            send(exchange, 400, "{\"error\": \"p and ai are required\"}");
            return;
        }
        send(exchange, 200, new JSONObject().put("engagements", engagements()).toString());
    }

    /** POST {"engagements": [{"id", "version"}]}: the held items now at another version, and the held ids now gone. */
    private void sync(HttpExchange exchange) throws IOException, JSONException {
        JSONArray held = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("engagements");
        Map<String, JSONObject> items = new HashMap<>();
        JSONArray all = engagements();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            items.put(payload(item).getString("engagementId"), item);
        }
        JSONArray updated = new JSONArray();
        JSONArray removed = new JSONArray();
        for (int i = 0; i < held.length(); i++) {
            String id = held.getJSONObject(i).getString("id");
            JSONObject item = items.get(id);
            if (item == null) {
                removed.put(id);
            } else if (!payload(item).optString("engagementVersion").equals(held.getJSONObject(i).optString("version"))) {
                updated.put(item);
            }
        }
        send(exchange, 200, new JSONObject().put("updated", updated).put("removed", removed).toString());
    }

    private static JSONObject payload(JSONObject item) throws JSONException {
        return item.getJSONObject("engagement").getJSONObject("engagementPayload");
    }

    /** GET or HEAD: a zip of render/, with an ETag made from its files. */
    private void render(HttpExchange exchange) throws IOException {
        File[] files = new File(dataDir, "render").listFiles(File::isFile);
        if (files == null || files.length == 0) {
            send(exchange, 404, "{\"error\": \"no render files\"}");
            return;
        }
        Arrays.sort(files);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                digest.update(file.getName().getBytes(StandardCharsets.UTF_8));
                digest.update(bytes);
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        StringBuilder eTag = new StringBuilder("\"");
        for (byte b : Arrays.copyOf(digest.digest(), 8)) {
            eTag.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().set("ETag", eTag.append('"').toString());
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            send(exchange, 200, zipped.toByteArray());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
