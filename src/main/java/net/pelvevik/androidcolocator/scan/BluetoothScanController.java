package net.pelvevik.androidcolocator.scan;

import android.os.Handler;

/**
 * A scanner that runs on its own Looper thread and takes messages through its handler.
 */
public interface BluetoothScanController extends Runnable, Handler.Callback {
    void stopScanning();

    void restartScanning();

    void setEnabledFlag(boolean enabled);

    Handler getHandler();

    void release();
}
