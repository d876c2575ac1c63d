package net.pelvevik.androidcolocator.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.pelvevik.androidcolocator.connector.BluetoothMessageSink;
import net.pelvevik.androidcolocator.scan.BluetoothScanController;
import net.pelvevik.androidcolocator.bluetooth.scan.BluetoothCycleScanner;
import net.pelvevik.androidcolocator.scan.gps.GpsScanner;
import net.pelvevik.androidcolocator.scan.wifi.WifiScanner;

public class CoLocatorService extends Service {
    //region VARIABLES ------------------------------------------------------------------------------
    private final IBinder binder = new ServiceBinder(this);

    public static double latitude = 0, longitude = 0;
    //endregion

    //region INIT -----------------------------------------------------------------------------------
    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run again on the same service instance, so workers left from an
        // earlier start are released before new ones replace them.
        if (connector != null) connector.release();
        if (gps != null) gps.release();
        if (bluetooth != null) bluetooth.release();
        if (wifi != null) wifi.release();

        // Initialise the connector and start it on a new thread
        connector = new BluetoothMessageSink(getApplicationContext());
        // The connector is created and started first because every scanner takes it in its
        // constructor and reports through it.
        Thread thread = new Thread(connector);
        thread.setName("Colocator_Connector");
        thread.start();

        // Initialise the scanners, each on its own thread
        gps = new GpsScanner(getApplicationContext(), connector);
        thread = new Thread(gps);
        thread.setName("Colocator_GPS");
        thread.start();

        bluetooth = new BluetoothCycleScanner(getApplicationContext(), connector);
        thread = new Thread(bluetooth);
        thread.setName("Colocator_BT");
        thread.start();

        wifi = new WifiScanner(getApplicationContext(), connector);
        thread = new Thread(wifi);
        thread.setName("Colocator_WIFI");
        thread.start();

        // Ensures that service will be restarted if it is killed by the system
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Scanners are released before the connector they report to; a service that was only
        // bound and never started has none.
        if (bluetooth != null) bluetooth.release();
        if (gps != null) gps.release();
        if (wifi != null) wifi.release();
        if (connector != null) connector.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, which exposes this service instance to the client.
        return binder;
    }
    //endregion

    //region FIELDS ---------------------------------------------------------------------------------
    public BluetoothMessageSink connector;
    public BluetoothScanController bluetooth;
    private BluetoothScanController gps;
    private WifiScanner wifi;
    //endregion

    //region FUNCTIONS ------------------------------------------------------------------------------
    /**
     * Additional options can be submitted here, these will be sent to the server
     * once the connector is connected.
     * @param key the key to associate with the value
     * @param value the value to associate with the key
     */
    public final void putOption(String key, String value) {
        // Read into a local so the put, the check and the submit all use one connector, even if a
        // new start replaces the field meanwhile.
        BluetoothMessageSink connector = this.connector;
        connector.options.put(key, value);
        // The option stays in the map either way; the whole map is sent now only when already
        // connected.
        if (connector.connected) {
            connector.submitOptions(connector.options);
        }
    }

    /**
     * Starts or stops the bluetooth scanning.
     * @param scanning whether or not the scanning should be enabled
     */
    public final void setBluetoothEnabled(boolean scanning) {
        bluetooth.setEnabledFlag(scanning);
    }

    /**
     * Submits data to the server, or queues it while the connector is not connected.
     * @param data data packet to submit to the server
     */
    public final void submitData(final String[] data) {
        // Restart all scanners
        bluetooth.restartScanning();
        gps.restartScanning();
        wifi.restartScanning();

        BluetoothMessageSink connector = this.connector;
        // While not connected, data is queued in pendingData instead of being sent.
        if (connector.connected) {
            connector.submitData(data);
        }
        else {
            connector.pendingData.add(data);
        }
    }
    //endregion
}
