package server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the app's WebSocket server, on loopback: it accepts clients that offer one of its
 * subprotocols or none, echoes each text and binary frame to its sender, and prints each
 * handshake's headers and each message. Arguments: port, then subprotocol names.
 */
public class EchoServer extends WebSocketServer {

    public EchoServer(int port, List<String> protocols) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft>singletonList(draft(protocols)));
    }

    private static Draft draft(List<String> names) {
        List<IProtocol> protocols = new ArrayList<>();
        for (String name : names) {
            protocols.add(new Protocol(name));
        }
        protocols.add(new Protocol(""));
        return new Draft_6455(Collections.emptyList(), protocols);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + conn.getRemoteSocketAddress());
        for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
            String name = it.next();
            System.out.println("  " + name + ": " + handshake.getFieldValue(name));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("text: " + message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        System.out.println("binary: " + StandardCharsets.UTF_8.decode(message.duplicate()));
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getAddress());
    }

    public static void main(String[] args) {
        new EchoServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length)).start();
    }
}
