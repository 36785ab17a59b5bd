/*
 * Runs every test once in global mode and once in local mode, each against a fresh EchoServer
 * subclass on a free loopback port. The subclass records what it receives into seen and stalls on
 * the text hold. Pages queue each answer the module gives; call makes one call and takes its first
 * answer, and the assert helpers read status, evenType, data and err.code. The main looper moves
 * only through idle, so heartbeat ticks happen when a test asks for them; afterwards the module is
 * cleaned, the shared static state is reset and the server is stopped.
 */
package com.minetix.zhaofei.websocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import server.EchoServer;

/**
 * Every job through the engine stand-in, against the server stand-in on a free loopback port, in
 * global mode (WebSocketDelegate) and local mode.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebSocketModuleTest {

    /**
     * Each row's single string goes to the constructor as isGlobal and also names the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "isGlobal={0}")
    public static Collection<Object[]> modes() {
        return Arrays.asList(new Object[][]{{"true"}, {"false"}});
    }

    private final String isGlobal;
    /** What the server saw: "open token protocol", "text …", "binary …", "close". */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /** The server answers nothing after the text "hold" until this opens. */
    private final CountDownLatch release = new CountDownLatch(1);
    private EchoServer server;
    private String url;
    private WebSocketModule module;

    public WebSocketModuleTest(String isGlobal) {
        this.isGlobal = isGlobal;
    }

    @Before
    public void startServer() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        int port = freePort();
        url = "ws://127.0.0.1:" + port;
        server = new EchoServer(port, Collections.singletonList("chat")) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // With headers {token: abc} and protocols [chat], this records "open abc chat".
                seen.add("open " + handshake.getFieldValue("token") + " " + handshake.getFieldValue("Sec-WebSocket-Protocol"));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                seen.add("text " + message);
                // Every other text goes to EchoServer, which echoes it; hold is recorded but never
                // echoed.
                if (!message.equals("hold")) {
                    super.onMessage(conn, message);
                    return;
                }
                try {
                    release.await(5, SECONDS);
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                // duplicate keeps the decode from moving the buffer's position, so super still
                // echoes the whole frame.
                seen.add("binary " + UTF_8.decode(message.duplicate()));
                super.onMessage(conn, message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                seen.add("close");
            }
        };
        // Lets the port be bound again if an earlier socket on it is still closing.
        server.setReuseAddr(true);
        server.start();
        // Waiting for onStart keeps the first connect from racing the bind.
        assertTrue(started.await(5, SECONDS));
        module = module(isGlobal);
    }

    @After
    public void stopServer() throws Exception {
        module.onClean();
        // In global mode onClean leaves the shared client open, so it is closed here; the static
        // listener and flag are reset so that the next test starts with neither.
        WebSocketClient shared = WebSocketDelegate.webSocketClient;
        if (shared != null) {
            shared.closeBlocking();
        }
        WebSocketDelegate.moduleListenerContext = null;
        WebSocketDelegate.isConnected = false;
        server.stop(1000);
    }

    @Test
    public void modeFollowsIsGlobalFeature() {
        UZModuleContext listener = new Page().context(new JSONObject());
        module.jsmethod_addEventListener(listener);
        // Only global mode stores the listener in WebSocketDelegate.
        assertEquals(isGlobal.equals("true"), WebSocketDelegate.moduleListenerContext == listener);
        // A module with no webSocket feature setting acts as global.
        module(null).jsmethod_addEventListener(listener);
        assertSame(listener, WebSocketDelegate.moduleListenerContext);
    }

    @Test
    public void onlyLatestListenerGetsEvents() throws Exception {
        Page first = listen();
        connect();
        // connect registered a second listener, which replaced this one.
        first.assertNone();
    }

    @Test
    public void openSendsHeadersAndSubprotocol() throws Exception {
        Page listener = listen();
        JSONArray protocols = new JSONArray().put("chat");
        assertOk(call(module::jsmethod_open, args("url", url, "headers", args("token", "abc"), "protocols", protocols)));
        assertEvent("Connected", listener.next());
        assertEquals("open abc chat", seen.poll(5, SECONDS));
    }

    @Test
    public void heartbeatSendsPingDataUntilClosed() throws Exception {
        Page listener = connect("pingInterval", 2, "pingData", "hb");
        // With pingInterval 2 the first tick comes 1 s after open and the server echoes hb back as
        // ReturnData; the next tick comes at 3 s, with none at 2 s.
        idle(1000);
        assertData("hb", listener.next());
        idle(1000);
        listener.assertNone();
        idle(1000);
        assertData("hb", listener.next());
        assertOk(call(module::jsmethod_close, args()));
        assertEvent("Closed", listener.next());
        // After close no tick remains, so 4 s of looper time bring no event.
        idle(4000);
        listener.assertNone();
    }

    @Test
    public void noHeartbeatAtIntervalZero() throws Exception {
        // An interval of 0 must post no tick, so nothing is echoed.
        Page listener = connect("pingInterval", 0);
        idle(3000);
        listener.assertNone();
    }

    @Test
    public void sendsTextOrBinaryFrames() throws Exception {
        // isBtyes given to open makes sends binary by default, with strings sent as UTF-8 and JSON
        // objects as their text; isBtyes false on a single send gives a text frame.
        connect("isBtyes", true);
        assertOk(call(module::jsmethod_send, args("data", "你好")));
        assertEquals("binary 你好", seen.poll(5, SECONDS));
        assertOk(call(module::jsmethod_send, args("data", args("n", 1))));
        assertEquals("binary {\"n\":1}", seen.poll(5, SECONDS));
        assertOk(call(module::jsmethod_send, args("data", "hi", "isBtyes", false)));
        assertEquals("text hi", seen.poll(5, SECONDS));
        assertOk(call(module::jsmethod_send, args("data", new JSONObject(), "isBtyes", false)));
        assertEquals("text {}", seen.poll(5, SECONDS));
    }

    @Test
    public void receivesTextAndBinaryFrames() throws Exception {
        Page listener = connect();
        server.broadcast("hi");
        assertData("hi", listener.next());
        // Binary frames arrive at the listener decoded as UTF-8, the same as text.
        server.broadcast("你好".getBytes(UTF_8));
        assertData("你好", listener.next());
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        // A close before any open answers code 1, and so does a second close.
        assertCode(1, call(module::jsmethod_close, args()));
        Page listener = connect();
        assertOk(call(module::jsmethod_close, args()));
        assertEvent("Closed", listener.next());
        assertEquals("close", seen.poll(5, SECONDS));
        assertCode(1, call(module::jsmethod_close, args()));
        // A tick while close is unanswered, and an open before the old Closed.
        listener = connect("pingInterval", 1);
        // hold stalls the server, so the close stays unanswered while idle runs a one-second tick
        // on the closing client; open is then accepted before the old Closed arrives.
        assertOk(call(module::jsmethod_send, args("data", "hold")));
        assertOk(call(module::jsmethod_close, args()));
        idle(1000);
        assertOk(call(module::jsmethod_open, args("url", url)));
        release.countDown();
        // These are the old Closed and the new Connected, in either order; after them the new
        // connection must accept a send.
        listener.next();
        listener.next();
        assertOk(call(module::jsmethod_send, args("data", "x")));
    }

    @Test
    public void refusedConnectionReportsError() throws Exception {
        Page listener = listen();
        // freePort returns a port nothing listens on, so the connection is refused and Error
        // carries a message.
        assertOk(call(module::jsmethod_open, args("url", "ws://127.0.0.1:" + freePort())));
        JSONObject error = listener.next();
        assertEvent("Error", error);
        assertFalse(error.optString("errorMesage").isEmpty());
    }

    @Test
    public void onCleanClosesOnlyInLocalMode() throws Exception {
        Page listener = connect();
        module.onClean();
        JSONObject send = call(module::jsmethod_send, args("data", "after"));
        // In global mode onClean leaves the connection and listener working. In local mode it
        // closes the connection without a Closed event, and later sends answer code 1.
        if (isGlobal.equals("true")) {
            assertOk(send);
            assertData("after", listener.next());
        } else {
            assertCode(1, send);
            assertEquals("close", seen.poll(5, SECONDS));
            listener.assertNone();
        }
    }

    @Test
    public void globalModeSharesOneConnection() throws Exception {
        Page listener = connect();
        WebSocketModule other = module(isGlobal);
        // A fresh local module has no connection of its own, hence code 1. In global mode it sends
        // on the first module's connection, and events reach the first listener.
        JSONObject send = call(other::jsmethod_send, args("data", "shared"));
        if (isGlobal.equals("false")) {
            assertCode(1, send);
            return;
        }
        assertOk(send);
        assertData("shared", listener.next());
        // While the shared connection is open, a second open answers code 2, and a close through
        // the other module ends the connection for both.
        assertCode(2, call(other::jsmethod_open, args("url", url)));
        assertOk(call(other::jsmethod_close, args()));
        assertEvent("Closed", listener.next());
        assertOk(call(other::jsmethod_open, args("url", url)));
        assertEvent("Connected", listener.next());
    }

    @Test
    public void openRejectsEmptyMalformedOrSecondUrl() throws Exception {
        assertCode(1, call(module::jsmethod_open, args()));
        // A space in the host makes the URI invalid, which is answered with -1.
        assertCode(-1, call(module::jsmethod_open, args("url", "ws://bad host")));
        connect();
        assertCode(2, call(module::jsmethod_open, args("url", url)));
    }

    @Test
    public void sendRejectsBeforeOpenUnconnectedOrBadData() throws Exception {
        assertCode(1, call(module::jsmethod_send, args("data", "x")));
        Page listener = connect();
        assertCode(-1, call(module::jsmethod_send, args()));
        // A missing data argument and a number both answer -1.
        assertCode(-1, call(module::jsmethod_send, args("data", 5)));
        assertOk(call(module::jsmethod_close, args()));
        assertEvent("Closed", listener.next());
        // A plain socket with backlog 1 accepts the TCP connection but never answers the
        // handshake, so open succeeds while send answers code 2.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertOk(call(module::jsmethod_open, args("url", "ws://127.0.0.1:" + silent.getLocalPort())));
            assertCode(2, call(module::jsmethod_send, args("data", "x")));
        }
    }

    /**
     * Binding port 0 lets the system choose a port; the socket is closed before the port is
     * returned, so the caller can bind it or, as in refusedConnectionReportsError, leave it
     * unused.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A null isGlobal adds no webSocket entry, so the module's feature lookup gives null.
     */
    static WebSocketModule module(String isGlobal) {
        Map<String, Map<String, String>> features = new HashMap<>();
        if (isGlobal != null) {
            features.put("webSocket", Collections.singletonMap("isGlobal", isGlobal));
        }
        return new WebSocketModule(new UZWebView(features));
    }

    /** Registers a new listener page on the module. */
    Page listen() {
        Page listener = new Page();
        module.jsmethod_addEventListener(listener.context(new JSONObject()));
        return listener;
    }

    /** Opens the module on the server with these arguments and waits for Connected. */
    Page connect(Object... pairs) throws Exception {
        Page listener = listen();
        // url is put last, so it overrides any url among the pairs.
        assertOk(call(module::jsmethod_open, args(pairs).put("url", url)));
        assertEvent("Connected", listener.next());
        // Taking the server's open record leaves seen holding only what the test causes later.
        assertTrue(seen.poll(5, SECONDS).startsWith("open"));
        return listener;
    }

    /**
     * Pairs alternate key and value, e.g. args("data", "hi", "isBtyes", false) gives
     * {"data":"hi","isBtyes":false}; an odd count throws.
     */
    static JSONObject args(Object... pairs) throws JSONException {
        JSONObject args = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /** One call of the module, as a page makes it, and its single answer. */
    static JSONObject call(Consumer<UZModuleContext> method, JSONObject args) throws Exception {
        // Each call gets its own page, so next takes exactly this call's first answer, waiting up
        // to 5 s.
        Page page = new Page();
        method.accept(page.context(args));
        return page.next();
    }

    /**
     * Moves the main looper's clock and runs the tasks that fall due, such as heartbeat ticks; it
     * does not wait for network replies.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void assertOk(JSONObject answer) {
        assertTrue(answer.toString(), answer.optBoolean("status"));
        assertFalse(answer.has("err"));
    }

    static void assertEvent(String evenType, JSONObject answer) {
        assertTrue(answer.optBoolean("status"));
        assertEquals(evenType, answer.optString("evenType"));
    }

    static void assertData(String data, JSONObject answer) {
        assertEvent("ReturnData", answer);
        assertEquals(data, answer.optString("data"));
    }

    /**
     * A failure answers status false with err.code; the tests use 1 for no connection, 2 for
     * already open or not yet connected, and -1 for bad arguments.
     */
    static void assertCode(int code, JSONObject answer) {
        assertFalse(answer.optBoolean("status"));
        assertEquals(code, answer.optJSONObject("err").optInt("code"));
    }

    /** A page's callback: each answer is queued, with the error under "err". */
    static class Page {
        /**
         * A blocking queue, because answers may arrive on the connection thread while the test
         * waits.
         */
        final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

        UZModuleContext context(JSONObject args) {
            return new UZModuleContext(args, (ret, err, deleteCallback) -> {
                try {
                    // The error is attached to ret under err, so one object carries both.
                    answers.add(err == null ? ret : ret.put("err", err));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        JSONObject next() throws InterruptedException {
            JSONObject answer = answers.poll(5, SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        void assertNone() throws InterruptedException {
            // Waits 500 ms, so an answer that comes later still passes.
            assertNull(answers.poll(500, MILLISECONDS));
        }
    }
}
