package net.pelvevik.androidcolocator.bluetooth.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * Takes the CYCLE alarm and moves the scanner to the state that the alarm names.
 */
final class CycleReceiver extends BroadcastReceiver {
    private final BluetoothCycleScanner scanner;

    CycleReceiver(final BluetoothCycleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        BluetoothCycleScanner.postMessage(scanner.handler,
                Message.obtain(scanner.handler, intent.getIntExtra("next_state", 0)));
    }
}
