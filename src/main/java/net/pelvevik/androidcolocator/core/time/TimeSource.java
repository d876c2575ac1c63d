package net.pelvevik.androidcolocator.core.time;

public final class TimeSource {
    private TimeSource() {
    }

    /**
     * @return wall-clock time in ms
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
