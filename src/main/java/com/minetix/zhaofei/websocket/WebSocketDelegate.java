/*
 * Keeps one WebSocket client, its heartbeat settings and one listener context in static fields
 * that every module instance shares. open builds a Draft_6455 offering the requested subprotocols,
 * replaces the client and connects. The client's callbacks run on the library's connection thread
 * and turn open, messages, close and error into JSON events for moduleListenerContext. A
 * main-looper Runnable sends mPingData every mStep seconds while webSocketClient is non-null.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局连接模式: the connection, its settings and the listener, shared by every module instance.
 */
public class WebSocketDelegate {

    public static UZModuleContext moduleListenerContext;//全局回调对象
    public static WebSocketClient webSocketClient;
    public static boolean isConnected;
    public static boolean mIsBtyes = false;//默认发送字符串格式
    /**
     * Read in onOpen and at each tick: 2 gives a first ping 1 s after open and then one every 2000
     * ms, while 0 or less starts no heartbeat.
     */
    public static int mStep = 1;//心跳频率，单位秒
    public static String mPingData = "ping";//心跳信息

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once onClose has cleared the client, the loop stops here.
            WebSocketClient client = webSocketClient;
            if (client != null) {
                // Rescheduling before the send keeps the period fixed whatever the send does, so a
                // tick on a closing client is skipped and the loop goes on until onClose or the
                // next open removes it.
                handler.postDelayed(this, mStep * 1000);
                try {
                    client.send(mPingData);
                } catch (WebsocketNotConnectedException e) {
                    // Closing: onClose or the next open ends the loop.
                }
            }
        }
    };

    public static void open(String url, Map<String, String> headers, JSONArray protocols) throws URISyntaxException {
        List<IExtension> inputExtensions = new ArrayList<>();
        List<IProtocol> inputProtocols = new ArrayList<>();
        Draft draft = new Draft_6455();
        // Blank names are skipped, so an array of only blank names still rebuilds the draft with
        // empty lists; a null or empty array keeps the plain Draft_6455, which offers no
        // subprotocol.
        if (protocols != null && protocols.length() > 0) {
            for (int i = 0; i < protocols.length(); i++) {
                String name = protocols.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    inputExtensions.add(new DefaultExtension());
                    inputProtocols.add(new Protocol(name));
                }
            }
            draft = new Draft_6455(inputExtensions, inputProtocols);
        }
        // Without this, a tick still pending from the previous client would run alongside the one
        // onOpen posts, and pings would go twice as often.
        handler.removeCallbacks(runnable);
        webSocketClient = new WebSocketClient(new URI(url), draft, headers) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                isConnected = true;
                if (mStep > 0) {
                    handler.postDelayed(runnable, 1000);
                }
                event("Connected", null, null);
            }

            @Override
            public void onMessage(String text) {
                event("ReturnData", "data", text);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Binary frames reach the listener as UTF-8 text under the same ReturnData event,
                // so it cannot tell them from text frames.
                event("ReturnData", "data", TopNTool.getString(bytes));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Not for a client that a later open has replaced.
                if (webSocketClient == this) {
                    isConnected = false;
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                // Closed is reported even for a replaced client, so a listener may see it after
                // the new client's Connected.
                event("Closed", "errorMesage", reason);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                isConnected = false;
                handler.removeCallbacks(runnable);
                event("Error", "errorMesage", e.getMessage());
            }
        };
        // connect returns at once; the handshake runs on the client's own thread, and its outcome
        // arrives through onOpen or onError.
        webSocketClient.connect();
    }

    /**
     * Builds {"status":true,"evenType":...} plus one entry when key is given; Connected passes
     * none.
     */
    private static void event(String evenType, String key, Object value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
            if (key != null) {
                ret.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read once, so a listener swapped from another thread between the check and the call
        // cannot cause a null dereference; events with no listener are dropped.
        UZModuleContext context = moduleListenerContext;
        if (context != null) {
            context.success(ret, false);
        }
    }
}
