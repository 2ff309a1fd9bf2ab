/*
 * Runs the app's socket client against a server and records every EventBusMsg it posts, so each
 * test can act on the app and then wait for the messages of one code. setUp builds a fresh
 * ServerHarness and registers this object with the default EventBus, and tearDown undoes both.
 * Events are added on the posting thread and read on the test thread, so both sides lock the
 * events list. The last test skips the harness's server: it opens its own ServerSocket, points the
 * client at it through a system property and writes the bytes by hand to control how they are
 * split.
 */
package com.zalretro.little_elephant;

import static com.zalretro.little_elephant.ServerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.ui.activity.LoginActivity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.UnBindDeviceActivity;
import com.zalretro.little_elephant.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.netty.channel.Channel;
import standin.server.ServerState;

/**
 * How the app's socket client routes what the server sends (ClientHandler → EventBus): replies by
 * their request's txnNo, code 1001, server pushes with and without txnNo, and a reply that
 * arrives in several reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest {

    private static final String MAC = "AA:BB:CC:11:22:33";

    private ServerHarness h;
    /**
     * Filled by onEvent and read by events(int) and the last test, always under its own monitor.
     */
    private final List<EventBusMsg> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        h = new ServerHarness();
        // The default EventBus outlives the test, so this registration must be undone in tearDown
        // or later tests would also feed this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering before the harness closes keeps messages posted during shutdown out of the
        // list.
        EventBus.getDefault().unregister(this);
        h.close();
    }

    /** Every message ClientHandler posts, as it posts it (on the Netty thread). */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(EventBusMsg msg) {
        synchronized (events) {
            events.add(msg);
        }
    }

    /**
     * Copies the matching events under the lock, so callers can index the result while new events
     * keep arriving; gives an empty list when none match.
     */
    private List<EventBusMsg> events(int code) {
        List<EventBusMsg> list = new ArrayList<>();
        synchronized (events) {
            for (EventBusMsg e : events) {
                if (e.getMsgCode() == code) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    private ServerState.Account logIn(String email) {
        // Creates the account with password "pw" and locale "en-US", then stores a fresh token for
        // it so the client's later requests carry a valid one.
        ServerState.Account account = h.server.getState().register(email, "pw", "en-US");
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, h.server.getState().newToken(account));
        return account;
    }

    @Test
    public void repliesReachTheirOwnRequestsEvenWhenSentBackToBack() throws Exception {
        h.connectApp();
        logIn("rules@x.org");
        // As the Scan screen does after a connect: 122 and 154 in the same millisecond.
        BleInfoUpdateHelper.getInstance().queryDevicePermissions(MAC);
        BleInfoUpdateHelper.getInstance().queryMacPermissions(MAC);
        // Exactly one of each is needed; a second copy of either reply would keep this waiting
        // until it fails.
        waitFor("both replies", () -> events(122).size() == 1 && events(154).size() == 1);
        JSONObject permissions = new JSONObject(events(122).get(0).getMsg());
        JSONObject macPermissions = new JSONObject(events(154).get(0).getMsg());
        assertEquals(123, permissions.getInt("command"));
        assertTrue(permissions.getJSONObject("data").has("hasPermission"));
        assertEquals(155, macPermissions.getInt("command"));
        assertEquals(ServerState.CODE_DEVICE_NOT_BOUND, macPermissions.getInt("code"));
        // Different txnNo values show that each reply went to its own request rather than both to
        // one.
        assertNotEquals(permissions.getString("txnNo"), macPermissions.getString("txnNo"));
        // Once routed, neither txnNo is still held in NettyClient's request map.
        assertFalse(NettyClient.getInstance().getRequestMap().containsKey(permissions.getString("txnNo")));
        assertFalse(NettyClient.getInstance().getRequestMap().containsKey(macPermissions.getString("txnNo")));
    }

    @Test
    public void code1001FromAStaleTokenOpensLogin() throws Exception {
        // The main screen is launched first so that the Login screen it starts can be seen through
        // peekNextStartedActivity.
        MainV2Activity main = h.launch().get();
        h.connectApp();
        // A token that newToken never issued in this test, so the server answers with code 1001.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, "0123456789abcdef0123456789abcdef");
        h.open(UnBindDeviceActivity.class, null);          // asks for the bound list (132)
        waitFor("the Login screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // One 1001 event and no 132 event: the stale-token answer is not also posted as the list
        // reply.
        assertEquals(1, events(1001).size());
        assertTrue(events(132).isEmpty());
    }

    @Test
    public void serverPushesReachTheApp() throws Exception {
        h.connectApp();
        logIn("push@x.org");
        BleInfoUpdateHelper.getInstance().queryMacPermissions(MAC);   // names the app's board
        waitFor("the 154 reply", () -> events(154).size() == 1);

        assertEquals(1, h.server.pushPermissions(MAC));                    // 123, no txnNo
        String txn120 = h.server.push120(MAC, "DD A5 03 00 FF FD 77");     // unknown txnNo
        String txn152 = h.server.push152(MAC, 2);
        // All three arrive without any request from the app: the 123 without a txnNo, the others
        // with txnNo values the app never sent.
        waitFor("the three pushes", () -> events(123).size() == 1 && events(120).size() == 1 && events(152).size() == 1);
        assertTrue(new JSONObject(events(123).get(0).getMsg()).getJSONObject("data").has("hasPermission"));
        assertEquals(txn120, new JSONObject(events(120).get(0).getMsg()).getString("txnNo"));
        // The server is given "DD A5 03 00 FF FD 77" and the app sees "DDA50300FFFD77", without
        // the spaces.
        assertEquals("DDA50300FFFD77", new JSONObject(events(120).get(0).getMsg()).getJSONObject("data").getString("content"));
        // The type given to push152 as the number 2 comes back as the string "2".
        assertEquals("2", new JSONObject(events(152).get(0).getMsg()).getJSONObject("data").getString("type"));
        assertEquals(txn152, new JSONObject(events(152).get(0).getMsg()).getString("txnNo"));
    }

    /**
     * A scripted server (the stand-in always writes a message at once): it answers the connect's
     * heartbeat in three pieces, then sends what the app must drop (a reply nobody asked for, a
     * push other than 123 without txnNo) and a 123 push as the end mark.
     */
    @Test
    public void aReplySplitOverSeveralReadsIsPostedWholeAndStrayMessagesAreDropped() throws Exception {
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket
        // whatever the outcome.
        try (ServerSocket scripted = new ServerSocket(0)) {
            System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:" + scripted.getLocalPort());
            // An active channel is only closed here, and the test then waits for the client to
            // connect again, to the new address; with no live channel, doConnect starts the
            // connection.
            Channel channel = NettyClient.getChannel();
            if (channel != null && channel.isActive()) {
                channel.close();
            } else {
                NettyClient.getInstance().doConnect();
            }
            // Bounds accept and every read, so a client that never connects or writes fails the
            // test instead of hanging it.
            scripted.setSoTimeout((int) ServerHarness.TIMEOUT_MS);
            try (Socket app = scripted.accept()) {
                // Turns off Nagle's delay, so each small write leaves at once instead of being
                // held back to join the next one.
                app.setTcpNoDelay(true);
                String heartbeat = readJson(app.getInputStream());
                Matcher txn = Pattern.compile("\"txnNo\":\"(\\d+)\"").matcher(heartbeat);
                // The first object from the app must be the 96 heartbeat with a numeric txnNo; the
                // heartbeat text becomes the failure message.
                assertTrue(heartbeat, heartbeat.contains("\"command\":96") && txn.find());
                // Echoing the heartbeat's txnNo makes this a reply to it, which the app posts
                // under code 96.
                String reply = "{\"command\":97,\"txnNo\":\"" + txn.group(1)
                        + "\",\"code\":200,\"status\":1,\"message\":\"ok\",\"data\":{\"android_v\":\"1.0\"}}";
                OutputStream out = app.getOutputStream();
                // Characters 0 to 20, 20 to 60 and 60 to the end, each followed by a 150 ms pause,
                // so the reply reaches the client in three reads.
                write(out, reply.substring(0, 20));
                write(out, reply.substring(20, 60));
                write(out, reply.substring(60));
                // The txnNo "1" matches no request the app sent, so this 131 reply must be
                // dropped.
                write(out, "{\"command\":131,\"txnNo\":\"1\",\"code\":200,\"status\":1,\"data\":{\"canBind\":true,\"isMe\":0}}");
                // A 152 without a txnNo is a push the app must drop.
                write(out, "{\"command\":152,\"code\":200,\"status\":1,\"data\":{\"type\":\"1\"}}");
                // A 123 without a txnNo is posted, so its arrival shows that the messages before
                // it have been handled.
                write(out, "{\"command\":123,\"code\":200,\"status\":1,\"data\":{\"hasPermission\":true}}");
                waitFor("the end mark", () -> events(123).size() == 1);
                assertEquals(1, events(96).size());
                assertEquals(reply, events(96).get(0).getMsg());
                synchronized (events) {
                    // Two events in all, the 96 reply and the 123 push, prove that both the 131
                    // and the 152 were dropped.
                    assertEquals(2, events.size());
                }

                // Two objects in one read, the second's first character split between two reads.
                String first = "{\"command\":123,\"code\":200,\"status\":1,\"data\":{\"hasPermission\":false}}";
                String second = "{\"command\":123,\"code\":200,\"status\":1,\"message\":\"均衡\",\"data\":{\"hasPermission\":true}}";
                byte[] both = (first + second).getBytes(StandardCharsets.UTF_8);
                // Counts the bytes of first plus the part of second before '均', plus one. Since
                // '均' takes three bytes in UTF-8, the first write stops one byte into that
                // character.
                int cut = (first + second.substring(0, second.indexOf('均'))).getBytes(StandardCharsets.UTF_8).length + 1;
                out.write(both, 0, cut);
                out.flush();
                // The pause makes the two parts of the character reach the client in separate
                // reads.
                Thread.sleep(150);
                out.write(both, cut, both.length - cut);
                out.flush();
                // Three 123 events: the earlier end mark and these two objects.
                waitFor("both objects", () -> events(123).size() == 3);
                assertEquals(first, events(123).get(1).getMsg());
                // second comes out whole, with '均' intact, so the client kept the partial
                // character until the rest arrived.
                assertEquals(second, events(123).get(2).getMsg());
            }
        }
    }

    private static void write(OutputStream out, String piece) throws Exception {
        out.write(piece.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Gives the client time to read each piece on its own before the next one is sent.
        Thread.sleep(150);
    }

    /** One JSON object from the app (no delimiter on the wire: up to the brace that closes it). */
    private static String readJson(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Counts the open braces; the object ends when a closing brace brings the count back to
        // zero.
        int depth = 0;
        int b;
        // At end of stream the loop stops and returns whatever was read so far.
        while ((b = in.read()) != -1) {
            sb.append((char) b);
            if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                break;
            }
        }
        // Each byte was appended as one char from 0 to 255. Encoding the chars as ISO-8859-1
        // restores the original bytes, which are then decoded as UTF-8, so a three-byte character
        // comes out as one char.
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
