/*
 * Stand-in for the app's socket server (the real server is not part of the project): one
 * connected app. Framing is the reverse of the app's: socket/ClientEncoder writes each request
 * as the bare UTF-8 JSON text with no length prefix and no delimiter, so requests are cut out of
 * the byte stream at the '}' that closes the outer '{' (braces inside JSON strings are skipped).
 * socket/ClientHandler joins the chunks it reads until the '{' and '}' counts match and parses
 * that as one JSON object, so each reply or push is written as one compact JSON object in one
 * write, and writes on a connection are spaced by WRITE_GAP_MS so two messages do not reach the
 * app in the same read.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AppSession implements Runnable {

    /** Minimum time between two writes on one connection. */
    static final long WRITE_GAP_MS = 50;

    private final ServerStandIn server;
    private final Socket socket;
    private final OutputStream out;
    private final Object writeLock = new Object();
    private long lastWriteNanos;
    private volatile ServerState.Account account;
    private volatile String mac = "";

    AppSession(ServerStandIn server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.socket.setTcpNoDelay(true);
        this.out = socket.getOutputStream();
    }

    public ServerState.Account getAccount() {
        return account;
    }

    void setAccount(ServerState.Account account) {
        this.account = account;
    }

    /** The board MAC the app last named (heartbeat or any request with macAddr). */
    public String getMac() {
        return mac;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    /** The address the app reached this server at (used for the download URL). */
    String getLocalHost() {
        return socket.getLocalAddress().getHostAddress();
    }

    public String getRemote() {
        return socket.getRemoteSocketAddress().toString();
    }

    @Override
    public void run() {
        server.log("app connected " + getRemote());
        try {
            InputStream in = socket.getInputStream();
            JsonSplitter splitter = new JsonSplitter();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                for (int i = 0; i < n; i++) {
                    String message = splitter.feed(buf[i]);
                    if (message != null) {
                        onMessage(message);
                    }
                }
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                server.log("app connection error " + getRemote() + ": " + e.getMessage());
            }
        } finally {
            close();
            server.sessionClosed(this);
            server.log("app disconnected " + getRemote());
        }
    }

    private void onMessage(String message) {
        server.log("<- " + message);
        JsonObject request;
        try {
            JsonElement e = JsonParser.parseString(message);
            if (!e.isJsonObject()) {
                server.log("not a JSON object, ignored");
                return;
            }
            request = e.getAsJsonObject();
        } catch (RuntimeException e) {
            server.log("bad JSON, ignored: " + e.getMessage());
            return;
        }
        JsonObject reply;
        try {
            reply = server.getCommands().handle(this, request);
        } catch (RuntimeException e) {
            server.log("error handling request: " + e);
            reply = ServerCommands.reply(request, 0, ServerState.CODE_PARAM_MISSING, "Bad request");
        }
        if (reply != null) {
            send(reply);
        }
    }

    /** Writes one message; returns false when the connection is gone. */
    public boolean send(JsonObject message) {
        String text = server.toJson(message);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (writeLock) {
            long waitMs = WRITE_GAP_MS - (System.nanoTime() - lastWriteNanos) / 1_000_000L;
            if (lastWriteNanos != 0 && waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                out.write(bytes);
                out.flush();
                lastWriteNanos = System.nanoTime();
                server.log("-> " + text);
                return true;
            } catch (IOException e) {
                server.log("write failed " + getRemote() + ": " + e.getMessage());
                close();
                return false;
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Cuts JSON objects out of a byte stream: counts '{' and '}' outside strings and returns the
     * text of each object when its outer '}' arrives. Bytes before an object's '{' are dropped.
     */
    static class JsonSplitter {
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        private int depth;
        private boolean inString;
        private boolean escaped;

        String feed(byte b) {
            if (depth == 0) {
                if (b != '{') {
                    return null;
                }
                current.reset();
                inString = false;
                escaped = false;
            }
            current.write(b);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
                return null;
            }
            if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}') {
                depth--;
                if (depth == 0) {
                    return new String(current.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }
}
