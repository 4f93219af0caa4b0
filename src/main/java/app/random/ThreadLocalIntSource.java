/*
 * Supplies the Random for RandomBackedIntSource from its RandomStorage field, rejecting a null
 * result before any int is drawn.
 */
package app.random;

import java.util.Random;
import util.Checks;

public final class ThreadLocalIntSource extends RandomBackedIntSource {
    public final RandomStorage storage = new RandomStorage();

    @Override
    public final Random random() {
        Random value = storage.get();
        // Fails fast when storage yields null.
        Checks.checkNotNullValue(value, "storage.get()");
        return value;
    }
}
