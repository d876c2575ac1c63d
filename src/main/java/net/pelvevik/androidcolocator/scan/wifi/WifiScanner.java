/*
 * Scans for Wi-Fi access points from a thread of its own. run() gives that thread a Looper,
 * registers this receiver for scan results on it and starts the repeating scan task, so scans are
 * started and results handled on the same thread. Each result list becomes one ClientMessage,
 * handed at once to the connector's handler. restartScanning and release act only after run() has
 * set the handler.
 */
package net.pelvevik.androidcolocator.scan.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.androidcolocator.connector.BluetoothMessageSink;
import net.pelvevik.androidcolocator.core.time.TimeSource;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.Wifi;
import okio.ByteString;

/**
 * Scans for Wi-Fi access points once a minute on its own Looper thread and reports each result
 * list to the connector.
 */
public final class WifiScanner extends BroadcastReceiver implements Runnable {
    private static final long SCAN_INTERVAL = 60000;

    private final Context context;
    private final BluetoothMessageSink listener;
    private final WifiManager wifiManager;
    private Handler handler;

    /**
     * Starts a scan and reposts itself, so a scan starts every SCAN_INTERVAL until its callbacks
     * are removed.
     */
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    public WifiScanner(final Context context, final BluetoothMessageSink listener) {
        this.context = context;
        this.listener = listener;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
        scan.run();
        Looper.loop();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        List<Wifi> wifis = new ArrayList<>();
        for (ScanResult result : wifiManager.getScanResults()) {
            // The colons are dropped and the hex is read as bytes, so A4:2B:B0:00:00:01 gives the
            // six bytes a42bb0000001. Each entry is stamped with the time this broadcast is
            // handled, not with a time taken from the scan result.
            wifis.add(new Wifi(ByteString.decodeHex(result.BSSID.replace(":", "")),
                    result.level, TimeSource.now()));
        }
        Message message = Message.obtain(listener.handler, 5, new ClientMessage.Builder().wifiMessage(wifis).build());
        if (listener.handler != null) {
            listener.handler.dispatchMessage(message);
        }
    }

    public void restartScanning() {
        if (handler != null) {
            // Removing the pending run before posting a new one starts a scan now and counts the
            // 60 s spacing from here, leaving a single chain of scans.
            handler.removeCallbacks(scan);
            handler.post(scan);
        }
    }

    public void release() {
        if (handler != null) {
            context.unregisterReceiver(this);
            handler.removeCallbacks(scan);
            handler.getLooper().quit();
        }
    }
}
