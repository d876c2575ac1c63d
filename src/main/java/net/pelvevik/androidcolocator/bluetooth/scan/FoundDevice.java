package net.pelvevik.androidcolocator.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by classic discovery, waiting to be reported by its scanner.
 */
final class FoundDevice {
    final BluetoothCycleScanner scanner;
    final BluetoothDevice device;
    final int rssi;
    final long timestamp;

    FoundDevice(final BluetoothCycleScanner scanner, final BluetoothDevice device, final int rssi, final long timestamp) {
        this.scanner = scanner;
        this.device = device;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }
}
