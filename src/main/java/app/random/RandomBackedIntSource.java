/*
 * Draws each int from the subclass's Random, from zero inclusive to 2147418112 exclusive.
 */
package app.random;

import java.util.Random;

public abstract class RandomBackedIntSource extends IntSource {
    public abstract Random random();

    @Override
    public final int nextInt() {
        return random().nextInt(2147418112);
    }
}
