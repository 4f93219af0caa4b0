/*
 * Wraps a public, fixed-length Object array sized at construction, with every cell starting null.
 */
package base;

/**
 * Holds a fixed number of cells in an array.
 */
public class Slot {
    public final Object[] cells;

    public Slot(int numberOfCells) {
        this.cells = new Object[numberOfCells];
    }
}
