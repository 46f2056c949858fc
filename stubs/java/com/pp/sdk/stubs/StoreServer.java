package com.pp.sdk.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app store's servers (config, recommendation, game-id and feedback APIs, the
 * portal page, icons and download files), for running the SDK on this machine. It answers from the
 * catalogue in stubs/store.json, in the plain JSON envelope the SDK's JsonDataHandler reads:
 * {"state":{"code":2000000,"tips":...},"data":...}. Bound to 127.0.0.1 on a free port.
 */
public class StoreServer {
    private final File dir;
    private final JsonObject config;
    private final Map<Integer, JsonObject> apps = new LinkedHashMap<Integer, JsonObject>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Set<String> rangesServed = new LinkedHashSet<String>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private int port;
    /** Milliseconds to wait after each 16 KiB of a download file: a network of about 400 KB/s. */
    private volatile int chunkDelayMillis = 40;

    public StoreServer(File dir) throws IOException {
        this.dir = dir;
        Reader reader = new InputStreamReader(Files.newInputStream(new File(dir, "store.json").toPath()),
                StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        reader.close();
        config = data.getAsJsonObject("config");
        for (JsonElement element : data.getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            apps.put(app.get("id").getAsInt(), app);
            files.put(app.get("file").getAsString(),
                    app.has("dataPackage") ? buildDataPackage(app) : buildApk(app));
            if (!app.has("ranges") || app.get("ranges").getAsBoolean()) {
                rangesServed.add(app.get("file").getAsString());
            }
        }
    }

    /** Starts on a free port, or again on the port it had before stop. */
    public StoreServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, as the SDK's host settings take it. */
    public String host() {
        return "127.0.0.1:" + port;
    }

    public String baseUrl() {
        return "http://" + host() + "/";
    }

    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public void setChunkDelayMillis(int millis) {
        chunkDelayMillis = millis;
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    /**
     * The app's package as a real APK, made with Debian's aapt: a manifest with the catalogue's
     * package name, version and label, and an uncompressed asset that brings it to about the
     * catalogue's size.
     */
    static byte[] buildApk(JsonObject app) throws IOException {
        File work = Files.createTempDirectory("stand-in-apk").toFile();
        File assets = new File(work, "assets");
        assets.mkdirs();
        String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + app.get("package").getAsString() + "\" android:versionCode=\"" + app.get("versionCode").getAsInt()
                + "\" android:versionName=\"" + app.get("versionName").getAsString()
                + "\"><application android:label=\"" + app.get("name").getAsString() + "\"/></manifest>";
        Files.write(new File(work, "AndroidManifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(assets, "content.bin").toPath(),
                fileBytes(app.get("file").getAsString(), app.get("sizeBytes").getAsInt()));
        File apk = new File(work, app.get("file").getAsString());
        try {
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M",
                    new File(work, "AndroidManifest.xml").getPath(), "-A", assets.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-0", "bin", "-F", apk.getPath())
                    .inheritIO().start();
            if (aapt.waitFor() != 0) {
                throw new IOException("aapt failed for " + apk);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        for (File f : new File[] {apk, new File(assets, "content.bin"), assets, new File(work, "AndroidManifest.xml"), work}) {
            f.delete();
        }
        return bytes;
    }

    /**
     * A data package: a ZIP with GBK entry names holding the app's APK and its data file under
     * Android/obb/<package>/.
     */
    static byte[] buildDataPackage(JsonObject app) throws IOException {
        String pkg = app.get("package").getAsString();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"));
        zip.putNextEntry(new ZipEntry(pkg + ".apk"));
        zip.write(buildApk(app));
        zip.putNextEntry(new ZipEntry("Android/obb/" + pkg + "/数据包.obb"));
        zip.write(fileBytes(pkg, app.get("sizeBytes").getAsInt()));
        zip.close();
        return bytes.toByteArray();
    }

    /** Filler bytes: a SHA-256 chain over the name, size bytes long. */
    static byte[] fileBytes(String name, int size) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[size];
            byte[] block = name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < size; i += 32) {
                block = sha.digest(block);
                System.arraycopy(block, 0, out, i, Math.min(32, size - i));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange);
        String range = exchange.getRequestHeaders().getFirst("Range");
        log.add(method + " " + exchange.getRequestURI() + (range != null ? " Range: " + range : ""));
        System.out.println("[stand-in] " + method + " " + exchange.getRequestURI()
                + (range != null ? " Range: " + range : ""));
        try {
            if (path.startsWith("/api/")) {
                JsonObject request = body.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject data = request.has("data") && request.get("data").isJsonObject()
                        ? request.getAsJsonObject("data") : new JsonObject();
                answerApi(exchange, path.substring("/api/".length()), data);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                // A file whose app says "ranges": false is always sent whole, as by a server
                // without range support.
                sendFile(exchange, files.get(path.substring(7)), rangesServed.contains(path.substring(7)) ? range : null);
            } else if (path.startsWith("/icons/") && new File(dir, path.substring(1)).isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, path.substring(1)).toPath()));
            } else if (path.equals("/portal/index.html") || path.equals("/portal/")) {
                send(exchange, 200, "text/html; charset=utf-8", portalPage());
            } else if (path.startsWith("/feedback/")) {
                send(exchange, 200, "text/plain", "recorded".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerApi(HttpExchange exchange, String name, JsonObject data) throws IOException {
        JsonObject result;
        if (name.equals("op.config.list")) {
            // The config goes out only when the client's version differs from the catalogue's.
            String version = config.get("version").getAsString();
            boolean changed = !version.equals(data.has("version") ? data.get("version").getAsString() : "");
            result = new JsonObject();
            result.addProperty("text", version);
            result.addProperty("count", changed ? 1 : 0);
            JsonArray content = new JsonArray();
            if (changed) {
                for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("values").entrySet()) {
                    JsonObject pair = new JsonObject();
                    pair.addProperty("key", entry.getKey());
                    pair.add("value", entry.getValue());
                    content.add(pair);
                }
            }
            result.add("content", content);
        } else if (name.equals("op.rec.personality.listRelatedApps")) {
            Set<Integer> given = new LinkedHashSet<Integer>();
            if (data.has("appIds")) {
                for (JsonElement id : data.getAsJsonArray("appIds")) {
                    given.add(id.getAsInt());
                }
            }
            Set<Integer> related = new LinkedHashSet<Integer>();
            for (int id : given) {
                if (apps.containsKey(id)) {
                    for (JsonElement other : apps.get(id).getAsJsonArray("related")) {
                        related.add(other.getAsInt());
                    }
                }
            }
            related.removeAll(given);
            JsonArray content = new JsonArray();
            for (int id : related) {
                if (apps.containsKey(id)) {
                    content.add(appJson(apps.get(id)));
                }
            }
            result = new JsonObject();
            result.addProperty("title", "相关推荐");
            result.add("content", content);
        } else if (name.equals("resource.app.get9GameId")) {
            JsonObject app = data.has("appId") ? apps.get(data.get("appId").getAsInt()) : null;
            result = new JsonObject();
            result.addProperty("count", app == null ? -1 : app.get("gameId").getAsInt());
        } else {
            send(exchange, 404, "text/plain", ("no api " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject envelope = new JsonObject();
        JsonObject state = new JsonObject();
        state.addProperty("code", 2000000);
        state.addProperty("tips", "ok");
        envelope.add("state", state);
        envelope.add("data", result);
        send(exchange, 200, "application/json", new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** An app as the SDK's beans read it: size in KiB, the download URL's size in bytes, URLs on this server. */
    public JsonObject appJson(JsonObject app) {
        int id = app.get("id").getAsInt();
        String file = app.get("file").getAsString();
        byte[] bytes = files.get(file);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", app.get("name").getAsString());
        json.addProperty("resourceType", 0);
        json.addProperty("packageName", app.get("package").getAsString());
        json.addProperty("versionName", app.get("versionName").getAsString());
        json.addProperty("versionCode", app.get("versionCode").getAsInt());
        json.addProperty("versionId", id * 100 + app.get("versionCode").getAsInt());
        json.addProperty("size", bytes.length >> 10);
        json.addProperty("iconUrl", baseUrl() + "icons/" + app.get("icon").getAsString());
        json.addProperty("downloadUrl", baseUrl() + "files/" + file + "?md5=" + md5(bytes) + "&size="
                + bytes.length + "&appId=" + id);
        json.addProperty("downloads", 1000 + id);
        for (String kind : new String[] {"vurl", "curl", "durl", "iurl"}) {
            json.addProperty(kind, baseUrl() + "feedback/" + kind + "/" + id);
        }
        return json;
    }

    public JsonObject app(int id) {
        return appJson(apps.get(id));
    }

    private byte[] portalPage() throws IOException {
        StringBuilder items = new StringBuilder();
        for (JsonObject app : apps.values()) {
            items.append("<li data-id=\"").append(app.get("id").getAsInt()).append("\">")
                    .append(app.get("name").getAsString()).append("</li>");
        }
        String page = new String(Files.readAllBytes(new File(dir, "portal/index.html").toPath()),
                StandardCharsets.UTF_8);
        return page.replace("<!--APPS-->", items).getBytes(StandardCharsets.UTF_8);
    }

    /** Whole file with 200, or from the Range's first byte with 206 and Content-Range. */
    private void sendFile(HttpExchange exchange, byte[] data, String range) throws IOException {
        int from = 0;
        int to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(parts[1].trim()));
            }
            if (from > to) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        int length = to - from + 1;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            try {
                for (int at = from; at <= to; at += 16384) {
                    out.write(data, at, Math.min(16384, to + 1 - at));
                    out.flush();
                    if (chunkDelayMillis > 0) {
                        Thread.sleep(chunkDelayMillis);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading: a paused download
            }
        }
        exchange.close();
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
