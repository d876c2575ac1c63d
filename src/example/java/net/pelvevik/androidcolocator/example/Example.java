package net.pelvevik.androidcolocator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;

import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.service.CoLocatorService;
import net.pelvevik.androidcolocator.stubs.PlainReadableMap;
import net.pelvevik.androidcolocator.stubs.ServerStandIn;
import okio.ByteString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import tv.fenvador.RNCCLocation.RNCCLocationModule;

/**
 * The example: a React Native app that uses the library, with Robolectric in Android's place and
 * the server stand-in in the server's. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The server: 1 s LE scans and 2 s classic enquiries, reports sent at once.
        ServerStandIn server = new ServerStandIn(new BTSettings("ONLINE", 1000, 0, 2000, 0, 0, 0, false));

        // React Native: the app's JavaScript calls start and requestBtPermissionIfRequired.
        Activity activity = Host.android();
        RNCCLocationModule module = Host.reactNative(activity);
        module.start(new PlainReadableMap().with("url", server.url()).with("key", "example-key"));
        ServiceController<CoLocatorService> service = Host.startRequestedService();
        module.requestBtPermissionIfRequired();

        // The user allows Bluetooth.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Host.await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The radios: an iBeacon, a classic device, a location fix and a Wi-Fi result.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), -65,
                ByteString.decodeHex("1aff4c000215f7826da64fa24e988024bc5b71e0893e00010002c5").toByteArray());
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -80));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        ScanResult accessPoint = new ScanResult();
        accessPoint.BSSID = "a4:2b:b0:00:00:01";
        accessPoint.level = -55;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(accessPoint));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        Host.await(() -> server.received.stream().anyMatch(message -> !message.wifiMessage.isEmpty()));
        Host.await(() -> server.received.stream().anyMatch(message -> message.bluetoothMessage.stream()
                .anyMatch(bluetooth -> ByteString.decodeHex("c0ffee000002").equals(bluetooth.mac))));

        // The app stops the library; Android destroys the service.
        module.stop();
        service.destroy();
        Host.await(() -> server.getConnections().isEmpty());
        server.stop();
        System.out.println("The server received " + server.received.size() + " messages with the key " + server.keys);
    }
}
