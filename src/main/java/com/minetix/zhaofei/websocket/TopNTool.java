/*
 * Converts between UTF-8 bytes and Java strings for binary WebSocket frames; getString reads the
 * buffer from its position to its limit.
 */
package com.minetix.zhaofei.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TopNTool {

    //二进制消息转为UTF-8字符串
    public static String getString(ByteBuffer bytes) {
        return StandardCharsets.UTF_8.decode(bytes).toString();
    }

    //字符串按UTF-8转为二进制消息
    public static ByteBuffer getByteBuffer(String data) {
        return ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8));
    }
}
