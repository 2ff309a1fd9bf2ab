/*
 * Stand-in for the app's HTTP backend (the real server is not part of the project), on
 * com.sun.net.httpserver. It answers what net/NetApi (through net/Network, base URL from the
 * system property little_elephant.http) asks for:
 *   POST {base}submitCmdInfo  JSON {macAddr, paramField, paramBefore, paramAfter, upTime, ...}
 *                             (helper/UpDeviceInfoHelper.upDeviceInfo)
 *   POST {base}realInfo       JSON BaseInfoBean (helper/UpDeviceInfoHelper.upBaseInfo)
 * Each posted body is kept in ServerState; the answer is the ApiResponseBean shape
 * {status, error, code, data{id, macAddr, count}, message, success}. A GET on the same path lists
 * what was posted. A body that is not JSON gets HTTP 400.
 *   GET  /download/<file>     the generated update package named by the 140 reply's updateUrl;
 *                             honours "Range: bytes=a-[b]" like net/Network.downloadFile sends.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpSide {

    static final String[] POST_ENDPOINTS = {"submitCmdInfo", "realInfo"};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final ServerStandIn server;
    private final ServerState state;
    private HttpServer http;

    HttpSide(ServerStandIn server, ServerState state) {
        this.server = server;
        this.state = state;
    }

    int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            server.log("HTTP " + method + " " + ex.getRequestURI()
                    + (ex.getRequestHeaders().getFirst("Range") != null ? " Range: " + ex.getRequestHeaders().getFirst("Range") : ""));
            if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            String last = path.substring(path.lastIndexOf('/') + 1);
            for (String endpoint : POST_ENDPOINTS) {
                if (endpoint.equals(last)) {
                    if ("POST".equalsIgnoreCase(method)) {
                        post(ex, endpoint);
                    } else if ("GET".equalsIgnoreCase(method)) {
                        list(ex, endpoint);
                    } else {
                        json(ex, 405, result(0, 405, null, "Method not allowed"));
                    }
                    return;
                }
            }
            json(ex, 404, result(0, 404, null, "Not found: " + path));
        } finally {
            ex.close();
        }
    }

    private void post(HttpExchange ex, String endpoint) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            json(ex, 400, result(0, 400, null, "Body must be a JSON object"));
            return;
        }
        int id = state.addHttpPost(endpoint, parsed);
        server.log("HTTP " + endpoint + " #" + id + ": " + body);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        JsonObject o = parsed.getAsJsonObject();
        String mac = o.has("macAddr") && o.get("macAddr").isJsonPrimitive() ? o.get("macAddr").getAsString() : "";
        data.addProperty("macAddr", mac);
        int count = 0;
        for (JsonElement e : state.getHttpPosts(endpoint)) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("macAddr") && p.get("macAddr").isJsonPrimitive()
                    && ServerState.normalizeMac(p.get("macAddr").getAsString()).equals(ServerState.normalizeMac(mac))) {
                count++;
            }
        }
        data.addProperty("count", count);
        json(ex, 200, result(1, ServerState.CODE_OK, data, "Saved"));
    }

    private void list(HttpExchange ex, String endpoint) throws IOException {
        JsonArray array = new JsonArray();
        for (JsonElement e : state.getHttpPosts(endpoint)) {
            array.add(e);
        }
        json(ex, 200, result(1, ServerState.CODE_OK, array, "ok"));
    }

    private void download(HttpExchange ex, String name) throws IOException {
        byte[] file = server.getDownloadFile(name);
        if (file == null || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            json(ex, 404, result(0, 404, null, "No such file: " + name));
            return;
        }
        int start = 0;
        int end = file.length - 1;
        boolean partial = false;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !m.group(1).isEmpty()) {
                long a = Long.parseLong(m.group(1));
                long b = m.group(2).isEmpty() ? file.length - 1 : Long.parseLong(m.group(2));
                if (a >= file.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                start = (int) a;
                // An end before the start or past the file means "to the end".
                end = (b < a || b >= file.length) ? file.length - 1 : (int) b;
                partial = true;
            }
        }
        int length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(file, start, length);
        }
    }

    /** The ApiResponseBean shape. */
    private static JsonObject result(int status, int code, JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", status == 1 ? 0 : code);
        o.addProperty("code", code);
        o.add("data", data == null ? new JsonObject() : data);
        o.addProperty("message", message);
        o.addProperty("success", status == 1);
        return o;
    }

    private void json(HttpExchange ex, int httpCode, JsonObject body) throws IOException {
        byte[] bytes = server.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(httpCode, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
