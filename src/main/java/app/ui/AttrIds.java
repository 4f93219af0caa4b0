/*
 * Holds one static array of twelve attribute ids, kept in the listed order.
 */
package app.ui;

public abstract class AttrIds {
    // Styleable attribute resource ids
    public static final int[] attributes = {16842948, 16842987, 16842993, 2130969027, 2130969028, 2130969029,
            2130969030, 2130969031, 2130969181, 2130969471, 2130969542, 2130969548};
}
