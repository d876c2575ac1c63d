/*
 * One device sighting: its RSSI, the time it was seen, and the raw LE scan record, which is null
 * when classic discovery found the device.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

final class ClassicScanResult {
    final BluetoothDevice device;
    final int rssi;
    final long timestamp;
    final byte[] scanRecord;

    ClassicScanResult(final BluetoothDevice device, final int rssi, final long timestamp, final byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.scanRecord = scanRecord;
    }
}
