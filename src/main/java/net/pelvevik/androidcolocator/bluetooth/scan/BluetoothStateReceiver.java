/*
 * Routes the adapter's broadcasts to the scanner. Found devices go to onDeviceFound, and a
 * finished discovery is restarted while the scanner is cycling. On and off changes clear the
 * scanner's enabling or disabling flag and resend its capabilities.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the adapter's broadcasts (found devices, discovery, scan mode, on and off) to the scanner.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
    private final BluetoothCycleScanner scanner;

    BluetoothStateReceiver(final BluetoothCycleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            scanner.onDeviceFound(intent);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery ends on its own, so restarting it here keeps classic discovery running for
            // as long as the scanner's cycle is on.
            if (scanner.cycling) {
                scanner.restartDiscovery();
            }
        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            scanner.onScanModeChanged();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // With ERROR as the default, an intent without the extra matches neither branch below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                // The scanner turned the adapter on to enter a state; it enters it now.
                if (scanner.enablingBluetooth) {
                    scanner.enablingBluetooth = false;
                    if (scanner.pendingState != null) {
                        scanner.scheduleStateAlarm(scanner.pendingState);
                    }
                }
                // This runs on every switch-on, including ones the scanner did not cause.
                scanner.reportOwnAddress();
                scanner.sendCapabilities();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                scanner.disablingBluetooth = false;
                scanner.sendCapabilities();
            }
        }
    }
}
