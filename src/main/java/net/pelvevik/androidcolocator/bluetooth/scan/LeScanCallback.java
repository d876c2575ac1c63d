/*
 * Receives LE scan results, stamps each with its arrival time and posts it to the scanner's
 * thread. There the result's manufacturer data decides which scanner method reports it.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import com.beacon.parser.IBeaconData;
import net.pelvevik.androidcolocator.core.time.TimeSource;

/**
 * Sorts each LE scan result on the scanner's thread: an iBeacon, a CoLo beacon, an AltBeacon or
 * any other device.
 */
final class LeScanCallback implements BluetoothAdapter.LeScanCallback {
    private final BluetoothCycleScanner scanner;

    LeScanCallback(final BluetoothCycleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The time is taken here, before posting, so it records when the result came in and not
        // when the queued handler reached it.
        final long timestamp = TimeSource.now();
        scanner.handler.post(new Runnable() {
            @Override
            public void run() {
                handle(device, rssi, scanRecord, timestamp);
            }
        });
    }

    private void handle(final BluetoothDevice device, final int rssi, final byte[] scanRecord, final long timestamp) {
        byte[] data = manufacturerData(scanRecord);
        IBeaconData iBeacon = IBeaconData.parse(data);
        CoLoBeacon coLoBeacon = CoLoBeacon.parse(device.getAddress(), data);

        // Checked in order: iBeacon, then CoLo, then the AltBeacon layout, whose reference RSSI is
        // the signed byte at index 24.
        if (iBeacon != null) {
            scanner.handleIBeacon(iBeacon, rssi, timestamp);
        } else if (coLoBeacon != null) {
            scanner.reportCoLoBeacon(coLoBeacon, rssi, timestamp);
        } else if (data != null && data.length >= 25 && data[2] == (byte) 0xBE && data[3] == (byte) 0xAC) {
            // AltBeacon: company id, 0xBEAC, a 20-byte id and the reference RSSI
            scanner.reportBeacon(Arrays.copyOfRange(data, 4, 24), rssi, (int) data[24], timestamp);
        } else {
            // Results that match none of the three layouts, including those with no manufacturer
            // data, go out as a device with their whole scan record.
            scanner.reportClassicDevice(new ClassicScanResult(device, rssi, timestamp, scanRecord));
        }
    }

    /**
     * @return the payload of the record's manufacturer specific data (AD type 0xFF), or null
     */
    static byte[] manufacturerData(final byte[] scanRecord) {
        // Each AD structure is a length byte, a type byte, then length - 1 bytes of data. For {2,
        // 0x01, 0x06, 5, 0xFF, a, b, c, d}, the type at 0 is 0x01, so i moves to 3. There, length
        // 5 fits in 9 bytes and the type is 0xFF, so the result is {a, b, c, d}.
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length, or a structure running past the end, stops the walk and gives null.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == 0xFF) {
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }
}
