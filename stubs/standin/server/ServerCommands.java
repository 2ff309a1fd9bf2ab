/*
 * Stand-in for the app's socket server (the real server is not part of the project): turns each
 * JSON command the app sends ({"command":N,"data":{...},"txnNo":"..."}) into the reply its
 * consumer reads, computed from ServerState. Every reply carries the request's txnNo, an integer
 * "code", "status" (1 = OK), "message" and "command" = request + 1 (MainV2Activity checks 131 for
 * the 130 reply). Command list and reply shapes: /tmp/team/server-notes.md.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class ServerCommands {

    private final ServerStandIn server;
    private final ServerState state;

    public ServerCommands(ServerStandIn server, ServerState state) {
        this.server = server;
        this.state = state;
    }

    /** The reply to one request, or null when there is none to send. */
    public JsonObject handle(AppSession session, JsonObject request) {
        int command = intOf(request, "command", -1);
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        String mac = str(data, "macAddr");
        if (!mac.isEmpty()) {
            session.setMac(mac);
        }
        switch (command) {
            case 96:
                return heartbeat(session, request, data);
            case 98:
                return sendResetCode(request, data);
            case 100:
                return register(request, data);
            case 102:
                return login(session, request, data);
            case 104:
                return logout(request, data);
            case 106:
                return syncData(request, data);
            case 118:
                return bind(session, request, data);
            case 121:
                return passThroughAnswer(session, request, data);
            case 122:
                return devicePermissions(session, request, data);
            case 124:
                return resetPassword(request, data);
            case 126:
                return addInfo(session, request, data);
            case 128:
                return unbind(session, request, data);
            case 130:
                return canBind(session, request, data);
            case 132:
                return bindList(session, request, data);
            case 136:
                return askPermission(session, request, data);
            case 140:
                return checkUpdate(session, request, data);
            case 142:
                return rootPassword(request, data);
            case 144:
                return factoryList(session, request, data);
            case 146:
                return removeFromFactoryList(session, request, data);
            case 154:
                return macPermissions(session, request, data);
            default:
                return reply(request, 0, ServerState.CODE_UNKNOWN_COMMAND, "Unknown command " + command);
        }
    }

    // ---------------------------------------------------------------- commands

    /** 96: heartbeat; data.android_v is the current app version. */
    private JsonObject heartbeat(AppSession session, JsonObject request, JsonObject data) {
        String token = str(data, "token");
        ServerState.Account account = state.accountForToken(token);
        if (!token.isEmpty() && account == null) {
            return tokenInvalid(request);
        }
        session.setAccount(account);
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        JsonObject out = new JsonObject();
        out.addProperty("android_v", state.getAppVersion());
        reply.add("data", out);
        return reply;
    }

    /** 98: sends a reset code "by mail" (printed on standard output). */
    private JsonObject sendResetCode(JsonObject request, JsonObject data) {
        String login = str(data, "email");
        if (login.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "Email can not be empty");
        }
        ServerState.Account account = state.findAccount(login);
        if (account == null) {
            return reply(request, 0, ServerState.CODE_ACCOUNT_NOT_FOUND, "Account does not exist");
        }
        String code = state.newResetCode(account);
        server.log("MAIL to " + login + ": your verification code is " + code);
        return reply(request, 1, ServerState.CODE_OK, "The verification code was sent");
    }

    /** 100: register {email (or phone), language, password}. */
    private JsonObject register(JsonObject request, JsonObject data) {
        String login = str(data, "email");
        String password = str(data, "password");
        if (login.isEmpty() || password.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "Account and password can not be empty");
        }
        ServerState.Account account = state.register(login, password, str(data, "language"));
        if (account == null) {
            return reply(request, 0, ServerState.CODE_ACCOUNT_EXISTS, "This account is already registered");
        }
        server.log("registered account " + account.id + " " + account.contact());
        return reply(request, 1, ServerState.CODE_OK, "Registered");
    }

    /** 102: login {email (or phone), password}; data{token, username, email|null, ...}. */
    private JsonObject login(AppSession session, JsonObject request, JsonObject data) {
        String login = str(data, "email");
        if (login.isEmpty() || str(data, "password").isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "Account and password can not be empty");
        }
        ServerState.Account account = state.findAccount(login);
        if (account == null) {
            return reply(request, 0, ServerState.CODE_ACCOUNT_NOT_FOUND, "Account does not exist");
        }
        if (!account.password.equals(str(data, "password"))) {
            return reply(request, 0, ServerState.CODE_PASSWORD_WRONG, "Wrong password");
        }
        String token = state.newToken(account);
        session.setAccount(account);
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "Login succeeded");
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("username", account.name);
        out.add("email", account.email == null ? JsonNull.INSTANCE : new JsonPrimitive(account.email));
        out.add("phone", account.phone == null ? JsonNull.INSTANCE : new JsonPrimitive(account.phone));
        out.addProperty("expireTime", 0);
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("id", account.id);
        userInfo.addProperty("username", account.name);
        userInfo.addProperty("nickName", account.name);
        userInfo.add("email", out.get("email"));
        userInfo.add("phone", out.get("phone"));
        userInfo.addProperty("createTime", account.createTime);
        userInfo.addProperty("grantLevel", account.grantState == ServerState.GrantState.GRANTED ? 1 : 0);
        out.add("userInfo", userInfo);
        reply.add("data", out);
        server.log("login account " + account.id + " " + account.contact());
        return reply;
    }

    /** 104: logout {token}; the token stops working (always status 1). */
    private JsonObject logout(JsonObject request, JsonObject data) {
        state.removeToken(str(data, "token"));
        return reply(request, 1, ServerState.CODE_OK, "Logged out");
    }

    /** 106: parameter sync {section: {...}, macAddr}; each section is kept per board. */
    private JsonObject syncData(JsonObject request, JsonObject data) {
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        JsonObject stored = state.storeSync(mac, data);
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "Synchronised");
        JsonObject out = new JsonObject();
        out.addProperty("macAddr", mac);
        JsonArray sections = new JsonArray();
        for (String key : stored.keySet()) {
            sections.add(key);
        }
        out.add("sections", sections);
        out.addProperty("updateTime", state.getSyncTime(mac));
        reply.add("data", out);
        return reply;
    }

    /** 118: bind {token, macAddr}. */
    private JsonObject bind(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        synchronized (state) {
            ServerState.Binding b = state.getBinding(mac);
            if (b != null && b.accountId != account.id) {
                return reply(request, 0, ServerState.CODE_DEVICE_BOUND_BY_OTHER, "The device is bound to another account");
            }
            if (b != null) {
                return reply(request, 1, ServerState.CODE_OK, "The device is already bound to your account");
            }
            state.bind(mac, account);
        }
        server.log("account " + account.id + " bound " + mac);
        return reply(request, 1, ServerState.CODE_OK, "Bound");
    }

    /** 121: the app's answer to a 120 push {token, macAddr, content}, sent with the push's txnNo. */
    private JsonObject passThroughAnswer(AppSession session, JsonObject request, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.add("txnNo", request.has("txnNo") ? request.get("txnNo") : JsonNull.INSTANCE);
        answer.addProperty("macAddr", str(data, "macAddr"));
        answer.addProperty("content", str(data, "content"));
        answer.addProperty("time", System.currentTimeMillis());
        state.addAnswer121(answer);
        server.log("121 answer txnNo=" + str(request, "txnNo") + " mac=" + str(data, "macAddr")
                + " content=" + str(data, "content"));
        return reply(request, 1, ServerState.CODE_OK, "Received");
    }

    /** 122: permissions {token, macAddr}; data{hasPermission, historyStatus, voltageStatus, initStatus, controlStatus}. */
    private JsonObject devicePermissions(AppSession session, JsonObject request, JsonObject data) {
        String token = str(data, "token");
        ServerState.Account account = state.accountForToken(token);
        if (!token.isEmpty() && account == null) {
            return tokenInvalid(request);
        }
        session.setAccount(account);
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        reply.add("data", state.permissionJson(account, str(data, "macAddr")));
        return reply;
    }

    /** 124: reset password {email, code, newPwd}. */
    private JsonObject resetPassword(JsonObject request, JsonObject data) {
        String login = str(data, "email");
        String newPwd = str(data, "newPwd");
        if (login.isEmpty() || str(data, "code").isEmpty() || newPwd.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "Account, code and password can not be empty");
        }
        ServerState.Account account = state.findAccount(login);
        if (account == null) {
            return reply(request, 0, ServerState.CODE_ACCOUNT_NOT_FOUND, "Account does not exist");
        }
        if (!state.resetPassword(account, str(data, "code"), newPwd)) {
            return reply(request, 0, ServerState.CODE_RESET_CODE_WRONG, "Wrong verification code");
        }
        server.log("password reset for account " + account.id);
        return reply(request, 1, ServerState.CODE_OK, "Password changed");
    }

    /** 126: add info {email, phone, token}. */
    private JsonObject addInfo(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        String email = str(data, "email");
        String phone = str(data, "phone");
        if (email.isEmpty() && phone.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "Email and phone can not both be empty");
        }
        synchronized (state) {
            if (state.contactTakenByOther(account, email, phone)) {
                return reply(request, 0, ServerState.CODE_CONTACT_IN_USE, "The email or phone is used by another account");
            }
            if (!email.isEmpty()) {
                account.email = email;
            }
            if (!phone.isEmpty()) {
                account.phone = phone;
            }
        }
        return reply(request, 1, ServerState.CODE_OK, "Information saved");
    }

    /** 128 (0x80): unbind {token, macAddr}. */
    private JsonObject unbind(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        synchronized (state) {
            ServerState.Binding b = state.getBinding(mac);
            if (b == null) {
                return reply(request, 0, ServerState.CODE_DEVICE_NOT_BOUND, "The device is not bound");
            }
            if (b.accountId != account.id) {
                return reply(request, 0, ServerState.CODE_DEVICE_NOT_YOURS, "The device is not bound to your account");
            }
            state.unbind(mac);
        }
        server.log("account " + account.id + " unbound " + mac);
        return reply(request, 1, ServerState.CODE_OK, "Unbound");
    }

    /** 130: can-bind {token, macAddr}; reply command 131, data{canBind, isMe}. */
    private JsonObject canBind(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        ServerState.Binding b = state.getBinding(mac);
        boolean isMe = b != null && b.accountId == account.id;
        String message = b == null ? "The device can be bound"
                : isMe ? "The device is bound to your account" : "The device is bound to another account";
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, message);
        JsonObject out = new JsonObject();
        out.addProperty("canBind", b == null);
        out.addProperty("isMe", isMe ? 1 : 0);
        out.addProperty("sn", mac);
        reply.add("data", out);
        return reply;
    }

    /** 132 (0x84): bind list {token}; data[{name, macAddr, bindTime}]. */
    private JsonObject bindList(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        JsonArray list = new JsonArray();
        for (ServerState.Binding b : state.bindingsOf(account)) {
            JsonObject item = new JsonObject();
            item.addProperty("name", state.deviceName(b.macAddr));
            item.addProperty("macAddr", b.macAddr);
            item.addProperty("bindTime", b.bindTime);
            list.add(item);
        }
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        reply.add("data", list);
        return reply;
    }

    /** 136 (0x88): ask for permission {token}; status 1 (asked), 2018 (waiting), 2019 (refused). */
    private JsonObject askPermission(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        synchronized (state) {
            switch (account.grantState) {
                case PENDING:
                    return reply(request, ServerState.CODE_PERMISSION_PENDING, ServerState.CODE_PERMISSION_PENDING,
                            "The request is waiting for approval");
                case REFUSED:
                    return reply(request, ServerState.CODE_PERMISSION_REFUSED, ServerState.CODE_PERMISSION_REFUSED,
                            "The request was refused");
                case GRANTED:
                    return reply(request, 0, ServerState.CODE_PERMISSION_GRANTED, "Permission already granted");
                default:
                    state.setGrantState(account, ServerState.GrantState.PENDING);
            }
        }
        server.log("account " + account.id + " " + account.contact()
                + " asks for permission (answer with: grant " + account.contact() + " / refuse " + account.contact() + ")");
        return reply(request, 1, ServerState.CODE_OK, "The request was sent");
    }

    /** 140: update check {type, version}; data[{needUpdate, updateUrl, version, ...}]. */
    private JsonObject checkUpdate(AppSession session, JsonObject request, JsonObject data) {
        String current = state.getAppVersion();
        String version = str(data, "version");
        JsonObject item = new JsonObject();
        item.addProperty("id", 1);
        item.addProperty("name", "little_elephant");
        item.addProperty("version", current);
        item.addProperty("needUpdate", ServerState.compareVersions(current, version) > 0);
        item.addProperty("forced", 0);
        item.addProperty("currented", 1);
        item.addProperty("createTime", server.getVersionTime());
        item.addProperty("updateContent", "Version " + current);
        item.addProperty("updateUrl", server.downloadUrl(session.getLocalHost()));
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        reply.add("data", list);
        return reply;
    }

    /** 142: root password {macAddr, randNum}; data{encodePwd} (see ServerStandIn.rootPasswordFor). */
    private JsonObject rootPassword(JsonObject request, JsonObject data) {
        String mac = str(data, "macAddr");
        String rand = str(data, "randNum");
        if (mac.isEmpty() || rand.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr and randNum can not be empty");
        }
        String pwd;
        try {
            pwd = ServerStandIn.rootPasswordFor(mac, rand);
        } catch (IllegalArgumentException e) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, e.getMessage());
        }
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        JsonObject out = new JsonObject();
        out.addProperty("encodePwd", pwd);
        reply.add("data", out);
        return reply;
    }

    /** 144: factory list {token}; data{resetDeviceList:[mac...]} (reply command 145). */
    private JsonObject factoryList(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        JsonArray list = new JsonArray();
        for (String mac : state.getResetDeviceList()) {
            list.add(mac);
        }
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        JsonObject out = new JsonObject();
        out.add("resetDeviceList", list);
        reply.add("data", out);
        return reply;
    }

    /** 146: remove a board from the factory list {token, macAddr}. */
    private JsonObject removeFromFactoryList(AppSession session, JsonObject request, JsonObject data) {
        ServerState.Account account = loggedIn(session, data);
        if (account == null) {
            return tokenInvalid(request);
        }
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        state.removeResetDevice(mac);
        return reply(request, 1, ServerState.CODE_OK, "Removed");
    }

    /**
     * 154: permissions after login {token, macAddr}: code 2007 when nobody bound the board,
     * else data{voltageStatus, historyStatus, initStatus}.
     */
    private JsonObject macPermissions(AppSession session, JsonObject request, JsonObject data) {
        String token = str(data, "token");
        ServerState.Account account = state.accountForToken(token);
        if (!token.isEmpty() && account == null) {
            return tokenInvalid(request);
        }
        session.setAccount(account);
        String mac = str(data, "macAddr");
        if (mac.isEmpty()) {
            return reply(request, 0, ServerState.CODE_PARAM_MISSING, "macAddr can not be empty");
        }
        if (account != null && state.getBinding(mac) == null) {
            return reply(request, 0, ServerState.CODE_DEVICE_NOT_BOUND, "The device is not bound");
        }
        JsonObject perms = state.permissionJson(account, mac);
        JsonObject out = new JsonObject();
        out.add("voltageStatus", perms.get("voltageStatus"));
        out.add("historyStatus", perms.get("historyStatus"));
        out.add("initStatus", perms.get("initStatus"));
        JsonObject reply = reply(request, 1, ServerState.CODE_OK, "ok");
        reply.add("data", out);
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    /** The account of data.token, or null when it is empty or unknown. */
    private ServerState.Account loggedIn(AppSession session, JsonObject data) {
        ServerState.Account account = state.accountForToken(str(data, "token"));
        if (account != null) {
            session.setAccount(account);
        }
        return account;
    }

    private JsonObject tokenInvalid(JsonObject request) {
        return reply(request, 0, ServerState.CODE_TOKEN_INVALID, "Please log in again");
    }

    static JsonObject reply(JsonObject request, int status, int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("command", intOf(request, "command", -2) + 1);
        if (request.has("txnNo")) {
            reply.add("txnNo", request.get("txnNo"));
        }
        reply.addProperty("code", code);
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key)) {
            return "";
        }
        JsonElement e = o.get(key);
        if (e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intOf(JsonObject o, String key, int def) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Used by the 123 push: the permission update for a session's account and board. */
    JsonObject permissionPush(AppSession session) {
        JsonObject push = new JsonObject();
        push.addProperty("command", 123);
        push.addProperty("code", ServerState.CODE_OK);
        push.addProperty("status", 1);
        push.addProperty("message", "Permissions changed");
        push.add("data", state.permissionJson(session.getAccount(), session.getMac()));
        return push;
    }
}
