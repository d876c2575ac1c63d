package net.pelvevik.androidcolocator.bluetooth.scan;

import java.util.Arrays;

import okio.ByteString;

/**
 * The project's own beacon: LE manufacturer data of the ASCII bytes "CoLo" and a 16-byte identifier.
 */
final class CoLoBeacon {
    private static final byte[] PREFIX = {'C', 'o', 'L', 'o'};

    final byte[] identifier;
    final byte[] mac;

    CoLoBeacon(final byte[] identifier, final byte[] mac) {
        this.identifier = identifier;
        this.mac = mac;
    }

    /**
     * @return the beacon in the given manufacturer data, or null when it holds none
     */
    static CoLoBeacon parse(final String address, final byte[] manufacturerData) {
        if (manufacturerData == null || manufacturerData.length < 20
                || !Arrays.equals(PREFIX, Arrays.copyOf(manufacturerData, 4))) {
            return null;
        }
        return new CoLoBeacon(Arrays.copyOfRange(manufacturerData, 4, 20),
                ByteString.decodeHex(address.replace(":", "")).toByteArray());
    }

    /**
     * @return the calibrated power at 1 m of every CoLo beacon, in dBm
     */
    static int txPower() {
        return -59;
    }
}
