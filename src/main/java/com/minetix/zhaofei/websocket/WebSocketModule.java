/*
 * Exposes a WebSocket client to page JavaScript through open, send, close and addEventListener,
 * and answers each call with a JSON object carrying status. The constructor reads a config flag
 * that picks one of two modes. In global mode, the settings, client and connected flag live in
 * static fields of WebSocketDelegate, which every module instance shares. Otherwise, this instance
 * owns its own client, listener context and heartbeat. In that per-instance mode, client callbacks
 * report Connected, ReturnData, Closed and Error events to the stored listener context. open must
 * run before send and close succeed.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class WebSocketModule extends UZModule {

    private String modulename = "webSocket";//对应modules.xml中的key
    /**
     * Used only in per-instance mode: set by open, cleared by onClose of the current client and by
     * onClean. Global mode uses WebSocketDelegate.webSocketClient instead.
     */
    private WebSocketClient webSocketClient;
    private Boolean mIsGlobal = true;//是否是全局连接模式
    private UZModuleContext moduleListenerContext;//存储回调对象,仅限于未开启全局连接模式下
    /**
     * Set true only in onOpen and cleared by onClose, onError and close. open uses it to refuse a
     * second connection, and send uses it to refuse an unopened socket.
     */
    private boolean isConnected;
    private boolean mIsBtyes = false;//默认发送字符串格式
    /**
     * A value of zero or less turns the heartbeat off, because onOpen only schedules it when mStep
     * > 0.
     */
    private int mStep = 1;//心跳频率，单位秒
    private String mPingData = "ping";//心跳信息


    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the module. Socket callbacks run on the client's own thread.
     */
    Handler handler = new Handler();
    /**
     * One heartbeat tick. It reads the field once into a local so that onClose nulling the field
     * cannot cut in between the check and the send.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            WebSocketClient client = webSocketClient;
            if (client == null) {
                // With no client left, any queued tick is dropped and none is re-posted, so the
                // loop ends.
                handler.removeCallbacks(runnable);
            } else {
                // The next tick is queued before sending. The interval is in seconds, e.g.
                // pingInterval 5 gives 5000 ms between pings.
                handler.postDelayed(this, mStep * 1000);
                try {
                    client.send(mPingData);
                } catch (WebsocketNotConnectedException e) {
                    // Closing: onClose or the next open ends the loop.
                }
            }
        }
    };

    public WebSocketModule(UZWebView webView) {
        super(webView);
        // getFeatureValue reads the module's feature config under the key in modulename.
        try {
            //获取当前模块XML配置中feature对应属性的值
            String isGlobal = getFeatureValue(modulename, "isGlobal");
            // The test is "true".endsWith(value), so a config of "true" selects global mode and
            // "false" selects per-instance mode. Any exception thrown while reading falls back to
            // global mode.
            if ("true".endsWith(isGlobal)) {
                mIsGlobal = true;
            } else {
                mIsGlobal = false;
            }
        } catch (Exception e) {
            mIsGlobal = true;
        }
    }

    /**
     * Only the latest context is kept, so a second call replaces the first. In per-instance mode
     * each callback reads moduleListenerContext when it fires, so a listener added after open
     * still gets later events.
     */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
        if (mIsGlobal) {
            WebSocketDelegate.moduleListenerContext = moduleContext;
        } else {
            moduleListenerContext = moduleContext;
        }
    }

    /**
     * Validates the url, copies the headers, then either hands off to WebSocketDelegate or builds
     * its own client. The success reply at the end only means the connection was started; the
     * outcome arrives later as a Connected or Error event. Error codes: 1 for an empty url, 2 when
     * already connected, -1 for a malformed URI.
     */
    public void jsmethod_open(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");//连接服务器的URL
        int pingInterval = moduleContext.optInt("pingInterval", 0);//心跳频率，单位秒
        String pingData = moduleContext.optString("pingData", "ping");//心跳信息
        JSONObject headers = moduleContext.optJSONObject("headers");//HTTP 头部键值对
        JSONArray protocols = moduleContext.optJSONArray("protocols");//子协议；类型为数组，数组的每一项都是一个字符串
        boolean isBtyes = moduleContext.optBoolean("isBtyes", false);//配置发送消息的格式，默认为字符串格式

        if (TextUtils.isEmpty(url)) {
            errorPulbic(moduleContext, 1, "url不能为空");
        } else {
            Map<String, String> httpHeaders = new HashMap<>();
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Non-string header values are stored as their string form, e.g. 5 becomes
                    // "5".
                    String value = headers.optString(key, "");
                    httpHeaders.put(key, value);
                }
            }
            if (mIsGlobal) {
                if (WebSocketDelegate.isConnected) {
                    errorPulbic(moduleContext, 2, "已经存在连接，请先断开链接");
                    return;
                }
                // Heartbeat and format settings are stored in the shared statics before
                // WebSocketDelegate.open is called.
                WebSocketDelegate.mStep = pingInterval;
                WebSocketDelegate.mPingData = pingData;
                WebSocketDelegate.mIsBtyes = isBtyes;

                try {
                    WebSocketDelegate.open(url, httpHeaders, protocols);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    errorPulbic(moduleContext, -1, e.getMessage());
                    return;
                }
            } else {

                // Only an established connection blocks a new open, because onOpen is the only
                // place that sets the flag.
                if (isConnected) {
                    errorPulbic(moduleContext, 2, "已经存在连接，请先断开链接");
                    return;
                }
                mStep = pingInterval;
                mPingData = pingData;
                mIsBtyes = isBtyes;

                try {
                    List<IExtension> inputExtensions = new ArrayList<>();
                    List<IProtocol> inputProtocols = new ArrayList<>();
                    Draft draft = new Draft_6455();
                    // Each non-empty name adds one Protocol and one DefaultExtension, so the lists
                    // grow together; e.g. ["chat", "", "v2"] yields two of each. If every name is
                    // empty, the draft is still rebuilt, with empty lists.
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
                    // Drops any heartbeat tick still queued for an earlier client before the field
                    // is replaced.
                    handler.removeCallbacks(runnable);
                    webSocketClient = new WebSocketClient(new URI(url), draft, httpHeaders) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            isConnected = true;
                            // The first ping goes out one second after the handshake; the runnable
                            // then spaces later pings mStep seconds apart.
                            if (mStep > 0) {
                                handler.postDelayed(runnable, 1000);
                            }
                            successPublic(moduleListenerContext, "Connected");
                        }

                        @Override
                        public void onMessage(String text) {
                            successPublic(moduleListenerContext, "ReturnData", "data", text);
                        }

                        @Override
                        public void onMessage(ByteBuffer bytes) {
                            // Binary frames are converted with TopNTool.getString and reported
                            // under the same ReturnData event as text.
                            successPublic(moduleListenerContext, "ReturnData", "data", TopNTool.getString(bytes));
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // Not for a client that a later open has replaced.
                            if (webSocketClient == null || webSocketClient == this) {
                                isConnected = false;
                                webSocketClient = null;
                                handler.removeCallbacks(runnable);
                            }
                            // The Closed event is reported even for a replaced client; the reason
                            // travels under the key errorMesage, spelled as shown.
                            successPublic(moduleListenerContext, "Closed", "errorMesage", reason);
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            // webSocketClient stays set here, so a later send fails with code 2
                            // rather than code 1 until onClose clears it.
                            isConnected = false;
                            handler.removeCallbacks(runnable);
                            successPublic(moduleListenerContext, "Error", "errorMesage", e.getMessage());
                        }
                    };
                    // connect starts the handshake on the client's own thread and returns at once.
                    webSocketClient.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    errorPulbic(moduleContext, -1, e.getMessage());
                    return;
                }
            }
            successPublic(moduleContext);
        }
    }

    /**
     * Checks that the client exists (code 1) and is connected (code 2) in the active mode. A
     * per-call isBtyes overrides the default given to open. A String is sent as is and a
     * JSONObject as its toString; any other type, or no data, gives code -1. In bytes mode, the
     * text is sent as a binary frame via TopNTool.getByteBuffer.
     */
    public void jsmethod_send(final UZModuleContext moduleContext) {
        boolean isBtyes;
        if (mIsGlobal) {
            if (WebSocketDelegate.webSocketClient == null) {
                errorPulbic(moduleContext, 1, "请先调用open接口");
                return;
            }
            if (!WebSocketDelegate.isConnected) {
                errorPulbic(moduleContext, 2, "连接未成功");
                return;
            }
            isBtyes = moduleContext.optBoolean("isBtyes", WebSocketDelegate.mIsBtyes);
        } else {
            if (webSocketClient == null) {
                errorPulbic(moduleContext, 1, "请先调用open接口");
                return;
            }
            if (!isConnected) {
                errorPulbic(moduleContext, 2, "连接未成功");
                return;
            }
            isBtyes = moduleContext.optBoolean("isBtyes", mIsBtyes);
        }
        // optObject keeps the JSON type, and the instanceof checks below depend on it; e.g. a
        // JSONArray falls through to the -1 error.
        Object data = moduleContext.optObject("data");
        if (data instanceof String) {
            String text = data.toString();
            if (mIsGlobal) {
                if (isBtyes) {
                    WebSocketDelegate.webSocketClient.send(TopNTool.getByteBuffer(text));
                } else {
                    WebSocketDelegate.webSocketClient.send(text);
                }
            } else {
                if (isBtyes) {
                    webSocketClient.send(TopNTool.getByteBuffer(text));
                } else {
                    webSocketClient.send(text);
                }
            }

            successPublic(moduleContext);
        } else if (data instanceof JSONObject) {
            String text = data.toString();
            if (mIsGlobal) {
                if (isBtyes) {
                    WebSocketDelegate.webSocketClient.send(TopNTool.getByteBuffer(text));
                } else {
                    WebSocketDelegate.webSocketClient.send(text);
                }
            } else {
                if (isBtyes) {
                    webSocketClient.send(TopNTool.getByteBuffer(text));
                } else {
                    webSocketClient.send(text);
                }
            }
            successPublic(moduleContext);
        } else {
            errorPulbic(moduleContext, -1, "data is null");
        }
    }

    /**
     * Global mode clears the shared flag before closing; per-instance mode clears it after calling
     * close. In per-instance mode webSocketClient stays set until onClose nulls it, so a repeat
     * close before then reaches the same client instead of reporting code 1.
     */
    public void jsmethod_close(final UZModuleContext moduleContext) {
        if (mIsGlobal) {
            if (WebSocketDelegate.webSocketClient == null) {
                errorPulbic(moduleContext, 1, "请先调用open接口");
                return;
            }
            WebSocketDelegate.isConnected = false;
            WebSocketDelegate.webSocketClient.close();
        } else {
            if (webSocketClient == null) {
                errorPulbic(moduleContext, 1, "请先调用open接口");
                return;
            }
            webSocketClient.close();
            isConnected = false;
        }
        successPublic(moduleContext);
    }


    @Override
    protected void onClean() {
        // Only per-instance mode tears down here; the global connection in WebSocketDelegate is
        // left open. The heartbeat is not removed directly: once webSocketClient is null, the next
        // tick removes itself.
        super.onClean();
        //在模块内存回收的时候关闭客户端连接
        if (!mIsGlobal) {
            if (webSocketClient != null) {
                webSocketClient.close();
            }
            webSocketClient = null;
            moduleListenerContext = null;
        }
    }

    public void successPublic(UZModuleContext moduleContext) {
        successPublic(moduleContext, true);
    }

    //返回成功 true,false
    public void successPublic(UZModuleContext moduleContext, boolean status) {
        // Every success reply carries status; this overload and the keyed ones pass false as the
        // second argument to success.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }
    }

    //key不为空,才赋值返回
    public void successPublic(UZModuleContext moduleContext, String key1, Object value1) {
        successPublic(moduleContext, key1, value1, null, null);
    }

    //key不为空,才赋值返回
    public void successPublic(UZModuleContext moduleContext, String key1, Object value1, String key2, Object value2) {
        // A key is added only when it is non-empty. With the two null keys passed by the
        // three-argument overload, the reply holds status alone.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (!TextUtils.isEmpty(key1)) {
                ret.put(key1, value1);
            }
            if (!TextUtils.isEmpty(key2)) {
                ret.put(key2, value2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, String evenType) {
        // Passing a null key adds nothing beyond status and evenType; the Connected event uses
        // this form.
        successPublic(moduleContext, evenType, null, null);
    }


    //key不为空,才赋值返回
    public void successPublic(UZModuleContext moduleContext, String evenType, String key1, Object value1) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            // Listeners read the event kind from the key evenType, spelled as shown.
            ret.put("evenType", evenType);
            if (!TextUtils.isEmpty(key1)) {
                ret.put(key1, value1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }

    }

    /**
     * Same reply as the event form without data, but jsFlag is passed through to success instead
     * of false.
     */
    public void successPublic(UZModuleContext moduleContext, String evenType, boolean jsFlag) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, jsFlag);
        }
    }

    //返回错误msg
    public void errorPulbic(UZModuleContext moduleContext, String message) {
        // Failure replies put status false in the result and msg in a separate error object, and
        // pass true to error where success replies pass false.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(ret, err, true);
        }
    }

    //返回错误code与msg
    public void errorPulbic(UZModuleContext moduleContext, int errcode, String message) {
        // Like the message-only form, but it also adds code; e.g. an empty url yields code 1 with
        // the message set by open.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("code", errcode);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(ret, err, true);
        }
    }

    //往JSONObject中添加参数
    public void setJSONObject(JSONObject data, String key, Object value) {
        // Wraps put so callers need no try block; a JSONException, such as one for a NaN number,
        // is only printed, and the key is left unset.
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
