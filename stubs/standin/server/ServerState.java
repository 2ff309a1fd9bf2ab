/*
 * Stand-in for the app's socket/HTTP server (the real server is not part of the project): the
 * in-memory state it keeps. Accounts, tokens, reset codes, bindings (which account bound which
 * MAC), per-MAC permissions, the permission requests of command 136, the parameter sync data of
 * command 106 per board, the factory-reset list of commands 144/146, the current app version and
 * what the HTTP side was sent. Every reply of ServerCommands is computed from this state.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServerState {

    /** Success. */
    public static final int CODE_OK = 200;
    /** Token missing, unknown or logged out: ClientHandler turns it into EventBus 1001 (open Login). */
    public static final int CODE_TOKEN_INVALID = 1001;
    /** Command number the server does not know. */
    public static final int CODE_UNKNOWN_COMMAND = 2000;
    /** No account with this email or phone. */
    public static final int CODE_ACCOUNT_NOT_FOUND = 2001;
    /** Wrong password. */
    public static final int CODE_PASSWORD_WRONG = 2002;
    /** Email or phone already registered. */
    public static final int CODE_ACCOUNT_EXISTS = 2003;
    /** Reset code wrong, or none was requested. */
    public static final int CODE_RESET_CODE_WRONG = 2004;
    /** Device bound to another account. */
    public static final int CODE_DEVICE_BOUND_BY_OTHER = 2005;
    /** Device bound to another account, so this one may not unbind it (128). */
    public static final int CODE_DEVICE_NOT_YOURS = 2006;
    /** Device not bound to any account (128 refused; 154: MainV2Activity then shows the voltages). */
    public static final int CODE_DEVICE_NOT_BOUND = 2007;
    /** A field the command needs is missing or empty. */
    public static final int CODE_PARAM_MISSING = 2008;
    /** Email or phone already used by another account (126). */
    public static final int CODE_CONTACT_IN_USE = 2009;
    /** Permission already granted (136). */
    public static final int CODE_PERMISSION_GRANTED = 2017;
    /** Permission request already waiting (136; also the reply's status). */
    public static final int CODE_PERMISSION_PENDING = 2018;
    /** Permission request refused (136; also the reply's status). */
    public static final int CODE_PERMISSION_REFUSED = 2019;

    /** The permission keys of the 122/123 reply, in order. */
    public static final String[] PERMISSION_KEYS = {
            "hasPermission", "historyStatus", "voltageStatus", "initStatus", "controlStatus"};

    /** Defaults of a board nobody set permissions for (applies to accounts that do not own it). */
    private static final boolean[] DEFAULT_PERMISSIONS = {false, true, true, false, false};

    public enum GrantState { NONE, PENDING, GRANTED, REFUSED }

    public static class Account {
        public final int id;
        public String email;
        public String phone;
        public String password;
        public String name;
        public String language;
        public final long createTime;
        public GrantState grantState = GrantState.NONE;

        Account(int id, long createTime) {
            this.id = id;
            this.createTime = createTime;
        }

        /** The email, or else the phone. */
        public String contact() {
            return email != null ? email : phone;
        }
    }

    public static class Binding {
        public final String macAddr;
        public final int accountId;
        public final long bindTime;

        Binding(String macAddr, int accountId, long bindTime) {
            this.macAddr = macAddr;
            this.accountId = accountId;
            this.bindTime = bindTime;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private int nextAccountId = 1;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Integer> tokens = new LinkedHashMap<>();
    /** Reset codes by account id. */
    private final Map<Integer, String> resetCodes = new LinkedHashMap<>();
    /** Bindings by normalised MAC. */
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /** Permissions set for a board, by normalised MAC. */
    private final Map<String, boolean[]> macPermissions = new LinkedHashMap<>();
    /** Sync data (106) by normalised MAC: section name to the last value sent. */
    private final Map<String, JsonObject> syncData = new LinkedHashMap<>();
    private final Map<String, Long> syncTime = new LinkedHashMap<>();
    /** MACs waiting for a factory reset (144 lists them, 146 removes one). */
    private final Set<String> resetDeviceList = new LinkedHashSet<>();
    /** Answers (121) to the pass-through pushes, oldest first. */
    private final List<JsonObject> answers121 = new ArrayList<>();
    /** What the HTTP side was posted, by endpoint name (submitCmdInfo, realInfo). */
    private final Map<String, List<JsonElement>> httpPosts = new LinkedHashMap<>();
    private String appVersion = "1.0";

    /** MAC compare key: hex digits only, upper case. */
    public static String normalizeMac(String mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : mac.toCharArray()) {
            if (Character.digit(c, 16) >= 0) {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- accounts and tokens

    public synchronized Account findAccount(String emailOrPhone) {
        if (emailOrPhone == null || emailOrPhone.trim().isEmpty()) {
            return null;
        }
        String key = emailOrPhone.trim();
        for (Account a : accounts) {
            if ((a.email != null && a.email.equalsIgnoreCase(key)) || (a.phone != null && a.phone.equals(key))) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account findAccountById(int id) {
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The account a token belongs to, or null. */
    public synchronized Account accountForToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Integer id = tokens.get(token);
        return id == null ? null : findAccountById(id);
    }

    /**
     * Registers an account; the login text is an email when it holds '@', else a phone number.
     * Returns null when it is taken.
     */
    public synchronized Account register(String login, String password, String language) {
        if (findAccount(login) != null) {
            return null;
        }
        Account a = new Account(nextAccountId++, System.currentTimeMillis());
        String key = login.trim();
        if (key.contains("@")) {
            a.email = key;
            a.name = key.substring(0, key.indexOf('@'));
        } else {
            a.phone = key;
            a.name = key;
        }
        a.password = password;
        a.language = language;
        accounts.add(a);
        return a;
    }

    public synchronized String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.id);
        return token;
    }

    public synchronized boolean removeToken(String token) {
        return token != null && tokens.remove(token) != null;
    }

    /** Drops every token of an account (after a password reset). */
    public synchronized void removeTokens(Account account) {
        tokens.values().removeIf(id -> id == account.id);
    }

    /** Makes a new 6-digit reset code for the account and keeps it until used. */
    public synchronized String newResetCode(Account account) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        resetCodes.put(account.id, code);
        return code;
    }

    public synchronized String getResetCode(String emailOrPhone) {
        Account a = findAccount(emailOrPhone);
        return a == null ? null : resetCodes.get(a.id);
    }

    /** Sets a new password when the code is the one sent; the code is used up. */
    public synchronized boolean resetPassword(Account account, String code, String newPassword) {
        String expected = resetCodes.get(account.id);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        resetCodes.remove(account.id);
        account.password = newPassword;
        removeTokens(account);
        return true;
    }

    /** Email or phone used by an account other than this one. */
    public synchronized boolean contactTakenByOther(Account account, String email, String phone) {
        for (Account a : accounts) {
            if (a == account) {
                continue;
            }
            if (email != null && !email.isEmpty() && a.email != null && a.email.equalsIgnoreCase(email)) {
                return true;
            }
            if (phone != null && !phone.isEmpty() && a.phone != null && a.phone.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(accounts);
    }

    // ---------------------------------------------------------------- bindings

    public synchronized Binding getBinding(String mac) {
        return bindings.get(normalizeMac(mac));
    }

    public synchronized void bind(String mac, Account account) {
        bindings.put(normalizeMac(mac), new Binding(mac, account.id, System.currentTimeMillis()));
    }

    public synchronized void unbind(String mac) {
        bindings.remove(normalizeMac(mac));
    }

    public synchronized List<Binding> bindingsOf(Account account) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings.values()) {
            if (b.accountId == account.id) {
                list.add(b);
            }
        }
        return list;
    }

    public synchronized List<Binding> getBindings() {
        return new ArrayList<>(bindings.values());
    }

    // ---------------------------------------------------------------- permissions

    /** Sets one permission (a key of PERMISSION_KEYS) for a board. */
    public synchronized void setMacPermission(String mac, String key, boolean value) {
        int index = permissionIndex(key);
        if (index < 0) {
            throw new IllegalArgumentException("unknown permission " + key);
        }
        macPermissions.computeIfAbsent(normalizeMac(mac), k -> DEFAULT_PERMISSIONS.clone())[index] = value;
    }

    public static int permissionIndex(String key) {
        for (int i = 0; i < PERMISSION_KEYS.length; i++) {
            if (PERMISSION_KEYS[i].equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The permissions of an account on a board: everything for the account that bound it or
     * whose permission request (136) was granted; the board's own permissions for any other
     * account; nothing without an account.
     */
    public synchronized boolean[] effectivePermissions(Account account, String mac) {
        boolean[] result = new boolean[PERMISSION_KEYS.length];
        if (account == null) {
            return result;
        }
        Binding b = getBinding(mac);
        if ((b != null && b.accountId == account.id) || account.grantState == GrantState.GRANTED) {
            java.util.Arrays.fill(result, true);
            return result;
        }
        boolean[] own = macPermissions.get(normalizeMac(mac));
        return (own != null ? own : DEFAULT_PERMISSIONS).clone();
    }

    public synchronized JsonObject permissionJson(Account account, String mac) {
        boolean[] p = effectivePermissions(account, mac);
        JsonObject data = new JsonObject();
        for (int i = 0; i < PERMISSION_KEYS.length; i++) {
            data.addProperty(PERMISSION_KEYS[i], p[i]);
        }
        data.addProperty("macAddr", mac == null ? "" : mac);
        return data;
    }

    /** Sets an account's permission request state (grant/refuse from standard input). */
    public synchronized void setGrantState(Account account, GrantState state) {
        account.grantState = state;
    }

    // ---------------------------------------------------------------- sync data (106)

    /** Keeps each section of a 106 request (all keys but macAddr); returns the stored sections. */
    public synchronized JsonObject storeSync(String mac, JsonObject data) {
        JsonObject stored = syncData.computeIfAbsent(normalizeMac(mac), k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!"macAddr".equals(e.getKey())) {
                stored.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        syncTime.put(normalizeMac(mac), System.currentTimeMillis());
        return stored;
    }

    public synchronized JsonObject getSyncData(String mac) {
        JsonObject stored = syncData.get(normalizeMac(mac));
        return stored == null ? null : stored.deepCopy();
    }

    public synchronized long getSyncTime(String mac) {
        Long t = syncTime.get(normalizeMac(mac));
        return t == null ? 0 : t;
    }

    /** The board name the app reported (106 basicInfo.bluetoothName), or "". */
    public synchronized String deviceName(String mac) {
        JsonObject stored = syncData.get(normalizeMac(mac));
        if (stored != null && stored.has("basicInfo") && stored.get("basicInfo").isJsonObject()) {
            JsonObject info = stored.getAsJsonObject("basicInfo");
            if (info.has("bluetoothName") && info.get("bluetoothName").isJsonPrimitive()) {
                return info.get("bluetoothName").getAsString();
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- factory reset list

    public synchronized void addResetDevice(String mac) {
        resetDeviceList.add(mac);
    }

    public synchronized boolean removeResetDevice(String mac) {
        String key = normalizeMac(mac);
        return resetDeviceList.removeIf(m -> normalizeMac(m).equals(key));
    }

    public synchronized List<String> getResetDeviceList() {
        return new ArrayList<>(resetDeviceList);
    }

    // ---------------------------------------------------------------- pass-through answers

    public synchronized void addAnswer121(JsonObject answer) {
        answers121.add(answer.deepCopy());
    }

    public synchronized List<JsonObject> getAnswers121() {
        return new ArrayList<>(answers121);
    }

    // ---------------------------------------------------------------- HTTP posts

    /** Keeps a posted body; returns its number (1, 2, ...) for that endpoint. */
    public synchronized int addHttpPost(String endpoint, JsonElement body) {
        List<JsonElement> list = httpPosts.computeIfAbsent(endpoint, k -> new ArrayList<>());
        list.add(body.deepCopy());
        return list.size();
    }

    public synchronized List<JsonElement> getHttpPosts(String endpoint) {
        List<JsonElement> list = httpPosts.get(endpoint);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    // ---------------------------------------------------------------- app version

    public synchronized String getAppVersion() {
        return appVersion;
    }

    public synchronized void setAppVersion(String version) {
        this.appVersion = version;
    }

    /**
     * Compares versions the way MainV2Activity does: dots removed, then as integers (falls back
     * to a text compare when either is not a number).
     */
    public static int compareVersions(String a, String b) {
        String x = a == null ? "" : a.replace(".", "").trim();
        String y = b == null ? "" : b.replace(".", "").trim();
        try {
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }
}
