/*
 * Null check that throws a NullPointerException whose message is the given expression followed by
 * must not be null.
 */
package util;

public final class Checks {
    /** Throws a NullPointerException naming the expression when value is null. */
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
