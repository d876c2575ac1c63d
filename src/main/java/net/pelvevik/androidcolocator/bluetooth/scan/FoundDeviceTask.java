/*
 * Posts each found device from the task's background thread onto the scanner's handler, where its
 * address is checked and the device reported.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.os.AsyncTask;

/**
 * Hands found devices over to the scanner's thread, where each address not seen yet is reported.
 */
final class FoundDeviceTask extends AsyncTask<FoundDevice, Void, Void> {
    private final BluetoothCycleScanner scanner;

    FoundDeviceTask(final BluetoothCycleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    protected Void doInBackground(final FoundDevice... devices) {
        for (final FoundDevice found : devices) {
            scanner.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports only when add returns true, so an address already in seenAddresses
                    // is not sent again; the record is null because classic discovery has none.
                    if (found.scanner.seenAddresses.add(found.device.getAddress())) {
                        found.scanner.reportClassicDevice(new ClassicScanResult(found.device, found.rssi, found.timestamp, null));
                    }
                }
            });
        }
        return null;
    }
}
