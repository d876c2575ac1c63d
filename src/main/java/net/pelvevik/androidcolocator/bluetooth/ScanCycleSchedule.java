package net.pelvevik.androidcolocator.bluetooth;

/**
 * How long each state of the scan cycle lasts, in ms. States: 0 off, 1 LE scan, 3 classic
 * enquiry, 4 idle; a state whose duration is 0 is skipped.
 */
public final class ScanCycleSchedule {
    public final int[] durations;

    public ScanCycleSchedule(final int states) {
        durations = new int[states];
    }

    public int durationOf(final int state) {
        return durations[state];
    }

    /**
     * The next state after the given one, in cyclic order, whose duration is above 0; the same
     * state when no other has one.
     */
    public int nextState(final int state) {
        for (int i = 1; i < durations.length; i++) {
            int next = (state + i) % durations.length;
            if (durations[next] > 0) {
                return next;
            }
        }
        return state;
    }
}
