/*
 * run must be the body of its own thread: it prepares a Looper, builds the request from the stored
 * url and key, opens the WebSocket and loops. OkHttp's callbacks post their work onto that looper,
 * so connected, lastSettings and the scanner list change on one thread and under the object's
 * lock, which register also takes. A closed or failed socket marks the sink disconnected and tells
 * each scanner. The sink then retries after five seconds until release.
 */
package net.pelvevik.androidcolocator.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.Option;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.scan.BluetoothScanController;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The one connection to the server: a WebSocket whose every frame is one encoded message,
 * ClientMessage up and ServerMessage down. Scanners report to its handler with 2 (one Bluetooth),
 * 5 (a whole ClientMessage) and 7 (a Capability); registered scanners get 100 when the connection
 * goes down, 101 when it comes up and 201 with each BTSettings from the server.
 */
public final class BluetoothMessageSink extends WebSocketListener implements Runnable, Handler.Callback {
    private static final String SHARED_PREFS_NAME = "CoLo.prefs";
    private static final long RECONNECT_DELAY = 5000;

    private final Context context;
    private final List<BluetoothScanController> scanners = new ArrayList<>();
    /**
     * Each server message replaces this list whole; it is replayed to scanners that register
     * later.
     */
    private List<BTSettings> lastSettings = Collections.emptyList();
    private OkHttpClient client;
    private Request request;
    /**
     * Written on the looper thread and read by release from other threads.
     */
    private volatile WebSocket socket;
    private volatile boolean released;

    /**
     * Null until run starts; release checks for that.
     */
    public volatile Handler handler;
    public volatile boolean connected;
    public final Map<String, String> options = new ConcurrentHashMap<>();
    /**
     * Entries left here are sent, oldest first, when the socket opens.
     */
    public final List<String[]> pendingData = new CopyOnWriteArrayList<>();

    private final Runnable connect = new Runnable() {
        @Override
        public void run() {
            if (!released) {
                socket = client.newWebSocket(request, BluetoothMessageSink.this);
            }
        }
    };

    public BluetoothMessageSink(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // The thread must not already have a Looper, or Looper.prepare throws.
        Looper.prepare();
        handler = new Handler(this);

        // The key goes to the server as the query parameter "key" of the url.
        Request base = new Request.Builder().url(prefs.getString("colocator_url", null)).build();
        // addQueryParameter percent-encodes the key and keeps any query the stored url already
        // has.
        request = base.newBuilder().url(base.url().newBuilder()
                .addQueryParameter("key", prefs.getString("colocator_key", null)).build()).build();
        client = new OkHttpClient();
        connect.run();

        // Blocks until release quits the looper.
        Looper.loop();
    }

    /**
     * A scanner that registers while connected gets 101 and the settings last received at once.
     */
    public synchronized void register(final BluetoothScanController scanner) {
        scanners.add(scanner);
        // A scanner that registers without a connection hears nothing until onOpen sends 101 to
        // all scanners.
        if (connected) {
            tell(scanner, 101, null);
            for (BTSettings settings : lastSettings) {
                tell(scanner, 201, settings);
            }
        }
    }

    private static void tell(final BluetoothScanController scanner, final int what, final Object obj) {
        Handler target = scanner.getHandler();
        // A scanner whose thread has not yet made its handler gets nothing.
        if (target != null) {
            target.sendMessage(Message.obtain(target, what, obj));
        }
    }

    public void submitOptions(final Map<String, String> options) {
        List<Option> list = new ArrayList<>();
        for (Map.Entry<String, String> option : options.entrySet()) {
            list.add(new Option(option.getKey(), option.getValue()));
        }
        send(new ClientMessage.Builder().option(list).build());
    }

    public void submitData(final String[] data) {
        send(new ClientMessage.Builder().data(Arrays.asList(data)).build());
    }

    private void send(final ClientMessage message) {
        WebSocket socket = this.socket;
        // With no open socket, the message is dropped rather than queued.
        if (connected && socket != null) {
            socket.send(ByteString.of(message.encode()));
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 2:
                send(new ClientMessage.Builder().bluetoothMessage(Collections.singletonList((Bluetooth) msg.obj)).build());
                return true;
            case 5:
                send((ClientMessage) msg.obj);
                return true;
            case 7:
                send(new ClientMessage.Builder().capability((Capability) msg.obj).build());
                return true;
        }
        // Other codes return false, so the Handler's own handleMessage sees them.
        return false;
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        // Runs on the looper thread, so the flag and the scanner list change together under the
        // lock that register also takes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothMessageSink.this) {
                    connected = true;
                    submitOptions(options);
                    // connected is set first, so send does not drop this data, and the data is
                    // drained before the scanners hear 101.
                    while (!pendingData.isEmpty()) {
                        submitData(pendingData.remove(0));
                    }
                    for (BluetoothScanController scanner : scanners) {
                        tell(scanner, 101, null);
                    }
                }
            }
        });
    }

    @Override
    public void onMessage(final WebSocket webSocket, final ByteString bytes) {
        final ServerMessage message;
        try {
            // A frame that does not decode is ignored.
            message = ServerMessage.ADAPTER.decode(bytes);
        } catch (IOException e) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothMessageSink.this) {
                    lastSettings = message.btSettings;
                    for (BluetoothScanController scanner : scanners) {
                        // Each scanner gets one 201 per settings entry: two scanners and three
                        // entries make six messages.
                        for (BTSettings settings : lastSettings) {
                            tell(scanner, 201, settings);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        // Answers the server's close with a normal close, which leads on to onClosed.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        disconnected();
    }

    @Override
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        // Failure and close take the same reconnect path.
        disconnected();
    }

    private void disconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothMessageSink.this) {
                    connected = false;
                    for (BluetoothScanController scanner : scanners) {
                        tell(scanner, 100, null);
                    }
                }
                // Retries after RECONNECT_DELAY, 5000 ms; the connect runnable does nothing once
                // released.
                handler.postDelayed(connect, RECONNECT_DELAY);
            }
        });
    }

    public void release() {
        // Set first, so a reconnect already queued will not open a new socket.
        released = true;
        if (socket != null) {
            socket.close(1000, null);
        }
        if (handler != null) {
            // Quitting ends Looper.loop, so run returns and its thread can finish.
            handler.getLooper().quit();
        }
    }
}
