/*
 * Stand-in for the CoLocator server, which commands the phones and is not rebuilt here: a small
 * WebSocket server on a loopback port. On connect it records the request's key and sends one
 * ServerMessage with the settings it was given; it decodes, keeps and prints each ClientMessage.
 */
package net.pelvevik.androidcolocator.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import okio.ByteString;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Binds a loopback address with port 0, so the system picks a free port, and the constructor waits
 * on the latch until onStart runs, so url() can be used once construction returns; the key is read
 * as everything after the first "key=" in the request path.
 */
public final class ServerStandIn extends WebSocketServer {
    public final List<String> keys = new CopyOnWriteArrayList<>();
    public final BlockingQueue<ClientMessage> received = new LinkedBlockingQueue<>();
    private final List<BTSettings> settings;
    private final CountDownLatch started = new CountDownLatch(1);

    public ServerStandIn(final BTSettings... settings) throws InterruptedException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.settings = Arrays.asList(settings);
        setReuseAddr(true);
        start();
        started.await();
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    public void sendSettings(final BTSettings... settings) {
        broadcast(new ServerMessage(Arrays.asList(settings)).encode());
    }

    /** Closes every connection, as a server that goes away would. */
    public void drop() {
        for (WebSocket connection : getConnections()) {
            connection.close();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(final WebSocket connection, final ClientHandshake handshake) {
        try {
            String resource = handshake.getResourceDescriptor();
            keys.add(URLDecoder.decode(resource.substring(resource.indexOf("key=") + 4), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        connection.send(new ServerMessage(settings).encode());
    }

    @Override
    public void onMessage(final WebSocket connection, final ByteBuffer bytes) {
        try {
            ClientMessage message = ClientMessage.ADAPTER.decode(ByteString.of(bytes));
            System.out.println("Server received: " + message);
            received.add(message);
        } catch (java.io.IOException e) {
            System.out.println("Server received a frame that is no ClientMessage: " + e);
        }
    }

    @Override
    public void onMessage(final WebSocket connection, final String text) {
    }

    @Override
    public void onClose(final WebSocket connection, final int code, final String reason, final boolean remote) {
    }

    @Override
    public void onError(final WebSocket connection, final Exception e) {
    }
}
