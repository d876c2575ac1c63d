/*
 * Reports GPS fixes from a thread of its own. run() gives that thread a Looper and a Handler that
 * uses this object as its callback, then asks the LocationManager for GPS fixes delivered on that
 * Looper. Each fix is written to CoLocatorService's static latitude and longitude, then handed at
 * once to the connector's handler as a ClientMessage holding one location. restartScanning and
 * setEnabledFlag register for fixes only after run() has set the handler and while a location
 * permission is granted. release() removes the registration and quits the Looper, which lets run()
 * return.
 */
package net.pelvevik.androidcolocator.scan.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import java.util.Collections;

import net.pelvevik.androidcolocator.connector.BluetoothMessageSink;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.scan.BluetoothScanController;
import net.pelvevik.androidcolocator.service.CoLocatorService;

/**
 * Takes GPS fixes on its own Looper thread and reports each to the connector.
 */
public final class GpsScanner implements BluetoothScanController, LocationListener {
    /**
     * Minimum milliseconds between fixes, 10 s, passed with a minimum distance of 0, so movement
     * alone never holds an update back.
     */
    private static final long MIN_INTERVAL = 10000;

    private final Context context;
    private final BluetoothMessageSink listener;
    private final LocationManager locationManager;
    private Handler handler;

    public GpsScanner(final Context context, final BluetoothMessageSink listener) {
        this.context = context;
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void run() {
        Looper.prepare();
        // Set before restartScanning so that its null check passes and updates are delivered on
        // this thread's Looper.
        handler = new Handler(this);
        restartScanning();
        Looper.loop();
    }

    @Override
    public void onLocationChanged(final Location location) {
        CoLocatorService.latitude = location.getLatitude();
        CoLocatorService.longitude = location.getLongitude();

        ClientMessage clientMessage = new ClientMessage.Builder()
                .locationMessage(Collections.singletonList(new net.pelvevik.androidcolocator.messaging.Location(
                        location.getLatitude(), location.getLongitude(), location.getTime())))
                .build();
        // dispatchMessage runs the connector handler's code right away on this thread instead of
        // queueing the message; when that handler is null the message is obtained but never
        // dispatched.
        Message message = Message.obtain(listener.handler, 5, clientMessage);
        if (listener.handler != null) {
            listener.handler.dispatchMessage(message);
        }
    }

    @Override
    public void stopScanning() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void restartScanning() {
        // Clearing first means that a restart which fails the permission check leaves no updates
        // running.
        stopScanning();
        if (handler != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL, 0, this, handler.getLooper());
        }
    }

    @Override
    public void setEnabledFlag(final boolean enabled) {
        if (enabled) {
            restartScanning();
        } else {
            stopScanning();
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void release() {
        stopScanning();
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Returning false leaves the message to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }
}
