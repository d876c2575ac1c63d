/*
 * An entry starts from its first report, so count begins at 1 and rssiSum at that RSSI; the
 * average RSSI is rssiSum / count.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * One identifier's group of reports in a batch, started from its first report.
 */
final class DeviceEntry {
    int rssiSum;
    int count = 1;
    final Integer tx;
    final long timestamp;
    final byte[] mac;
    final List<ByteString> scanData = new ArrayList<>();

    DeviceEntry(final int rssi, final Integer tx, final long timestamp, final byte[] mac, final byte[] scanData) {
        this.rssiSum = rssi;
        this.tx = tx;
        this.timestamp = timestamp;
        this.mac = mac;
        // A null or empty record adds nothing, so scanData may stay empty.
        if (scanData != null && scanData.length != 0) {
            this.scanData.add(ByteString.of(scanData));
        }
    }
}
