/*
 * Checks three rules on their own: how a scan cycle schedule picks its next state, that a MAC
 * address needs six pieces, and how SeenSet forgets entries once it is full.
 */
package net.pelvevik.androidcolocator.bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.collection.util.SeenSet;
import net.pelvevik.androidcolocator.bluetooth.ScanCycleSchedule;
import org.junit.Test;

public class ScanRulesTest {
    @Test
    public void nextStateSkipsStatesWithoutDurationAndWraps() {
        ScanCycleSchedule schedule = new ScanCycleSchedule(5);
        schedule.durations[1] = 1000;
        schedule.durations[4] = 500;
        // Only states 1 and 4 have a duration. So 0 goes to 1, 1 skips 2 and 3 to reach 4, and 4
        // wraps past 0 to 1. Once 4 is zeroed, 1 is the only state left and follows itself.
        assertEquals(1, schedule.nextState(0));
        assertEquals(4, schedule.nextState(1));
        assertEquals(1, schedule.nextState(4));

        schedule.durations[4] = 0;
        assertEquals(1, schedule.nextState(1));
    }

    @Test
    public void parseMacAddressRejectsAWrongPieceCount() throws Exception {
        // parseMacAddress is private and static, so it is called by reflection with a null target,
        // and what it throws arrives wrapped.
        Method parse = BluetoothCycleScanner.class.getDeclaredMethod("parseMacAddress", String.class);
        parse.setAccessible(true);
        try {
            parse.invoke(null, "AA:BB:CC:DD:EE");
            throw new AssertionError("accepted five pieces");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void seenSetForgetsTheOldestWhenFull() {
        SeenSet<Integer> seen = new SeenSet<>();
        for (int i = 0; i < 100; i++) {
            assertTrue(seen.add(i));
        }
        // Adding 0 again gives false and does not renew it. Adding 100 then evicts 0, the oldest
        // by insertion, so 0 counts as new while 2 is still held.
        assertFalse(seen.add(0));
        assertTrue(seen.add(100));
        assertTrue(seen.add(0));
        assertFalse(seen.add(2));
    }
}
