/*
 * Drives WebSocketModule as a page would, under Robolectric, from system properties: isGlobal
 * picks the mode, open holds the open arguments as JSON, and send holds a JSON array of send
 * arguments. Each answer is printed and its evenType recorded, while run() advances the main
 * looper until an awaited event arrives or the time runs out.
 */
package com.minetix.zhaofei.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the app engine's part for one page: creates the module, listens, opens with -Dopen, sends
 * each item of -Dsend, closes and recycles it, printing every answer. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {

    /**
     * A concurrent set, because answers arrive both on the test thread and on the connection
     * thread.
     */
    private final Set<String> events = ConcurrentHashMap.newKeySet();

    private UZModuleContext page(String call, JSONObject args) {
        return new UZModuleContext(args, (ret, err, deleteCallback) -> {
            System.out.println(call + ": " + ret + (err == null ? "" : " " + err));
            events.add(ret.optString("evenType"));
        });
    }

    /** Lets the main looper, where the heartbeat runs, go on until one of these events or the time is up. */
    private void run(long millis, String... until) throws InterruptedException {
        // Each 100 ms step moves the looper clock and also sleeps in real time so the network
        // thread can answer. With no events named, disjoint is always true and the loop runs the
        // full time, e.g. 30 steps for 3000.
        for (long t = 0; t < millis && Collections.disjoint(events, Arrays.asList(until)); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        Map<String, Map<String, String>> features = new HashMap<>();
        if (System.getProperty("isGlobal") != null) {
            features.put("webSocket", Collections.singletonMap("isGlobal", System.getProperty("isGlobal")));
        }
        WebSocketModule module = new WebSocketModule(new UZWebView(features));
        // The listener is registered first so that the Connected or Error event from open is not
        // missed.
        module.jsmethod_addEventListener(page("event", new JSONObject()));
        module.jsmethod_open(page("open", new JSONObject(System.getProperty("open", "{}"))));
        run(5000, "Connected", "Error");
        JSONArray sends = new JSONArray(System.getProperty("send", "[]"));
        for (int i = 0; i < sends.length(); i++) {
            module.jsmethod_send(page("send", sends.getJSONObject(i)));
        }
        run(3000);
        module.jsmethod_close(page("close", new JSONObject()));
        run(3000, "Closed");
        module.onClean();
    }
}
