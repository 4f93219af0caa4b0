/*
 * A ThreadLocal whose initialValue gives each thread its own new Random on first use.
 */
package app.random;

import java.util.Random;

/**
 * Gives each thread its own Random.
 */
public final class RandomStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
