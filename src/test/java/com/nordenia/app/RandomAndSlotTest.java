/*
 * Checks that both IntSource constants stay in range, that a missing per-thread Random fails with
 * a named NullPointerException, and that a new TimedSlot has its cells and a zero timestamp.
 */
package com.nordenia.app;

import static org.junit.Assert.*;

import app.random.IntSource;
import app.random.ThreadLocalIntSource;
import app.slot.TimedSlot;

import org.junit.Test;

public class RandomAndSlotTest {

    @Test
    public void randomIntsStayInTheirRange() {
        // 1000 draws from each source must be at least 0 and below the asserted upper bound.
        for (int i = 0; i < 1000; i++) {
            int d = IntSource.DELEGATING.nextInt(), s = IntSource.SECURE.nextInt();
            assertTrue(d >= 0 && d < 2147418112 && s >= 0 && s < 2147418112);
        }
        assertTrue(IntSource.SECURE instanceof ThreadLocalIntSource);
    }

    @Test
    public void aMissingThreadRandomIsNamed() {
        ThreadLocalIntSource source = new ThreadLocalIntSource();
        // Setting the stored Random to null makes nextInt fail, with the message in the
        // expression-plus-must-not-be-null form that Checks.checkNotNullValue builds.
        source.storage.set(null);
        try {
            source.nextInt();
            fail();
        } catch (NullPointerException e) {
            assertEquals("storage.get() must not be null", e.getMessage());
        }
    }

    @Test
    public void timedSlotHoldsItsCellsAndTime() {
        TimedSlot slot = new TimedSlot(3);
        assertEquals(3, slot.cells.length);
        assertEquals(0L, slot.timestamp);
    }
}
