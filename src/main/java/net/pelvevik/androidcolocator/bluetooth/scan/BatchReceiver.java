/*
 * Posts the flush to the scanner's handler, so the batch is always flushed on the scanner's own
 * thread and not on the thread that receives the broadcast.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the BATCHED alarm and flushes the scanner's batch on its thread.
 */
final class BatchReceiver extends BroadcastReceiver {
    private final BluetoothCycleScanner scanner;

    BatchReceiver(final BluetoothCycleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        scanner.handler.post(new Runnable() {
            @Override
            public void run() {
                scanner.flushBatch();
            }
        });
    }
}
