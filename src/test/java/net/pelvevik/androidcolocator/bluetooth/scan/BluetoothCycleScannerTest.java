/*
 * Tests BluetoothCycleScanner on a thread of its own, as the service runs it. Each test feeds it
 * messages through its handler and fake Bluetooth events through the shadow adapter or through
 * broadcasts. What the scanner sends the connector is collected in reports, because the
 * connector's handler is replaced by one whose callback adds each message's object to that queue.
 * send and sync keep the test in step with the scanner's thread, and next takes the first report
 * of a given class. release stops the scanner after every test.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.pelvevik.androidcolocator.connector.BluetoothMessageSink;
import net.pelvevik.androidcolocator.example.Host;
import net.pelvevik.androidcolocator.messaging.BTSettings;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import okio.ByteString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The scanner runs on its own thread as the service runs it; its reports are read where the
 * connector gets them, on the connector's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCycleScannerTest {
    private static final BTSettings LE_ONLY = new BTSettings("ONLINE", 1000, 0, 0, 0, 0, 0, false);

    private final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
    private BluetoothAdapter adapter;
    private BluetoothCycleScanner scanner;

    @Before
    public void startScanner() throws Exception {
        Host.android();
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothMessageSink connector = new BluetoothMessageSink(RuntimeEnvironment.getApplication());
        connector.handler = new Handler(Looper.getMainLooper(), msg -> reports.add(msg.obj));
        scanner = new BluetoothCycleScanner(RuntimeEnvironment.getApplication(), connector);
        new Thread(scanner).start();
        // The scanner's thread sets the handler, so the test waits for it before sending anything;
        // the sync that follows lets the scanner finish whatever it queued at start.
        Host.await(() -> scanner.getHandler() != null);
        sync();
    }

    @After
    public void release() {
        scanner.release();
    }

    /** Waits until the scanner's thread has handled all that was sent to it before. */
    private void sync() throws Exception {
        // The marker is handled after every message already due on the scanner's queue. A message
        // posted with a delay that has not yet run out is not waited for.
        CountDownLatch done = new CountDownLatch(1);
        Message marker = Message.obtain(scanner.getHandler(), done::countDown);
        marker.what = -1; // cancelCycling's removeMessages(0) also removes posted runnables
        scanner.getHandler().sendMessage(marker);
        Host.await(() -> done.getCount() == 0);
    }

    private void send(final int what, final Object obj) throws Exception {
        scanner.getHandler().sendMessage(Message.obtain(scanner.getHandler(), what, obj));
        // The first sync waits until the sent message has been handled. Anything that handling
        // queues lands behind the first marker, so the second sync waits for that as well.
        sync();
        sync();
    }

    private <T> T next(final Class<T> type) throws Exception {
        // Waits until a report of the class is present, then removes reports from the head,
        // dropping those of other classes, until it reaches the first match. Later reports stay
        // queued for the next call.
        Host.await(() -> reports.stream().anyMatch(type::isInstance));
        for (Object report = reports.remove(); ; report = reports.remove()) {
            if (type.isInstance(report)) {
                return type.cast(report);
            }
        }
    }

    private Bluetooth leScan(final String address, final int rssi, final String record) throws Exception {
        // Robolectric's getSingleLeScanCallback needs exactly one LE scan to be running, so
        // callers first send settings that start one.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), rssi,
                ByteString.decodeHex(record).toByteArray());
        return next(Bluetooth.class);
    }

    @Test
    public void settingsStartTheScansAndTheCycleMovesOn() throws Exception {
        // With these settings the test expects LE scanning first, then classic discovery in its
        // place once the clock has moved 1000 ms.
        send(201, new BTSettings("ONLINE", 1000, 0, 2000, 0, 0, 0, false));
        assertTrue(next(Capability.class).btleScan);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertFalse(adapter.isDiscovering());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        sync();
        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void offlineSettingsWaitForTheConnectionToGoDown() throws Exception {
        // OFFLINE settings are expected to hold classic discovery back until message 100 arrives.
        send(201, new BTSettings("OFFLINE", 0, 0, 2000, 0, 0, 0, false));
        assertFalse(adapter.isDiscovering());
        send(100, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void eachNewClassicDeviceIsReportedOnce() throws Exception {
        // The first address is broadcast twice, yet the second report must be for the :02 address,
        // so the repeat must give no report. No settings are sent first.
        for (String address : new String[] {"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        }
        Bluetooth first = next(Bluetooth.class);
        assertEquals(ByteString.decodeHex("aabbccddee01"), first.mac);
        assertEquals(-70, (int) first.rssi);
        assertEquals(ByteString.decodeHex("aabbccddee02"), next(Bluetooth.class).mac);
    }

    @Test
    public void leResultsAreSortedByKind() throws Exception {
        send(201, LE_ONLY);
        String uuid = "f7826da64fa24e988024bc5b71e0893e";

        // Each record kind is expected to fill identifier, tx and mac in its own way. The iBeacon
        // report has no mac, and the CoLo report keeps the device address and uses
        // CoLoBeacon.txPower(). A record of no known kind uses the address as identifier and keeps
        // the raw record as the first scanData entry.
        Bluetooth iBeacon = leScan("C0:FF:EE:00:00:01", -65, "1aff4c000215" + uuid + "00010002c5");
        assertEquals(ByteString.decodeHex(uuid + "00010002"), iBeacon.identifier);
        assertEquals(-59, (int) iBeacon.tx);
        assertNull(iBeacon.mac);

        Bluetooth coLo = leScan("C0:FF:EE:00:00:02", -66, "15ff436f4c6f" + uuid);
        assertEquals(ByteString.decodeHex(uuid), coLo.identifier);
        assertEquals(ByteString.decodeHex("c0ffee000002"), coLo.mac);
        assertEquals(CoLoBeacon.txPower(), (int) coLo.tx);

        Bluetooth altBeacon = leScan("C0:FF:EE:00:00:03", -67, "1bff1801beac" + uuid + "00010002bb00");
        assertEquals(ByteString.decodeHex(uuid + "00010002"), altBeacon.identifier);
        assertEquals(-69, (int) altBeacon.tx);

        Bluetooth other = leScan("C0:FF:EE:00:00:04", -68, "020106");
        assertEquals(ByteString.decodeHex("c0ffee000004"), other.identifier);
        assertEquals(ByteString.decodeHex("020106"), other.scanData.get(0));
    }

    @Test
    public void batchingAveragesTheReportsOfOneIdentifier() throws Exception {
        send(201, new BTSettings("ONLINE", 1000, 0, 0, 0, 0, 1000, false));
        // Two reports from one device, at -60 and -63. The expected -61 is their mean, -61.5, with
        // the fraction cut toward zero, and amountAveraged counts the 2 reports.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:04"), -60, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:04"), -63, new byte[0]);
        sync();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        ClientMessage batch = next(ClientMessage.class);
        assertEquals(1, batch.bluetoothMessage.size());
        assertEquals(-61, (int) batch.bluetoothMessage.get(0).rssi);
        assertEquals(2, (int) batch.bluetoothMessage.get(0).amountAveraged);
    }

    @Test
    public void theOwnAddressIsSentWhenConnected() throws Exception {
        // The test sends no settings; after message 101 it expects a Bluetooth report with the
        // adapter's own address as identifier.
        send(101, null);
        Bluetooth own = next(Bluetooth.class);
        assertEquals(ByteString.decodeHex("020000c010ca"), own.identifier);
    }
}
