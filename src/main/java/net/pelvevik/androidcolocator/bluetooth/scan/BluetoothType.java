package net.pelvevik.androidcolocator.bluetooth.scan;

/**
 * What Bluetooth the device has; each level includes the ones below it.
 */
enum BluetoothType {
    BT_NONE(0),
    BT_CLASSIC(1),
    BT_LE(2);

    final int level;

    BluetoothType(final int level) {
        this.level = level;
    }
}
