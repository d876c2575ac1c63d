/*
 * Runs the whole service under Robolectric against ServerStandIn, a local WebSocket server. On
 * each connect it sends both given settings, and it keeps every ClientMessage it receives. Each
 * test starts from a connected service and then checks what reaches the server or the shadowed
 * Bluetooth, location and Wi-Fi services. The teardown destroys the service before stopping the
 * server.
 */
package net.pelvevik.androidcolocator.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.bluetooth.scan.BluetoothCycleScanner;
import net.pelvevik.androidcolocator.example.Host;
import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.Location;
import net.pelvevik.androidcolocator.messaging.Option;
import net.pelvevik.androidcolocator.messaging.Wifi;
import net.pelvevik.androidcolocator.stubs.ServerStandIn;
import okio.ByteString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The service's connector and scanners against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoLocatorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServerStandIn server;
    private ServiceController<CoLocatorService> controller;
    private CoLocatorService service;

    @Before
    public void start() throws Exception {
        Host.android();
        server = new ServerStandIn(new BTSettings("ONLINE", 1000, 0, 0, 0, 0, 0, false),
                new BTSettings("OFFLINE", 0, 0, 2000, 0, 0, 0, false));
        // The key given here is expected back in each connection request, where the server records
        // it.
        CoLocator.init(app, server.url(), "key-1");
        controller = Host.startRequestedService();
        service = controller.get();
        // Tests that need the settings applied also wait for an LE scan.
        Host.await(() -> service.connector.connected);
    }

    @After
    public void stop() throws Exception {
        controller.destroy();
        server.stop();
    }

    /**
     * received is never cleared here, so any message since the test began can match, and the first
     * match is returned.
     */
    private ClientMessage awaitMessage(final Predicate<ClientMessage> match) throws Exception {
        Host.await(() -> server.received.stream().anyMatch(match));
        return server.received.stream().filter(match).findFirst().get();
    }

    @Test
    public void optionsDataAndSettingsGoThroughWhileConnected() throws Exception {
        service.putOption("mode", "test");
        awaitMessage(message -> message.option.contains(new Option("mode", "test")));
        service.submitData(new String[] {"a", "b"});
        awaitMessage(message -> message.data.equals(Arrays.asList("a", "b")));
        Host.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
    }

    @Test
    public void aScannerThatRegistersWhenConnectedGetsTheLastSettings() throws Exception {
        Host.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        // The connector is expected to hand a scanner that starts after connecting the settings it
        // last got, so a second LE scan appears beside the service's own.
        BluetoothCycleScanner late = new BluetoothCycleScanner(app, service.connector);
        new Thread(late).start();
        Host.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 2);
        late.release();
    }

    @Test
    public void aServiceThatWasOnlyBoundIsDestroyedWithoutWorkersToRelease() {
        // The service is bound but never started, so it is destroyed without having started
        // workers and must not fail on releasing them.
        Robolectric.buildService(CoLocatorService.class).create().bind().unbind().destroy();
    }

    @Test
    public void aDroppedConnectionQueuesUntilTheConnectorConnectsAgain() throws Exception {
        // An LE scan means the scanner has registered and the server has sent the settings, which
        // it does only once it holds the connection that drop closes.
        Host.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        server.drop();
        Host.await(() -> !service.connector.connected);
        // 100 made the scanner fall back to the OFFLINE settings: classic enquiry only
        Host.await(adapter::isDiscovering);

        service.putOption("queued", "1");
        service.submitData(new String[] {"queued"});
        // While disconnected, one option and one data call leave one entry in pendingData.
        assertEquals(1, service.connector.pendingData.size());

        // Moving the clock 5 s lets the connector connect again. Both queued items must then
        // arrive, and the server must have seen key-1 on both connections.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        awaitMessage(message -> message.data.contains("queued"));
        awaitMessage(message -> message.option.contains(new Option("queued", "1")));
        assertEquals(Arrays.asList("key-1", "key-1"), server.keys);
    }

    @Test
    public void aLocationFixIsReported() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS listener registers from its own thread after the service starts, so the fix is
        // sent only once a listener exists.
        Host.await(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(1234);
        shadowOf(locationManager).simulateLocation(fix);

        ClientMessage message = awaitMessage(m -> !m.locationMessage.isEmpty());
        assertEquals(new Location(59.91, 10.75, 1234L), message.locationMessage.get(0));
        // The fix must also land in CoLocatorService's static fields, compared with a tolerance of
        // 0.
        assertEquals(59.91, CoLocatorService.latitude, 0);
        assertEquals(10.75, CoLocatorService.longitude, 0);
    }

    @Test
    public void wifiScanResultsAreReported() throws Exception {
        ScanResult first = new ScanResult();
        first.BSSID = "A4:2B:B0:00:00:01";
        first.level = -55;
        ScanResult second = new ScanResult();
        second.BSSID = "a4:2b:b0:00:00:02";
        second.level = -70;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(first, second));
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered from the Wi-Fi scanner's own thread, so the broadcast is sent
        // only once it exists.
        Host.await(() -> shadowOf(app).hasReceiverForIntent(results));
        app.sendBroadcast(results);

        ClientMessage message = awaitMessage(m -> !m.wifiMessage.isEmpty());
        assertEquals(2, message.wifiMessage.size());
        Wifi wifi = message.wifiMessage.get(0);
        // Upper-case and lower-case BSSIDs both decode, and the entries keep the order of the scan
        // results.
        assertEquals(ByteString.decodeHex("a42bb0000001"), wifi.mac);
        assertEquals(-55, (int) wifi.rssi);
        assertEquals(ByteString.decodeHex("a42bb0000002"), message.wifiMessage.get(1).mac);
    }
}
