package app.random;

import java.util.Random;
import util.Checks;

public final class ThreadLocalIntSource extends RandomBackedIntSource {
    public final RandomStorage storage = new RandomStorage();

    @Override
    public final Random random() {
        Object value = storage.get();
        // Fails fast when storage yields null, before the cast to Random.
        Checks.checkNotNullValue(value, "implStorage.get()");
        return (Random) value;
    }
}
