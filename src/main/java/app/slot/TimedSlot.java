/*
 * A Slot with a mutable timestamp; numberOfCells passes straight to Slot.
 */
package app.slot;

import base.Slot;

public final class TimedSlot extends Slot {
    public long timestamp;

    public TimedSlot(int numberOfCells) {
        super(numberOfCells);
    }
}
