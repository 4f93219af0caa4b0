/*
 * One shared INSTANCE whose defaultIntSource returns a new ThreadLocalIntSource on every call.
 */
package platform;

import app.random.IntSource;
import app.random.ThreadLocalIntSource;

/**
 * Makes the platform's default IntSource.
 */
public final class RandomSourceFactory {
    public static final RandomSourceFactory INSTANCE = new RandomSourceFactory();

    public final IntSource defaultIntSource() {
        return new ThreadLocalIntSource();
    }
}
