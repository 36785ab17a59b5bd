package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context (the engine is not rebuilt here): the arguments
 * that a page passed to one call, and the page's callback, which gets every answer. Answers may
 * come from the connection's thread.
 */
public class UZModuleContext {

    /** The page's callback: err is null for a success. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean deleteCallback);
    }

    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public Object optObject(String name) {
        return args.opt(name);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        callback.onResult(ret, null, deleteCallback);
    }

    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
        callback.onResult(ret, err, deleteCallback);
    }
}
