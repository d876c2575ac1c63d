package com.beacon.parser;

import java.util.Arrays;

/**
 * An iBeacon advertisement: manufacturer data 0x4C 0x00 0x02 0x15, a 16-byte proximity UUID,
 * major, minor and the signed tx power at 1 m.
 */
public final class IBeaconData {
    private static final byte[] PREFIX = {0x4C, 0x00, 0x02, 0x15};

    public final byte[] uuid;
    private final byte[] data;

    private IBeaconData(final byte[] data) {
        this.data = data;
        this.uuid = Arrays.copyOfRange(data, 4, 20);
    }

    /**
     * @return the iBeacon in the given manufacturer data, or null when it holds none
     */
    public static IBeaconData parse(final byte[] manufacturerData) {
        if (manufacturerData == null || manufacturerData.length < 25
                || !Arrays.equals(PREFIX, Arrays.copyOf(manufacturerData, 4))) {
            return null;
        }
        return new IBeaconData(manufacturerData);
    }

    public int major() {
        return (data[20] & 0xFF) << 8 | (data[21] & 0xFF);
    }

    public int minor() {
        return (data[22] & 0xFF) << 8 | (data[23] & 0xFF);
    }

    public int txPower() {
        return data[24];
    }
}
