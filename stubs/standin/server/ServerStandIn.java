/*
 * Stand-in for the app's server (the real one is not part of the project): a small working
 * replacement of the JSON-over-TCP socket server (socket/NettyClient, system property
 * little_elephant.server = "host:port") and of the HTTP backend (net/Network, system property
 * little_elephant.http = "http://host:port/"). Plain JDK sockets and HttpServer, Gson for JSON.
 *
 * Run:   java -cp <classes>:<gson.jar> standin.server.ServerStandIn [socketPort [httpPort]] [--version x.y]
 *        (defaults 10241 and 10242; 0 picks a free port). Standard input takes commands, see
 *        COMMANDS below and /tmp/team/server-notes.md.
 * Tests: ServerStandIn s = new ServerStandIn(); s.start(0, 0); ... s.getSocketPort() ... s.stop();
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ServerStandIn {

    public static final int DEFAULT_SOCKET_PORT = 10241;
    public static final int DEFAULT_HTTP_PORT = 10242;

    static final String COMMANDS = String.join("\n",
            "push120 <mac|*> <hexframe>   pass-through push (command 120) to the apps on that board",
            "push152 <mac|*> <type 1..4>  clean push (command 152); type 4 also puts the board on the factory list",
            "version <x.y.z>              set the current app version (heartbeat android_v, 140 reply)",
            "factory <mac>                put a board on the factory-reset list (144)",
            "perm <mac> key=true|false... set a board's permissions for non-owners",
            "                             (hasPermission historyStatus voltageStatus initStatus controlStatus)",
            "grant <account> / refuse <account>  answer a permission request (136)",
            "state                        print the state",
            "help                         this list",
            "quit                         stop the server");

    private final ServerState state = new ServerState();
    private final ServerCommands commands = new ServerCommands(this, state);
    private final HttpSide httpSide = new HttpSide(this, state);
    private final List<AppSession> sessions = new CopyOnWriteArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final AtomicLong pushCounter = new AtomicLong();
    private final Map<String, byte[]> downloadFiles = new LinkedHashMap<>();
    private volatile boolean logging = true;
    private volatile long versionTime = System.currentTimeMillis();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int socketPort = -1;
    private int httpPort = -1;

    public ServerStandIn() {
        makeDownloadFile(state.getAppVersion());
    }

    // ---------------------------------------------------------------- lifecycle

    /** Opens the socket and HTTP ports (0 = any free port). */
    public synchronized void start(int socketPort, int httpPort) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        ServerSocket ss = new ServerSocket(socketPort);
        try {
            this.httpPort = httpSide.start(httpPort);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        serverSocket = ss;
        this.socketPort = ss.getLocalPort();
        acceptThread = new Thread(this::acceptLoop, "standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("socket port " + this.socketPort + ", http port " + this.httpPort + ", app version " + state.getAppVersion());
    }

    /** Closes the ports and every app connection. */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        httpSide.stop();
        for (AppSession s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                AppSession session = new AppSession(this, socket);
                sessions.add(session);
                Thread t = new Thread(session, "standin-app-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                break;
            } catch (IOException e) {
                log("accept failed: " + e.getMessage());
            }
        }
    }

    void sessionClosed(AppSession session) {
        sessions.remove(session);
    }

    public int getSocketPort() {
        return socketPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public ServerState getState() {
        return state;
    }

    ServerCommands getCommands() {
        return commands;
    }

    public List<AppSession> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** Turns the request/reply log on standard output on or off (the "mail" lines always print). */
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    // ---------------------------------------------------------------- version and download

    public String getAppVersion() {
        return state.getAppVersion();
    }

    /** Sets the current app version; the 140 reply then points at a new generated package. */
    public void setAppVersion(String version) {
        state.setAppVersion(version);
        versionTime = System.currentTimeMillis();
        makeDownloadFile(version);
        log("app version is now " + version);
    }

    long getVersionTime() {
        return versionTime;
    }

    static String downloadName(String version) {
        return "little_elephant_" + version + ".apk";
    }

    /** The URL of the current package, on the host the app reached the server at. */
    public String downloadUrl(String host) {
        String h = host.contains(":") ? "[" + host + "]" : host;
        return "http://" + h + ":" + httpPort + "/download/" + downloadName(state.getAppVersion());
    }

    /** A small generated package: a text header, then a counting byte pattern (16 KiB in all). */
    private void makeDownloadFile(String version) {
        byte[] header = ("little_elephant update package, version " + version + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] file = new byte[16 * 1024];
        for (int i = 0; i < file.length; i++) {
            file[i] = i < header.length ? header[i] : (byte) (i * 31 + version.hashCode());
        }
        synchronized (downloadFiles) {
            downloadFiles.put(downloadName(version), file);
        }
    }

    public byte[] getDownloadFile(String name) {
        synchronized (downloadFiles) {
            byte[] f = downloadFiles.get(name);
            return f == null ? null : f.clone();
        }
    }

    // ---------------------------------------------------------------- root password (142)

    /**
     * The root password the 142 reply sends as data.encodePwd: the last three bytes of the board
     * MAC, each XORed with the random byte, as six upper-case hex digits.
     * mac: any MAC text with 6 bytes of hex ("AA:BB:CC:DD:EE:FF", separators ignored);
     * randNumHex: the random byte in hex ("5A"). Example: ("AA:BB:CC:11:22:33", "0F") -> "1E2D3C".
     */
    public static String rootPasswordFor(String mac, String randNumHex) {
        String m = ServerState.normalizeMac(mac);
        if (m.length() != 12) {
            throw new IllegalArgumentException("macAddr must hold 6 bytes of hex");
        }
        String r = randNumHex == null ? "" : randNumHex.replaceAll("\\s", "");
        if (r.isEmpty() || r.length() > 2 || !r.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("randNum must be one byte of hex");
        }
        int rand = Integer.parseInt(r, 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < 6; i++) {
            int b = Integer.parseInt(m.substring(2 * i, 2 * i + 2), 16);
            sb.append(String.format(Locale.ROOT, "%02X", (b ^ rand) & 0xFF));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- pushes

    private List<AppSession> sessionsFor(String mac) {
        List<AppSession> list = new ArrayList<>();
        String key = ServerState.normalizeMac(mac);
        for (AppSession s : sessions) {
            if ("*".equals(mac) || (!key.isEmpty() && ServerState.normalizeMac(s.getMac()).equals(key))) {
                list.add(s);
            }
        }
        return list;
    }

    private String newPushTxnNo() {
        return "S" + System.currentTimeMillis() + "-" + pushCounter.incrementAndGet();
    }

    /**
     * Pushes command 120 {content: hexFrame} to the apps on that board ("*" = every app). The
     * app sends the board's answer back as 121 with the same txnNo (see getState().getAnswers121()).
     * Returns the txnNo, or null when no app is on that board.
     */
    public String push120(String mac, String hexFrame) {
        String content = hexFrame.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (content.isEmpty() || content.length() % 2 != 0 || !content.matches("[0-9A-F]+")) {
            throw new IllegalArgumentException("hexframe must be an even number of hex digits");
        }
        JsonObject data = new JsonObject();
        data.addProperty("content", content);
        return push(mac, 120, data);
    }

    /** Pushes command 152 {type: "1".."4"}; type 4 (factory reset) also puts the board on the 144 list. */
    public String push152(String mac, int type) {
        if (type < 1 || type > 4) {
            throw new IllegalArgumentException("type must be 1..4");
        }
        if (type == 4 && !"*".equals(mac)) {
            state.addResetDevice(mac);
        }
        JsonObject data = new JsonObject();
        data.addProperty("type", String.valueOf(type));
        return push(mac, 152, data);
    }

    private String push(String mac, int command, JsonObject data) {
        List<AppSession> targets = sessionsFor(mac);
        if (targets.isEmpty()) {
            log("no app connected on board " + mac);
            return null;
        }
        String txnNo = newPushTxnNo();
        JsonObject push = new JsonObject();
        push.addProperty("command", command);
        push.addProperty("txnNo", txnNo);
        push.addProperty("code", ServerState.CODE_OK);
        push.addProperty("status", 1);
        push.addProperty("message", "push");
        push.add("data", data);
        for (AppSession s : targets) {
            s.send(push);
        }
        return txnNo;
    }

    /** Pushes 123 (permissions, no txnNo) to each app on that board ("*" = every app); returns how many. */
    public int pushPermissions(String mac) {
        int n = 0;
        for (AppSession s : sessionsFor(mac)) {
            if (!s.getMac().isEmpty() && s.send(commands.permissionPush(s))) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- standard input commands

    /** Runs one command line (see COMMANDS); returns false for "quit". */
    public boolean command(String line) {
        String[] p = line.trim().split("\\s+");
        if (p.length == 0 || p[0].isEmpty()) {
            return true;
        }
        try {
            switch (p[0].toLowerCase(Locale.ROOT)) {
                case "push120": {
                    need(p, 3);
                    StringBuilder hex = new StringBuilder();
                    for (int i = 2; i < p.length; i++) {
                        hex.append(p[i]);
                    }
                    String txn = push120(p[1], hex.toString());
                    if (txn != null) {
                        log("pushed 120 txnNo=" + txn);
                    }
                    break;
                }
                case "push152": {
                    need(p, 3);
                    String txn = push152(p[1], Integer.parseInt(p[2]));
                    if (txn != null) {
                        log("pushed 152 txnNo=" + txn);
                    }
                    break;
                }
                case "version":
                    need(p, 2);
                    setAppVersion(p[1]);
                    break;
                case "factory":
                    need(p, 2);
                    state.addResetDevice(p[1]);
                    log("factory list: " + state.getResetDeviceList());
                    break;
                case "perm": {
                    need(p, 3);
                    for (int i = 2; i < p.length; i++) {
                        String[] kv = p[i].split("=", 2);
                        if (kv.length != 2) {
                            throw new IllegalArgumentException("expected key=true|false, got " + p[i]);
                        }
                        state.setMacPermission(p[1], kv[0], Boolean.parseBoolean(kv[1]));
                    }
                    log("permissions of " + p[1] + " for non-owners set; pushed 123 to " + pushPermissions(p[1]) + " app(s)");
                    break;
                }
                case "grant":
                case "refuse": {
                    need(p, 2);
                    ServerState.Account a = state.findAccount(p[1]);
                    if (a == null) {
                        log("no account " + p[1]);
                        break;
                    }
                    boolean grant = p[0].equalsIgnoreCase("grant");
                    state.setGrantState(a, grant ? ServerState.GrantState.GRANTED : ServerState.GrantState.REFUSED);
                    int n = 0;
                    for (AppSession s : sessions) {
                        if (s.getAccount() == a && !s.getMac().isEmpty() && s.send(commands.permissionPush(s))) {
                            n++;
                        }
                    }
                    log("account " + p[1] + (grant ? " granted" : " refused") + "; pushed 123 to " + n + " app(s)");
                    break;
                }
                case "state":
                    printState();
                    break;
                case "help":
                    System.out.println(COMMANDS);
                    break;
                case "quit":
                case "exit":
                    return false;
                default:
                    log("unknown command, try: help");
            }
        } catch (RuntimeException e) {
            log("error: " + e.getMessage());
        }
        return true;
    }

    private static void need(String[] p, int n) {
        if (p.length < n) {
            throw new IllegalArgumentException("missing arguments, try: help");
        }
    }

    private void printState() {
        StringBuilder sb = new StringBuilder();
        sb.append("app version ").append(state.getAppVersion()).append('\n');
        for (ServerState.Account a : state.getAccounts()) {
            sb.append("account ").append(a.id).append(" email=").append(a.email).append(" phone=").append(a.phone)
                    .append(" name=").append(a.name).append(" permission=").append(a.grantState).append('\n');
        }
        for (ServerState.Binding b : state.getBindings()) {
            sb.append("binding ").append(b.macAddr).append(" -> account ").append(b.accountId).append('\n');
        }
        sb.append("factory list ").append(state.getResetDeviceList()).append('\n');
        for (AppSession s : sessions) {
            ServerState.Account a = s.getAccount();
            sb.append("app ").append(s.getRemote()).append(" board=").append(s.getMac())
                    .append(" account=").append(a == null ? "-" : a.contact()).append('\n');
        }
        sb.append("121 answers ").append(state.getAnswers121().size());
        System.out.println(sb);
    }

    // ---------------------------------------------------------------- output

    String toJson(JsonObject o) {
        return gson.toJson(o);
    }

    /** "Mail" lines (reset codes) always print; the rest only while logging is on. */
    void log(String line) {
        if (logging || line.startsWith("MAIL ")) {
            synchronized (System.out) {
                System.out.println("[server] " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int socketPort = DEFAULT_SOCKET_PORT;
        int httpPort = DEFAULT_HTTP_PORT;
        String version = null;
        List<String> ports = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--version".equals(args[i]) && i + 1 < args.length) {
                version = args[++i];
            } else {
                ports.add(args[i]);
            }
        }
        if (ports.size() > 0) {
            socketPort = Integer.parseInt(ports.get(0));
        }
        if (ports.size() > 1) {
            httpPort = Integer.parseInt(ports.get(1));
        }
        ServerStandIn server = new ServerStandIn();
        if (version != null) {
            server.setAppVersion(version);
        }
        server.start(socketPort, httpPort);
        System.out.println("[server] type 'help' for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.command(line)) {
                server.stop();
                return;
            }
        }
        // Standard input closed (e.g. run in the background): keep serving until killed.
        Thread.currentThread().join();
    }
}
